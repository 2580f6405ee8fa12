// Stands in for the host platform's project bootstrap (reached by name); not part of the library.
package kd.sdk.bos.launch;

import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.lib.JarLibModuleLoader;
import kd.sdk.kingscript.lib.LibModuleOfStore;
import kd.sdk.kingscript.pool.KingScriptEnginePool;

public final class ProjectInitializer {

    private static volatile String envInitialize;

    private ProjectInitializer() {
    }

    /**
     * Initializes every engine pool not yet initialized (run and debug), each with the lib modules
     * found in jars. Called by a pool's first acquire under its init lock; the pool marks itself
     * initialized before it creates engines, so no acquire comes back here.
     */
    public static synchronized void initialize(String project, String[] args) {
        ScriptInitializer initializer = options -> {
            for (LibModuleOfStore module : JarLibModuleLoader.loadJarModules()) {
                options.addModule(module);
            }
        };
        for (boolean debug : new boolean[]{false, true}) {
            for (String name : KingScriptEnginePool.getNameSet(debug)) {
                KingScriptEnginePool pool = debug ? KingScriptEnginePool.getDebug(name) : KingScriptEnginePool.get(name);
                if (!pool.isInitialized()) {
                    pool.initialize(pool.getInitSize(), pool.getMaxSize(), initializer);
                }
            }
        }
    }

    public static void setEnvInitialize(String scriptPath) {
        envInitialize = scriptPath;
    }

    /**
     * Stand-in only.
     */
    public static String getEnvInitialize() {
        return envInitialize;
    }
}
