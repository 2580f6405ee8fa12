/*
 * Keeps a process-wide switch that turns script-backed adapter members on or off. It starts
 * enabled and follows changes to a configuration key that names the disabling condition. A true
 * value disables the feature. A value that cannot be read leaves the result false, which means
 * enabled.
 */
package kd.sdk.kingscript.proxy;

import kd.bos.util.ConfigurationUtil;

public class ProxyConfig {
    private static final String PROXY_DISABLE_KEY = "kingscript.extend.proxy.disable";
    private static boolean isEnable = true;
    static {
        // The callback flips the static flag whenever the key changes. Reading it goes through
        // isProxyEnable().
        ConfigurationUtil.observeChange(PROXY_DISABLE_KEY, (k, v) -> {
            boolean result = false;
            try {
                // parseBoolean yields true only for the text "true", ignoring case; any other text
                // enables proxies.
                result = Boolean.parseBoolean(v.toString());
            } catch (Exception e) {
            }
            isEnable = !result;
        });
    }

    public static boolean isProxyEnable() {
        return isEnable;
    }
}
