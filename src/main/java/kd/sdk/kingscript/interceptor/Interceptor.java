/*
 * Wraps one script method call. The constructor builds its Context, and before, check, error and
 * after each pass that Context to every handler held by Register. One static disable flag turns
 * all four phases into no-ops. It starts from a JVM system property and is updated through
 * configuration change notifications.
 */
package kd.sdk.kingscript.interceptor;

import com.oracle.truffle.js.runtime.builtins.JSErrorObject;

import java.util.Map;

import kd.bos.util.ConfigurationUtil;

import org.graalvm.polyglot.Value;

public class Interceptor {

    private static final String CONFIG_KEY = "kingscript.interceptor.disable";
    /**
     * Boolean.getBoolean reads a system property, so the flag starts true only when that property
     * is "true", ignoring case.
     */
    private static boolean disable = Boolean.getBoolean(CONFIG_KEY);

    static {
        ConfigurationUtil.observeChange(CONFIG_KEY, (key, newValue) -> loadConfig(newValue));
    }

    private static void loadConfig(Object value) {
        Boolean _disable = null;
        try {
            // parseBoolean never throws and maps anything but "true" (any case) to false. A null
            // value fails at toString, is caught, and leaves the flag unchanged.
            _disable = Boolean.parseBoolean(value.toString());
        } catch (Exception e) {}
        if (_disable != null) {
            disable = _disable;
        }
    }

    private final Context context;



    public Interceptor(String scriptPath, String methodName, Object[] args) {
        this.context = new Context(scriptPath,methodName,args);
    }

    private static Map<String,Handler> getInterceptors() {
        return Register.getInterceptors();
    }
    public void before(){
        if(disable){
            return;
        }
        for (Handler interceptor : getInterceptors().values()) {
            interceptor.before(context);
        }

    }

    public void check(int startLine) {
        if(disable){
            return;
        }
        for (Handler interceptor : getInterceptors().values()) {
            interceptor.check(context,startLine);
        }
    }

    /**
     * Errors that are neither a Throwable nor a script Error object reach the handlers as null.
     */
    public <T> void error(T e){
        if(disable){
            return;
        }
        Throwable throwable=null;

        if(e instanceof Throwable){
            throwable=(Throwable) e;
        }else if(e.getClass().getName().contains("PolyglotMap") && Value.asValue(e).isException()){
            JSErrorObject error = Value.asValue(e).as(JSErrorObject.class);
            throwable=error.getException();
        }

        for (Handler interceptor : getInterceptors().values()) {
            interceptor.error(context,throwable);
        }
    }
    public void after(){
        if(disable){
            return;
        }
        for (Handler interceptor : getInterceptors().values()) {
            interceptor.after(context);
        }
    }

}
