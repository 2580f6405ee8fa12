/*
 * getInstance lazily creates and returns a single shared Babel plugin registered as "coverage",
 * whose script is located as a class-relative classpath resource.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

/**
 * 单例，懒加载
 */
public class BabelPluginCoverPlugin extends AbstractBabelPlugin {

    private static BabelPluginCoverPlugin INSTANCE;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BabelPluginCoverPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BabelPluginCoverPlugin();
        }
        return INSTANCE;
    }

    private BabelPluginCoverPlugin() {
        super("coverage", BabelPluginCoverPlugin.class
                .getResource(TranspilerConst.asset_babel_plugin_cover_ts));
    }
}
