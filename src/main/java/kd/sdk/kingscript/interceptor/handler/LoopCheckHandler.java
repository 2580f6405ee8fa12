/*
 * Caps how often one loop runs within a single intercepted call. It counts check invocations per
 * thread, keyed on the call's interceptor id and the loop's start line, and throws ScriptException
 * past the limit. The enable flag and the limit default to true and 1000000 and follow
 * configuration changes.
 */
package kd.sdk.kingscript.interceptor.handler;

import java.util.Map;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.LRUCacheMap;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.interceptor.Context;
import kd.sdk.kingscript.interceptor.Handler;

public class LoopCheckHandler implements Handler {

    /**
     * Per-thread counters keyed by call (interceptor id) and loop start line, sized 200.
     */
    private static final ThreadLocal<Map<String, Long>> threadLocalMap = ThreadLocal.withInitial(() -> new LRUCacheMap(200));
    private static long MAX_LOOP_TIMES = 1000000;
    private static final String ENABLE_CONFIG_KEY = "kingscript.interceptor.loopcheckhandler.enable";
    private static final String MAX_LOOP_TIMES_CONFIG_KEY = "kingscript.interceptor.loopcheckhandler.maxtimes";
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

    private String getKey(Context context,int startLine){
        // The id is a fresh UUID per Context, so counts never carry over between calls, and
        // nothing here decrements them.
        return context.getInterceptorId() + "-" + startLine;
    }

    @Override
    public void check(Context context,int startLine) {
        if(!enable){
            return;
        }
        String key = getKey(context,startLine);
        long times=0;
        Map<String,Long> map = threadLocalMap.get();
        if(map.containsKey(key)){
            times= map.get(key);
            // With the default limit, checks 1 to 1000000 store counts 1 to 1000000. The next
            // check finds 1000000, and since 1000001 exceeds the limit it throws without storing.
            if(times+1>MAX_LOOP_TIMES){
                throw new ScriptException(context.getScriptPath() + " " +context.getMethodName() + " at line "+startLine +" limit the loop calls to " + MAX_LOOP_TIMES +" times.");
            }
        }
        map.put(key,times+1);
    }

}
