/*
 * Tracks a version string per script path and keeps a two-way link between a path and its "same
 * path" twin, so a version set on one can also be found through the other. All paths are
 * normalised with ScriptPathFormat before any lookup or write. Versions go either to a pluggable
 * store chosen once through a system property or to the in-process memory store. For a non-shared
 * account, setting or clearing a version also repeats the operation under an account-prefixed key.
 * All state is static and held in concurrent maps.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptPathFormat;

public class ScriptVersionManager {

    /**
     * 路径 到 同源路径 的映射
     */
    private static final Map<String, String> pathMap = new ConcurrentHashMap<>();
    /**
     * pathMap 的反向映射：同源路径 到 路径
     */
    private static final Map<String, String> antiPathMap = new ConcurrentHashMap<>();

    /**
     * Set once during class initialisation and never reassigned; every read goes through
     * getScriptVersionStore.
     */
    private static ScriptVersionStore store;

    static {
        String vs = System.getProperty("kingscript.script.version.store");
        if (vs != null && !vs.isEmpty()) {
            try {
                // The property holds a class name that is instantiated with its no-arg
                // constructor. Any failure, including a class that is not a ScriptVersionStore,
                // surfaces as a ScriptException and aborts initialisation of this class.
                Class<?> cls = Class.forName(vs);
                store = (ScriptVersionStore) cls.newInstance();
            } catch (Exception e) {
                throw new ScriptException(e);
            }
        } else {
            store = LocalMemoryScriptVersionStore.INSTANCE;
        }
    }

    public static void setSamePath(String path, String samePath, Collection<LibModule> libModules) {
        path = ScriptPathFormat.format(path, libModules);
        samePath = ScriptPathFormat.format(samePath, libModules);
        // A path linked to itself is not recorded. Both directions are stored so getSamePath
        // answers from either side of the pair.
        if (!path.equals(samePath)) {
            pathMap.put(path, samePath);
            antiPathMap.put(samePath, path);
        }
    }

    public static String getSamePath(String anyPath, Collection<LibModule> libModules) {
        anyPath = ScriptPathFormat.format(anyPath, libModules);
        // The forward map is checked first. Null is returned when the path is on neither side of
        // any pair.
        String path = pathMap.get(anyPath);
        if (path == null) {
            path = antiPathMap.get(anyPath);
        }
        return path;
    }

    public static void setVersion(String scriptPath, String version, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        // The store is chosen per path, so a constant-version module is written to local memory
        // even when an external store is configured.
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.setVersion(scriptPath, version);
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.setVersion(samePath, version);
        }
        String accountId = AccountProvider.get().getAccountId();
        if ("ACCOUNT_SHARED".equals(accountId)) {
            return;
        }
        // Recursion ends after one level. For example, with account "A1" and path "x/y.js", the
        // version is set on "x/y.js", then on "A1#x/y.js", which starts with "A1" and stops.
        if (!scriptPath.startsWith(accountId)) {
            setVersion(accountId + "#" + scriptPath, version, libModules);
        }
    }

    public static String getVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        // Reads only the exact path and then its twin. Unlike setVersion, no account-prefixed key
        // is tried.
        String version = ss.getVersion(scriptPath);
        if (version == null) {
            String samePath = getSamePath(scriptPath, libModules);
            if (samePath != null) {
                version = ss.getVersion(samePath);
            }
        }
        return version;
    }

    public static void clearVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.clearVersion(scriptPath);
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.clearVersion(samePath);
        }
        String accountId = AccountProvider.get().getAccountId();
        if ("ACCOUNT_SHARED".equals(accountId)) {
            return;
        }
        // Clearing mirrors setVersion's account prefixing, so both keys written there are removed
        // here.
        if (!scriptPath.startsWith(accountId)) {
            clearVersion(accountId + "#" + scriptPath, libModules);
        }
    }

    private static ScriptVersionStore getScriptVersionStore(String scriptPath, Collection<LibModule> libModules) {
        // When the memory store is the configured one, no routing is needed. Otherwise
        // constant-version modules, matched by their own path or by their twin, are kept in the
        // memory store instead.
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            return store;
        }
        if (ModuleExports.isConstVersionModule(scriptPath)) {
            return LocalMemoryScriptVersionStore.INSTANCE;
        }
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null && ModuleExports.isConstVersionModule(samePath)) {
            return LocalMemoryScriptVersionStore.INSTANCE;
        }
        return store;
    }

    public static void clearAllIfLocalMemoryStore() {
        // Nothing happens when an external store is configured, and the path pairs are kept in
        // that case too.
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            LocalMemoryScriptVersionStore.INSTANCE.clearAll();
            pathMap.clear();
            antiPathMap.clear();
        }
    }

}
