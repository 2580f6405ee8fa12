/*
 * Watches how long one engine's scripts run. startTiming and endTiming count nested levels, and
 * only the outermost pair arms and disarms a one-shot timer set to the security controller's
 * timeout. When the timer fires, onExpired marks the timing as timed out and hands
 * Context.interrupt to a pooled worker, which reschedules itself until the timing changes. A
 * generation number, raised by every outermost start, end and destroy, lets each delayed task
 * check that it still belongs to the current timing. onTimeout then turns a failed eval into a
 * ScriptException only if that eval was timed out.
 */
package kd.sdk.kingscript.monitor.timeout.service;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;
import org.slf4j.Logger;

/**
 * Times the outermost level of nested evals and proxy calls of one engine. When the time is up, a
 * shared daemon timer (never the script thread) interrupts the polyglot context, non-destructively,
 * and retries about every second until the timing ends or the interrupter is destroyed.
 */
public final class LevelTimeoutInterrupter {

    private static final Logger logger = Logs.getLogger();

    /**
     * How long one interrupt attempt waits for the script thread to leave the context.
     */
    private static final Duration INTERRUPT_GRACE = Duration.ofSeconds(2);

    /**
     * The pause between one interrupt attempt ending and the next timer firing.
     */
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * A single shared thread serves every engine, so its tasks only mark state and hand work on.
     */
    private static final ScheduledExecutorService timer = createTimer();

    /**
     * Interrupt attempts block up to the grace period, so they run off the timer thread.
     */
    private static final ExecutorService interrupters = Executors.newCachedThreadPool(daemonFactory("KingScript-Timeout-Interrupter-"));

    private final String engineName;

    private final Context context;

    private final KingScriptEngineImpl engine;

    // guarded by this
    private int depth;

    /**
     * Each task captures the generation current when it was armed and does nothing once that value
     * has moved on. A late firing therefore cannot interrupt a later timing.
     */
    private long generation;

    private ScheduledFuture<?> future;

    private boolean destroyed;

    private long timeoutMs;

    private String name;

    private String scriptPath;

    /**
     * Volatile, so onTimeout can read it without taking the lock.
     */
    private volatile boolean timedOut;

    private LevelTimeoutInterrupter(String engineName, Context context, KingScriptEngineImpl engine) {
        this.engineName = engineName;
        this.context = context;
        this.engine = engine;
    }

    public static LevelTimeoutInterrupter create(String engineName, Context context, KingScriptEngineImpl engine) {
        return new LevelTimeoutInterrupter(engineName, context, engine);
    }

