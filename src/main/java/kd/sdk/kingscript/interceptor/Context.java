/*
 * Holds the data of one intercepted script method call and is passed to every Handler phase. Each
 * instance gets a fresh random UUID id, so handlers can key per-call state on it.
 */
package kd.sdk.kingscript.interceptor;

import java.util.UUID;

public class Context {

    private final String interceptorId;
    private final String scriptPath;
    private final String methodName;
    private final Object[] args;

    public Context(String scriptPath, String methodName, Object[] args) {
        this.interceptorId = UUID.randomUUID().toString();
        this.scriptPath = scriptPath;
        this.methodName = methodName;
        this.args = args;
    }


    public String getInterceptorId() {
        return interceptorId;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }


}
