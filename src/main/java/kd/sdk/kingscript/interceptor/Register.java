/*
 * Holds the fixed set of handlers that Interceptor iterates: recursion limiting, loop limiting and
 * metrics. The set is built once in a static initializer.
 */
package kd.sdk.kingscript.interceptor;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.kingscript.interceptor.handler.LoopCheckHandler;
import kd.sdk.kingscript.interceptor.handler.MetricsHandler;
import kd.sdk.kingscript.interceptor.handler.RecursionHandler;

class Register {

    /**
     * A HashMap, so handlers are called in hash order, not in the order of the put calls.
     */
    private static final Map<String, Handler> interceptors = new HashMap<>();
    static {
        interceptors.put("RecursionHandler", new RecursionHandler());
        interceptors.put("LoopCheckHandler", new LoopCheckHandler());
        interceptors.put("MetricsHandler", new MetricsHandler());
   }

    static Map<String, Handler> getInterceptors(){
       return interceptors;
    }


}
