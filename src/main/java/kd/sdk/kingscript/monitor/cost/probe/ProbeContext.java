package kd.sdk.kingscript.monitor.cost.probe;

/**
 * Per-thread engine enter depth. Never throws; a leave at depth 0 is tolerated (debug engines
 * enter and leave from other threads).
 */
public final class ProbeContext {

    private static final ThreadLocal<int[]> depth = new ThreadLocal<>();

    private ProbeContext() {
    }

    public static void enter() {
        int[] d = depth.get();
        if (d == null) {
            d = new int[1];
            depth.set(d);
        }
        d[0]++;
    }

    public static void leave() {
        int[] d = depth.get();
        if (d == null) {
            return;
        }
        if (--d[0] <= 0) {
            depth.remove();
        }
    }
}
