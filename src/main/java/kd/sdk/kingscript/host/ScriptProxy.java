/*
 * Base InvocationHandler that backs Java interfaces with a JavaScript object taken from a script.
 * The constructor creates the engine through the creator, evaluates the script (evalPath when the
 * engine is debuggable, evalLib otherwise), asks the subclass for the host object and runs
 * onInitialized, all between enter and leave. invoke wraps each interface call in optional level
 * timing and a TimeoutChecker, then dispatches to call. call answers zero-argument hashCode and
 * toString locally and otherwise runs the host member through doCall; every failure leaves as a
 * runtime ScriptException. The engine is closed after a call whose method lists KingScriptEngine
 * among its release resources, or through closeEngine.
 */
package kd.sdk.kingscript.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResourceUtil;

import org.slf4j.Logger;

public abstract class ScriptProxy implements InvocationHandler {


    public static final String RESOURCE_NAME_KINGSCRIPTENGINE = "KingScriptEngine";
    protected static final Logger logger = Logs.getLogger();

    /**
     * Set to null by closeEngine; subclasses test it for null before entering.
     */
    protected KingScriptEngine engine;
    /**
     * Assigned in the constructor; subclasses may clear it when they close the engine.
     */
    protected ScriptValue hostObject;
    protected final String scriptPath;
    private final Function<String, KingScriptEngine> autoDebugEngineCreator;

    protected ScriptProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        this.scriptPath = scriptPath;
        this.autoDebugEngineCreator = autoDebugEngineCreator;
        // Any failure, including a null engine from the creator, is logged, the created engine is
        // closed, and the failure is rethrown unchecked, so construction fails instead of
        // returning a half-built proxy.
        try {
            engine = autoDebugEngineCreator.apply(scriptPath);
            engine.enter();
            try {
                if (engine.isDebuggable()) {
                    engine.evalPath(scriptPath);
                }
                else {
                    engine.evalLib(scriptPath);
                }
                // Called from the base constructor, before any subclass constructor body runs, so
                // getHostObject may only rely on fields set here.
                hostObject = getHostObject();
                onInitialized();
            }
            finally {
                engine.leave();
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            // When the creator returned null, engine is null and this does nothing.
            closeEngine();
            throw ScriptException.asRuntime(e);
        }
    }

    /**
     * Empty hook, not called anywhere in this class.
     */
    protected void initialize(KingScriptEngine engine) {
    }

    protected void onInitialized() {
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Stays null unless this call started the level timer. Only a call that finds the timer
        // idle starts it, and a null try-with-resources resource is skipped, so nested invokes do
        // not end an outer timing.
        AutoCloseable timing = null;
        if (engine != null) {
            KingScriptEngineImpl engineImpl = engine.unwrap(KingScriptEngineImpl.class);
            if (engineImpl != null) {

                LevelTimeoutInterrupter timeoutInterrupter = engineImpl.getLevelControlTimeoutInterrupter();
                if (timeoutInterrupter != null && !timeoutInterrupter.isStartTiming()) {
                    timeoutInterrupter.startTiming("invoke." + method.getName(), scriptPath);
                    // The method reference acts as an AutoCloseable, so leaving the try block ends
                    // the timing this call started.
                    timing = timeoutInterrupter::endTiming;
                }
            }
        }
        try (AutoCloseable timingResource = timing) {
            // When a checker already exists on the thread, it is checked first (which can throw on
            // timeout) and the call runs under it; otherwise setupJavaCall installs one that is
            // closed when call returns.
            TimeoutChecker checker = TimeoutChecker.get();
            if (checker != null) {
                checker.check();
                // 之前已有计时，直接调用不需再计时
                return call(method.getName(), args);
            }

            // timeout service control checker
            try (@SuppressWarnings("unused") TimeoutChecker javaCallChecker = TimeoutChecker.setupJavaCall()) {
                return call(method.getName(), args);
            }
        } catch (Throwable e) {
            // Every throwable goes through ScriptException.asRuntime before leaving the proxy.
            throw ScriptException.asRuntime(e);
        } finally {
            // Runs after success or failure, and after the timing resource has closed. Methods
            // whose release resources include KingScriptEngine close the engine, and later calls
            // on this handler then run without an engine.
            if (engine != null && ReleaseResourceUtil.getResources(method).contains(RESOURCE_NAME_KINGSCRIPTENGINE)) {
                closeEngine();
            }
        }
    }

    protected Object call(String name, Object[] args) throws Throwable{
        // When info logging is on, each argument's toString runs for the log line.
        if (logger.isInfoEnabled()) {
            logger.info(engine + "[" + scriptPath + "]call: " + name + " "
                + (args == null ? "[]" : Arrays.toString(args)));
        }

        if (engine != null){
            engine.enter();
        }
        try {
            switch (name) {
                // Only the zero-argument forms are answered here; for example, hashCode with one
                // argument falls through to doCall.
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return hostObject.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return hostObject.toString();
                    }
                    break;
            }
             return doCall(name, args);
        }catch (Throwable e) {
            String callInfo = getClass().getSimpleName() + " call " + name + " error.";
            logger.error(callInfo, e);
            throw e;
        } finally {
            if (engine != null){
                engine.leave();
            }
        }
    }

    protected Object doCall(String name, Object[] args) throws Throwable {
        // The member is looked up by the Java method name and run with the raw argument array; a
        // null script result becomes null.
        ScriptValue member = hostObject.getMember(name);
        ScriptValue ret = member.execute(args);
        return ret == null ? null : ret.asJavaObject();
    }

    protected final void closeEngine() {
        if (engine != null) {
            // Nulling engine makes repeated closes do nothing.
            engine.close();
            engine = null;
        }
    }

    /**
     * 判断引擎是否已关闭（或未初始化）
     * @return true-引擎不可用或已关闭
     */
    protected boolean isEngineClosed() {
        // Both fields are cleared by PluginScriptProxy's close path; a close from invoke clears
        // only engine, and that is enough to report true.
        return engine == null || hostObject == null;
    }

    /**
     * Used by the factory as the interface list for Proxy.newProxyInstance: every interface of the
     * host's Java class, looked up through InterfacesCache.
     */
    Class<?>[] getInterfaces() {
        if (hostObject == null) {
            throw new ScriptException("Script plugin hostObject is null, scriptPath: " + scriptPath);
        }
        Object javaObj = hostObject.asJavaObject();
        if (javaObj == null) {
            throw new ScriptException("Script plugin hostObject.asJavaObject() returned null, scriptPath: " + scriptPath + ", hostObject: " + hostObject);
        }
        return InterfacesCache.getAllInterfaces(javaObj.getClass());
    }

    boolean isTypeOf(Class<?> typeCls) {
        // Assumes hostObject and its Java object are non-null.
        Object obj = hostObject.asJavaObject();
        return typeCls.isAssignableFrom(obj.getClass());
    }
    /**
     * 获取脚本host对象
     */
    protected abstract ScriptValue getHostObject();
}
