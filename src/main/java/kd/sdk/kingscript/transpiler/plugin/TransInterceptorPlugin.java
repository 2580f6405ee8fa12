/*
 * getInstance lazily creates and returns a single shared Babel plugin registered as
 * "trans_interceptor", whose script is a classpath resource resolved relative to this class.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

/**
 * 单例，懒加载
 */
public class TransInterceptorPlugin extends AbstractBabelPlugin {

    private static TransInterceptorPlugin INSTANCE;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized TransInterceptorPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TransInterceptorPlugin();
        }
        return INSTANCE;
    }

    private TransInterceptorPlugin() {
        super("trans_interceptor", TransInterceptorPlugin.class
                .getResource(TranspilerConst.asset_babel_plugin_trans_interceptor));
    }
}
