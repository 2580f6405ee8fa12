/*
 * Backs a Java dynamic proxy with a script object called the mixture. Each interface call is
 * forwarded to the script member of the same name, inside the engine's enter/leave. By default the
 * constructor creates an engine for the script path, evaluates the script and asks the subclass
 * for the mixture. Each invocation runs under timeout control. When the invoked method is marked
 * to release the engine resource, the engine is closed after that call.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.host.InterfacesCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResourceUtil;

import org.slf4j.Logger;

/**
 * Invocation handler that forwards calls to a script mixture bound to a KingScript engine.
 * The engine is created from the script path by the given engine creator.
 */
public abstract class MixtureProxy implements InvocationHandler {

    public static final String RESOURCE_NAME_KINGSCRIPTENGINE = "KingScriptEngine";

    protected static final Logger logger = Logs.getLogger();
    /**
     * Null until construction with init, or after closeEngine. While it is null, calls skip
     * enter/leave and timing.
     */
    protected KingScriptEngine engine;
    protected ScriptValue mixture;
    protected final String scriptPath;
    private final Function<String, KingScriptEngine> autoDebugEngineCreator;

    protected MixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        this(scriptPath, autoDebugEngineCreator, true);
    }

    /**
     * With init false, no engine is created and no script is evaluated; engine and mixture stay
     * null for the subclass to set.
     */
    protected MixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator, boolean init) {
        this.scriptPath = scriptPath;
        this.autoDebugEngineCreator = autoDebugEngineCreator;
        if (init) {
            try {
                engine = autoDebugEngineCreator.apply(scriptPath);
                engine.enter();
                try {
                    // Debuggable engines evaluate the script by path; other engines use evalLib.
                    if (engine.isDebuggable()) {
                        engine.evalPath(scriptPath);
                    } else {
                        engine.evalLib(scriptPath);
                    }
                    // getMixture and onInitialized run while the engine is still entered, so they
                    // can touch script values. leave always follows, even on failure.
                    mixture = getMixture();
                    onInitialized();
                } finally {
                    engine.leave();
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                throw ScriptException.asRuntime(e);
            }
        }
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public Function<String, KingScriptEngine> getAutoDebugEngineCreator() {
        return autoDebugEngineCreator;
    }

    protected void initialize(KingScriptEngine engine) {
    }

    protected void onInitialized() { }

    @Override
    public final Object invoke(Object o, Method method, Object[] args) throws Throwable {
        AutoCloseable timingCloser = null;
        if (engine != null) {
            KingScriptEngineImpl engineImpl = engine.unwrap(KingScriptEngineImpl.class);
            if (engineImpl != null) {
                LevelTimeoutInterrupter timeoutInterrupter = engineImpl.getLevelControlTimeoutInterrupter();
                // Timing starts only when it is not already running, so in nested proxy calls only
                // the outermost call starts the timing and, through timingCloser, ends it.
                if (timeoutInterrupter != null && !timeoutInterrupter.isStartTiming()) {
                    timeoutInterrupter.startTiming("invoke." + method.getName(), scriptPath);
                    timingCloser = timeoutInterrupter::endTiming;
                }
            }
        }
        // A null timingCloser is allowed here; try-with-resources skips closing a null resource.
        try (AutoCloseable closer = timingCloser) {
            TimeoutChecker existingTC = TimeoutChecker.get();
            if (existingTC != null) {
                // ensure timeout task still work.
                existingTC.check();
                return call(method.getName(), args);
            } else {
                try (TimeoutChecker tc = TimeoutChecker.setupJavaCall()) {
                    return call(method.getName(), args);
                }
            }
        } catch (Throwable e) {
            throw ScriptException.asRuntime(e);
        } finally {
            // Runs after the call and the timing end. Methods registered with the
            // "KingScriptEngine" resource close the engine, so later calls on this proxy run
            // without an engine.
            if (engine != null && ReleaseResourceUtil.getResources(method).contains(RESOURCE_NAME_KINGSCRIPTENGINE)) {
                closeEngine();
            }
        }
    }

    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            logger.info(engine + "[" + scriptPath + "]call: " + name + " "
                    + (args == null ? "[]" : Arrays.toString(args)));
        }
        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
                // hashCode and toString with no arguments are answered by the mixture value itself
                // rather than by a script member. Calls with arguments fall through to doCall.
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return mixture.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return mixture.toString();
                    }
                    break;
                default:
                    break;
            }
            return doCall(name, args);
        } catch (Throwable e) {
            logger.error("MixtureProxy call " + name + " error.", e);
            throw e;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }
    }

    protected Object doCall(String name, Object[] args) throws Throwable {
        // The interface method name is used directly as the script member name, and the Java
        // arguments are passed as they are. A null result maps to Java null.
        ScriptValue member = mixture.getMember(name);
        ScriptValue ret = member.execute(args);
        return ret == null ? null : ret.asJavaObject();
    }

    protected final void closeEngine() {
        // Safe to call repeatedly; the null check and reset make later calls no-ops.
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    protected boolean isEngineClosed() {
        return engine == null;
    }

    abstract protected ScriptValue getMixture();

    Class<?>[] getInterfaces() {
        // The interfaces come from the Java class of the mixture's host object, looked up through
        // InterfacesCache.
        return InterfacesCache.getAllInterfaces(mixture.asJavaObject().getClass());
    }

    boolean isTypeOf(Class<?> typeCls) {
        Object obj = mixture.asJavaObject();
        return typeCls.isAssignableFrom(obj.getClass());
    }

    public final ScriptValue getCachedMixture() {
        return mixture;
    }
}
