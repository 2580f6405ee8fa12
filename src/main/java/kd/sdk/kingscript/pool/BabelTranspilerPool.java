/*
 * Pools Babel transpilers cloned from one prototype, which the supplier builds on first need. Each
 * transpiler is wrapped in a BabelTranspilerProxy bound to this pool. acquire first tries the
 * proxy last recorded in thLastFree if it is still free, then the head of freeList, and otherwise
 * creates a new transpiler, so the pool has no upper bound. release moves the transpiler from
 * usingList to the front of freeList. destroy closes the transpilers in both lists.
 */
package kd.sdk.kingscript.pool;

import java.util.LinkedList;
import java.util.function.Supplier;

import kd.sdk.kingscript.thread.local.MockThreadLocal;
import kd.sdk.kingscript.transpiler.BabelTranspiler;

/**
 * Pool of Babel transpilers created from a shared prototype transpiler.
 */
final class BabelTranspilerPool {

    private final LinkedList<BabelTranspilerProxy> freeList = new LinkedList<>();
    private final LinkedList<BabelTranspilerProxy> usingList = new LinkedList<>();
    private final MockThreadLocal<BabelTranspilerProxy> thLastFree = new MockThreadLocal<>();
    private final Supplier<BabelTranspiler> protoTranspilerSupplier;

    private BabelTranspiler babelTranspiler = null;

    BabelTranspilerPool(Supplier<BabelTranspiler> protoTranspiler) {
        this.protoTranspilerSupplier = protoTranspiler;
    }

    /**
     * Synchronized, so the supplier runs at most once per pool even when several threads create
     * their first transpiler together.
     */
    private synchronized BabelTranspiler getBabelTranspiler() {
        if (babelTranspiler == null) {
            babelTranspiler = protoTranspilerSupplier.get();
        }
        return babelTranspiler;
    }

    BabelTranspiler acquire() {
        BabelTranspilerProxy transpiler = thLastFree.get();
        synchronized (freeList) {
            if (transpiler != null && freeList.contains(transpiler)) {
                thLastFree.remove();
                freeList.remove(transpiler);
            } else if (freeList.isEmpty()) {
                // Cloned from the shared prototype with BabelTranspiler.create; nothing caps how
                // many are made.
                transpiler = new BabelTranspilerProxy(BabelTranspiler.create(getBabelTranspiler()), this);
            } else {
                transpiler = freeList.removeFirst();
            }
        }
        synchronized (usingList) {
            usingList.add(transpiler);
        }
        return transpiler;
    }

    void release(BabelTranspilerProxy transpiler) {
        synchronized (usingList) {
            usingList.remove(transpiler);
        }

        synchronized (freeList) {
            // Stores a new proxy around the same transpiler and records it in thLastFree, so the
            // next acquire can return it first.
            transpiler = new BabelTranspilerProxy(transpiler.getTranspiler(), this);
            freeList.addFirst(transpiler);
            thLastFree.set(transpiler);
        }
    }

    void destroy() {
        thLastFree.remove();

        synchronized (freeList) {
            for (BabelTranspilerProxy transpiler : freeList) {
                transpiler.getTranspiler().close();
            }
            freeList.clear();
        }

        synchronized (usingList) {
            for (BabelTranspilerProxy transpiler : usingList) {
                transpiler.getTranspiler().close();
            }
            usingList.clear();
        }

        thLastFree.clearAll();
    }
}
