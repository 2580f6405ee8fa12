/*
 * Adds only unwrap to ProxyObject, so implementations still answer member reads and writes from
 * scripts.
 */
package kd.sdk.kingscript.types.wrapper;

import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * A script-side proxy over a Java object; Types.js2java hands the wrapped object back to Java.
 */
public interface ScriptProxyWrapper<T> extends ProxyObject {

    T unwrap();
}
