package kd.sdk.kingscript.proxy;

/**
 * Also used as the cache key in ProxyUtil.getMethodKeys when no class is given.
 */
public class ProxyEmptyClass {
    // default superclass for proxies created without a class
}
