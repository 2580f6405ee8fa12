/*
 * A static front over one shared ThreadDepth that counts how deep the current thread is in engine
 * calls; callers pair each enter with a leave.
 */
package kd.sdk.kingscript.monitor.cost.probe;

import kd.sdk.kingscript.util.ThreadDepth;

/**
 * Per-thread engine enter depth. Never throws; a leave at depth 0 is tolerated (debug engines
 * enter and leave from other threads).
 */
public final class ProbeContext {

    private static final ThreadDepth depth = new ThreadDepth();

    private ProbeContext() {
    }

    public static void enter() {
        depth.enter();
    }

    public static void leave() {
        depth.leave();
    }
}
