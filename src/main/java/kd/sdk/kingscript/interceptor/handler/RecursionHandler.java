/*
 * Limits the recursion depth of a script method per thread. before increments a counter keyed on
 * script path and method name and throws ScriptException when the count would exceed the limit;
 * after decrements it. Unlike LoopCheckHandler, the key has no per-call id, so every nested call
 * of the same method on one thread shares the count. The enable flag and the limit default to true
 * and 100 and follow configuration changes.
 */
package kd.sdk.kingscript.interceptor.handler;

import java.util.Map;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.LRUCacheMap;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.interceptor.Context;
import kd.sdk.kingscript.interceptor.Handler;

public class RecursionHandler implements Handler {

    /**
     * Counts are held per thread, so calls on different threads never share a count.
     */
    private static final ThreadLocal<Map<String, Long>> threadLocalMap = ThreadLocal.withInitial(() -> new LRUCacheMap(200));

    private static long MAX_LOOP_TIMES = 100;

    private static final String ENABLE_CONFIG_KEY = "kingscript.interceptor.recursionhandler.enable";
    private static final String MAX_LOOP_TIMES_CONFIG_KEY = "kingscript.interceptor.recursionhandler.maxtimes";
    private static boolean enable = true;

    static {
        ConfigurationUtil.observeChange(ENABLE_CONFIG_KEY, (key, newValue) -> loadEnableConfig(newValue));
        ConfigurationUtil.observeChange(MAX_LOOP_TIMES_CONFIG_KEY, (key, newValue) -> loadMaxTimesConfig(newValue));
    }

    private static void loadEnableConfig(Object value) {
        Boolean _enable = null;
        try {
            _enable = Boolean.parseBoolean(value.toString());
        } catch (Exception e) {}
        if (_enable != null) {
            enable = _enable;
        }
    }
    private static void loadMaxTimesConfig(Object value) {
        // A null value or text that is not a valid long is caught and ignored, so the current
        // limit stays.
        Long times = null;
        try {
            times = Long.parseLong(value.toString());
        } catch (Exception e) {}
        if (times != null) {
            MAX_LOOP_TIMES = times;
        }
    }

    private String getKey(Context context){
        return context.getScriptPath() + "-" +context.getMethodName();
    }
    @Override
    public void before(Context context) {
        if(!enable){
            return;
        }
        String key = getKey(context);
        long times=0;
        Map<String,Long> map = threadLocalMap.get();
        if(map.containsKey(key)){
            times= map.get(key);
            // With the default 100, nested entries 1 to 100 store counts 1 to 100. The 101st entry
            // finds 100 and throws before incrementing.
            if(times+1>MAX_LOOP_TIMES){
                throw new ScriptException(context.getScriptPath() + " " +context.getMethodName() + " limit the recursion calls to " + MAX_LOOP_TIMES +" times.");
            }
        }
        map.put(key,times+1);
    }

    @Override
    public void after(Context context) {
        if(!enable){
            return;
        }
        String key = getKey(context);
        Map<String,Long> map = threadLocalMap.get();
        // Only keys already present are decremented; an after with no stored entry adds none.
        if(map.containsKey(key)){
            map.put(key,map.get(key)-1);
        }
    }
}
