/*
 * getInstance lazily creates and returns a shared Babel plugin registered as "collectImports",
 * whose script is a classpath resource resolved relative to this class.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

/**
 * 单例，懒加载
 */
public class CollectorImportsPlugin extends AbstractBabelPlugin {

    private static CollectorImportsPlugin INSTANCE;

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized CollectorImportsPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CollectorImportsPlugin();
        }
        return INSTANCE;
    }

    public CollectorImportsPlugin() {
        super("collectImports", CollectorImportsPlugin.class
                .getResource(TranspilerConst.asset_babel_plugin_import_ts));
    }
}