    /**
     * Enters one level; the outermost level arms the timer with the controller's timeout.
     */
    public synchronized void startTiming(String name, String scriptPath) {
        // Nested levels only count; they keep the outer timing and its deadline.
        if (depth++ > 0) {
            return;
        }
        generation++;
        timedOut = false;
        this.name = name;
        this.scriptPath = scriptPath;
        // The timeout is read again at every outermost level, so a change to the controller
        // applies to the next eval.
        timeoutMs = readTimeout();
        // A timeout of zero or less, or a destroyed interrupter, arms nothing, but depth is still
        // counted so ends stay balanced.
        if (timeoutMs > 0 && !destroyed) {
            long gen = generation;
            future = timer.schedule(() -> onExpired(gen), timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Leaves one level; the outermost level disarms. Never blocks, never throws.
     */
    public void endTiming() {
        boolean hadTimedOut;
        synchronized (this) {
            // An end without a matching start is ignored rather than driving depth below zero.
            if (depth == 0 || --depth > 0) {
                return;
            }
            // Raising the generation invalidates any onExpired, interrupt or retry already queued
            // or running.
            generation++;
            cancelFuture();
            hadTimedOut = timedOut;
            timedOut = false;
        }
        // The flag is cleared outside the lock, so this thread does not carry a leftover interrupt
        // into its next blocking call.
        if (hadTimedOut) {
            // the interrupt also set this thread's interrupt flag
            Thread.interrupted();
        }
    }

    public synchronized boolean isStartTiming() {
        return depth > 0;
    }

    /**
     * Called when a timed eval failed: throws only when this timing timed out.
     */
    public void onTimeout() {
        if (!timedOut) {
            return;
        }
        String msg;
        // The lock gives a consistent view of timeoutMs, scriptPath and name, which startTiming
        // writes under the same lock.
        synchronized (this) {
            msg = "Script eval timeout (" + timeoutMs + " ms): " + scriptPath + " [" + name + "]";
        }
        throw new ScriptException(msg);
    }

    /**
     * Stops the timer and any retries; idempotent.
     */
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        generation++;
        cancelFuture();
    }

    private void cancelFuture() {
        if (future != null) {
            // cancel(false) does not interrupt a task that is already running; that task is
            // stopped instead by the generation check.
            future.cancel(false);
            future = null;
        }
    }

    private long readTimeout() {
        try {
            SecurityController controller = engine.getOptions().getCachedSecurityController();
            // Without a controller the timeout is 0, so the timer is never armed.
            if (controller == null) {
                return 0;
            }
            return engine.isDebuggable() ? controller.getScriptEvalDebugTimeout() : controller.getScriptEvalTimeout();
        } catch (Throwable t) {
            logger.warn(engineName + " cannot read the script eval timeout, using the default: " + t.getMessage(), t);
            // On failure the defaults apply: 60000 ms, or 1800000 ms for a debuggable engine.
            return engine.isDebuggable() ? TimeoutChecker.getDefaultScriptEvalDebugTimeout() : TimeoutChecker.getDefaultScriptEvalTimeout();
        }
    }

    private synchronized boolean isCurrent(long gen) {
        return !destroyed && gen == generation;
    }

    /**
     * Timer thread: marks the timing as timed out and hands an interrupt attempt to a worker.
     */
    private void onExpired(long gen) {
        synchronized (this) {
            if (!isCurrent(gen)) {
                return;
            }
            // The future has fired, so there is nothing left to cancel.
            future = null;
            // The warning is logged once per timing; retries of the same timing do not log it
            // again.
            if (!timedOut) {
                timedOut = true;
                logger.warn("Script eval timeout (" + timeoutMs + " ms): " + scriptPath + " [" + name + "], interrupting " + engineName);
            }
        }
        try {
            interrupters.execute(() -> interrupt(gen));
        } catch (Throwable t) {
            logger.warn(engineName + " cannot start the interrupt: " + t.getMessage(), t);
            // If the worker pool rejects the task, the same check comes back after the retry
            // delay.
            scheduleRetry(gen);
        }
    }

    private void interrupt(long gen) {
        if (!isCurrent(gen)) {
            return;
        }
        try {
            // Blocks for up to two seconds, and throws TimeoutException if the script thread is
            // still inside the context after that.
            context.interrupt(INTERRUPT_GRACE);
        } catch (TimeoutException e) {
            logger.warn(engineName + " did not stop within " + INTERRUPT_GRACE.toMillis() + " ms of the interrupt, retrying");
        } catch (Throwable t) {
            logger.warn(engineName + " interrupt failed: " + t.getMessage(), t);
        }
        // A retry follows every attempt, successful or not. The loop ends only when endTiming or
        // destroy changes the generation.
        scheduleRetry(gen);
    }

    private synchronized void scheduleRetry(long gen) {
        // Checked under the lock, so a retry cannot be armed after endTiming or destroy has run.
        if (isCurrent(gen)) {
            future = timer.schedule(() -> onExpired(gen), RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static ScheduledExecutorService createTimer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, daemonFactory("KingScript-Timeout-Timer-"));
        // Cancelled timers leave the queue at once instead of waiting until their due time.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static ThreadFactory daemonFactory(String prefix) {
        // Each factory has its own counter, so threads are named KingScript-Timeout-Timer-1,
        // KingScript-Timeout-Interrupter-1, and so on.
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
