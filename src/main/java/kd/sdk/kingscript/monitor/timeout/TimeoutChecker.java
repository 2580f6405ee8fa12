/*
 * A per-thread deadline for a Java-to-script call. Each setupJavaCall pushes a new checker that
 * links to the previous one, check compares the elapsed time against the limit, and close pops the
 * checker off again. Callers close checkers in reverse order of setup, typically with
 * try-with-resources.
 */
package kd.sdk.kingscript.monitor.timeout;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.security.SecurityController;

/**
 * Per-thread deadline of a Java-to-script call: the outermost proxy call sets one up, nested calls
 * check it first. Enforced only when kingscript.limit.eval.timeout.enable is true.
 */
public final class TimeoutChecker implements AutoCloseable {

    private static final long DEFAULT_SCRIPT_EVAL_TIMEOUT = 60_000L;

    private static final long DEFAULT_SCRIPT_EVAL_DEBUG_TIMEOUT = 1_800_000L;

    /**
     * The head of a per-thread chain; the previous fields link the checkers below it.
     */
    private static final ThreadLocal<TimeoutChecker> current = new ThreadLocal<>();

    private final long startTS;

    private final long limit;

    private final TimeoutChecker previous;

    private boolean closed;

    private TimeoutChecker(long limit, TimeoutChecker previous) {
        // The clock starts when the checker is created, not when check is first called.
        this.startTS = System.currentTimeMillis();
        this.limit = limit;
        this.previous = previous;
    }

    /**
     * The checker of the call running on this thread, or null.
     */
    public static TimeoutChecker get() {
        return current.get();
    }

    public static TimeoutChecker setupJavaCall() {
        TimeoutChecker checker = new TimeoutChecker(getDefaultScriptEvalTimeout(), current.get());
        current.set(checker);
        return checker;
    }

    /**
     * Throws once the call has run longer than its limit (limit <= 0: none).
     */
    public void check() {
        // The system property is read on every call, so turning the switch on or off affects
        // checkers already running.
        if (limit <= 0 || !Boolean.getBoolean(SecurityController.LIMIT_SCRIPT_EVAL_TIMEOUT_CONFIG_KEY)) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTS;
        // The check is strictly greater: with the 60000 ms default, 60000 ms passes and 60001 ms
        // throws.
        if (elapsed > limit) {
            throw new ScriptException("script call timeout (" + limit + " ms), elapsed " + elapsed + " ms");
        }
    }

    /**
     * Restores the previous checker; idempotent.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // A checker closed out of order does not change the current one, so closing an inner
        // checker late cannot remove an outer one.
        if (current.get() == this) {
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }

    public static long getDefaultScriptEvalTimeout() {
        return DEFAULT_SCRIPT_EVAL_TIMEOUT;
    }

    public static long getDefaultScriptEvalDebugTimeout() {
        return DEFAULT_SCRIPT_EVAL_DEBUG_TIMEOUT;
    }
}
