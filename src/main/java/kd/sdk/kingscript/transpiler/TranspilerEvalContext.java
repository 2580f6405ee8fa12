/*
 * Keeps a per-thread chain of markers linked through previous: setup pushes a marker, close pops
 * it, and get returns the innermost marker or null.
 */
package kd.sdk.kingscript.transpiler;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;

/**
 * Thread-local marker set while Babel transforms on behalf of an engine; close restores the previous one.
 */
public class TranspilerEvalContext implements AutoCloseable {

    private static final ThreadLocal<TranspilerEvalContext> current = new ThreadLocal<>();

    private final TranspilerEvalContext previous;

    private TranspilerEvalContext(TranspilerEvalContext previous) {
        this.previous = previous;
    }

    public static TranspilerEvalContext get() {
        return current.get();
    }

    public static TranspilerEvalContext setup(KingScriptEngineImpl engine) {
        // Example: setup A then setup B leaves B current, with A as its previous; closing B
        // restores A, and closing A removes the entry.
        TranspilerEvalContext context = new TranspilerEvalContext(current.get());
        current.set(context);
        return context;
    }

    @Override
    public void close() {
        // Closes must run in reverse order of setups, as nested try-with-resources blocks do. The
        // outermost close calls remove, so the thread keeps no entry.
        if (previous == null) {
            current.remove();
        } else {
            current.set(previous);
        }
    }
}
