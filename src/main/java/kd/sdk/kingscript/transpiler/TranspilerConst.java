/*
 * Class-path locations of the three Babel plugin scripts; the class only holds constants and
 * cannot be instantiated.
 */
package kd.sdk.kingscript.transpiler;

/**
 * Class path locations of the Babel plugin scripts.
 */
public final class TranspilerConst {

    public static final String asset_babel_plugin_cover_ts = "/asset/babel/plugin/cover.js";

    public static final String asset_babel_plugin_import_ts = "/asset/babel/plugin/import.js";

    public static final String asset_babel_plugin_trans_interceptor = "/asset/babel/plugin/trans_interceptor.js";

    private TranspilerConst() {
    }
}
