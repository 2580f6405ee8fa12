/*
 * Lends one pooled transpiler to one borrower. The wrapped transpiler is shared with the pool, but
 * the released flag belongs to this proxy alone. The first close hands the transpiler back, and
 * any later trans through the same proxy throws.
 */
package kd.sdk.kingscript.pool;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.TransResult;

/**
 * A pooled transpiler handed to one user: close returns the wrapped transpiler to its pool (once) and never
 * closes it. The pool wraps a released transpiler in a fresh proxy, so a closed proxy stays dead.
 * Identity equals/hashCode.
 */
final class BabelTranspilerProxy extends BabelTranspiler {

    private final BabelTranspiler transpiler;
    private final BabelTranspilerPool pool;
    private final AtomicBoolean released = new AtomicBoolean(false);

    BabelTranspilerProxy(BabelTranspiler transpiler, BabelTranspilerPool pool) {
        // Only the options pass to the base class; this proxy builds no Babel Context and sends
        // every trans to the wrapped transpiler.
        super(transpiler);
        this.transpiler = transpiler;
        this.pool = pool;
    }

    BabelTranspiler getTranspiler() {
        return transpiler;
    }

    @Override
    public TransResult trans(KingScriptEngineImpl engine, String ts, boolean debuggable, boolean mappingSource) {
        if (released.get()) {
            throw new IllegalStateException("Transpiler has been returned to its pool.");
        }
        return transpiler.trans(engine, ts, debuggable, mappingSource);
    }

    @Override
    public void close() {
        // compareAndSet makes sure a repeated or concurrent close releases only once, so the pool
        // never gets the same transpiler twice from one proxy.
        if (released.compareAndSet(false, true)) {
            pool.release(this);
        }
    }
}
