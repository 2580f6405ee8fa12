/*
 * Wraps a pooled engine implementation so callers use it through the KingScriptEngine interface
 * and give it back to its pool on close. Nearly every call is forwarded unchanged. The
 * evaluation-style calls also stamp the last access time in a finally block, so the time moves
 * even when the script throws. On close, the proxy waits for the engine to settle, hands itself to
 * the pool exactly once, and drops its engine reference. It keeps the closing thread's stack so a
 * later enter() can report where the close happened. The closed flag doubles as the monitor for
 * isClosed() and close().
 */
package kd.sdk.kingscript.pool;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.test.KSUnitTestResult;

/**
 * Script engine proxy implementation, releasing the engine back to its pool on close.
 *
 * @see KingScriptEngine
 */

public final class KingScriptEngineProxy implements KingScriptEngine {

    /**
     * Set to null by close(). Only enter() checks for that first; the other forwarding methods use
     * the field directly.
     */
    private KingScriptEngineImpl engine;
    private final KingScriptEnginePool pool;
    /**
     * Wall-clock milliseconds. Refreshed only by ts2js, eval, evalJavaScript, evalPath, evalLib
     * and evalTest, not by load, bindings or listener calls.
     */
    private long lastAccessTime;
    /**
     * Becomes true only through forceClose(), before close() runs.
     */
    private boolean forceClose;

    /**
     * Serves both as the closed state and as the lock object for isClosed() and close().
     */
    private AtomicBoolean closed = new AtomicBoolean();
    /**
     * Created, not thrown, during close(), so its stack trace records the closing thread's call
     * path. It is then attached as the cause of the error that debugHit raises.
     */
    private ScriptException closeStack;// help to debug and find context

    /**
     * The engine must be non-null here, because it is told about its wrapper straight away.
     */
    public KingScriptEngineProxy(KingScriptEngineImpl engine, KingScriptEnginePool pool) {
        this.engine = engine;
        this.pool = pool;
        this.lastAccessTime = System.currentTimeMillis();
        // Registers this proxy as the engine's outermost wrapper.
        engine.setTopWrapper(this);
    }

    public KingScriptEngine getEngine() {
        return engine;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }


    /**
     * After close() both conditions hold: engine is null and closeStack is set. The error then
     * carries the current thread name in its message and the closing stack as its cause.
     */
    private void debugHit() {
        // if closeStack is not null, we should throws error if it has been closed
        if (engine == null && closeStack != null) {
            throw new ScriptException("KingScriptEngineProxy has been closed, close action stack is in this cause. @" +
                    Thread.currentThread().getName(), closeStack);
        }
    }

    @Override
    public void enter() {
        // Checked before forwarding, so entering a closed proxy reports the close stack instead of
        // failing on the null engine.
        debugHit();
        engine.enter();
    }

    @Override
    public void leave() {
        engine.leave();
    }

    @Override
    public ScriptBindings getBindings() {
        return engine.getBindings();
    }

    @Override
    public String load(String scriptPath) {
        return engine.load(scriptPath);
    }

    @Override
    public JSONObject loadWithVersion(String scriptPath) {
        return engine.loadWithVersion(scriptPath);
    }

    @Override
    public String ts2js(String ts) {
        try {
            return engine.ts2js(ts);
        } finally {
            // Runs even when the conversion throws, so a failing call still counts as an access.
            updateAccessTime();
        }
    }

    @Override
    public Object eval(String ts) {
        try {
            return engine.eval(ts);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalJavaScript(String js) {
        try {
            return engine.evalJavaScript(js);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalPath(String scriptPath) {
        try {
            return engine.evalPath(scriptPath);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalLib(String libPath) {
        try {
            return engine.evalLib(libPath);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        return engine.listModuleTypes(modules);
    }

    @Override
    public ModuleExports listModuleExports(String... modules) {
        return engine.listModuleExports(modules);
    }

    @Override
    public void addListener(EngineListener el) {
        engine.addListener(el);
    }

    @Override
    public void removeListener(EngineListener el) {
        engine.removeListener(el);
    }

    @Override
    public List<EngineListener> getListeners() {
        return engine.getListeners();
    }

    @Override
    public boolean isClosed() {
        // Takes the same monitor as close(), so the answer cannot be read between the wait and the
        // flag flip.
        synchronized (closed) {
            return this.closed.get();
        }
    }

    @Override
    public void close() {
        synchronized (closed) {
            // waitForClosed is reached only while the flag is still false. A repeat close() skips
            // it and, because the compare-and-set then fails, does nothing else either.
            if (!this.closed.get()) {
                // ensure that engine is in wait states
                engine.waitForClosed();
            }
            // The compare-and-set guarantees the pool gets this proxy back at most once. release
            // runs while engine is still set, and the field is cleared only afterwards.
            if (this.closed.compareAndSet(false, true)) {
                pool.release(this);
                this.engine = null;
                this.closeStack = new ScriptException("Close action stack @" + Thread.currentThread().getName());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> cls) {
        // Only an exact class match returns the proxy itself; any other class, including a
        // supertype, is resolved by the engine.
        return cls == this.getClass() ? (T) this : engine.unwrap(cls);
    }

    @Override
    public KSUnitTestResult evalTest(String ts, String covPath) {
        try {
            return engine.evalTest(ts, covPath);
        } finally {
            updateAccessTime();
        }

    }

    /**
     * The flag is set before close(), so it is already true while the pool's release runs. On an
     * already closed proxy, only the flag changes.
     */
    public void forceClose() {
        this.forceClose = true;
        close();
    }

    public boolean isForceClose() {
        return forceClose;
    }

    @Override
    public boolean isDebuggable() {
        return engine.isDebuggable();
    }

    @Override
    public String getDebugUrl() {
        return engine.getDebugUrl();
    }

    private void updateAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // A closed proxy prints a fixed marker, because the engine it would describe is gone.
        return engine == null ? "KingScriptEngineProxy(closed)" : engine.toString();
    }

}
