/*
 * Prints before, error and after events to standard output. It leaves check as the no-op default
 * and is not among the handlers Register puts in its map.
 */
package kd.sdk.kingscript.interceptor.handler;

import kd.sdk.kingscript.interceptor.Context;
import kd.sdk.kingscript.interceptor.Handler;

public class LogHandler implements Handler {
    @Override
    public void before(Context context) {
        // Concatenating the Object[] prints its identity string, not the argument values.
        System.out.println("LogInterceptor before:" + context.getScriptPath() + " " + context.getMethodName() + " " + context.getArgs());
    }

    @Override
    public void error(Context context, Throwable e) {
        System.out.println("LogInterceptor error:" + context.getScriptPath() + " " + context.getMethodName() + " " + context.getArgs() + " " + e);
    }

    @Override
    public void after(Context context) {
        System.out.println("LogInterceptor after:" + context.getScriptPath() + " " + context.getMethodName() + " " + context.getArgs());
    }
}
