/*
 * Records execution metrics for intercepted script methods. before counts each call by script path
 * and method and pushes a start time on a per-thread stack. after pops that time and feeds
 * durations above a threshold into a histogram, and error counts rate-limiter rejections per
 * script path. Each metrics step catches its own Exceptions, so a metrics failure does not reach
 * the script call. A disable flag and the threshold follow configuration changes.
 */
package kd.sdk.kingscript.interceptor.handler;

import java.util.Stack;

import kd.bos.dataentity.limiter.KDRateLimiterException;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.monitor.sdk.KDHistogram;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.interceptor.Context;
import kd.sdk.kingscript.interceptor.Handler;

public class MetricsHandler implements Handler {

    private static final KDCounter scriptMethodExecuteCounter =
        KDCounter.build("bos_script_method_execute_size", "Script Method execute Size",
            new String[]{"script_path", "script_method"});
    /**
     * Durations are observed in milliseconds, matching the bucket bounds.
     */
    private static final KDHistogram histogram = KDHistogram.build("bos_script_method_execute_seconds",
        "Script Method execute in seconds", new double[]{3000, 5000, 10000},
        new String[]{"script_path", "script_method"}); // 3000(ms) -- 3s,5000(ms) -- 5s,10000(ms) -- 10s

    private static final KDCounter scriptPathLimitedCounter =
        KDCounter.build("bos_scriptpath_limited_size", "ScriptPath Limited Size", new String[]{"script_path"});

    /**
     * A stack lets nested calls on one thread pair up: an inner after pops the inner call's start
     * time before the outer after pops its own.
     */
    private static final ThreadLocal<Stack<Long>> timeStack = ThreadLocal.withInitial(Stack::new);

    private static final String CONFIG_KEY = "kingscript.interceptor.metricshandler.disable";
    private static final String EXECUTION_TIME_THRESHOLD_MS_CONFIG_KEY = "kingscript.interceptor.metricshandler.executiontime.threshold";
    private static long EXECUTION_TIME_THRESHOLD_MS = 1*1000; // 超过多久，记录到histogram
    /**
     * Starts from a JVM system property and is true only when that property is "true", ignoring
     * case.
     */
    private static boolean disable = Boolean.getBoolean(CONFIG_KEY);


    static {
        ConfigurationUtil.observeChange(CONFIG_KEY, (key, newValue) -> loadConfig(newValue));
        ConfigurationUtil.observeChange(EXECUTION_TIME_THRESHOLD_MS_CONFIG_KEY, (key, newValue) -> loadExecutionTimeConfig(newValue));
    }

    private static void loadConfig(Object value) {
        Boolean _disable = null;
        try {
            _disable = Boolean.parseBoolean(value.toString());
        } catch (Exception e) {}
        if (_disable != null) {
            disable = _disable;
        }
    }
    private static void loadExecutionTimeConfig(Object value) {
        Long time = null;
        try {
            time = Long.parseLong(value.toString());
        } catch (Exception e) {}
        if (time != null) {
            EXECUTION_TIME_THRESHOLD_MS = time;
        }
    }


    @Override
    public void before(Context context) {
        if(disable){
            return;
        }
        try {
            scriptMethodExecuteCounter.labels(context.getScriptPath(),context.getMethodName()).inc();
            timeStack.get().push(System.currentTimeMillis());
        } catch (Exception e) {
        }

    }


    @Override
    public void error(Context context, Throwable e) {
        if(disable){
            return;
        }
        try {
            // A null throwable fails the instanceof test and is not counted.
            if(e instanceof KDRateLimiterException){
                scriptPathLimitedCounter.labels(context.getScriptPath()).inc();
            }
        } catch (Exception e1) {

        }
    }

    @Override
    public void after(Context context) {
        if(disable){
            return;
        }
        try {
        // An empty stack means no start time was pushed on this thread, so nothing is measured.
        if(!timeStack.get().isEmpty()) {
            long endTime=System.currentTimeMillis();
            long startTime=timeStack.get().pop();
            long cost=endTime-startTime;
            // The test is strict. With the 1000 ms default, a start of 1000 and an end of 3500
            // gives a cost of 2500, which is observed, while a cost of exactly 1000 is not.
            if(cost>EXECUTION_TIME_THRESHOLD_MS){
                histogram.labels(context.getScriptPath(), context.getMethodName()).observe(cost);
            }
        }
        } catch (Exception e) {

        }
    }

}
