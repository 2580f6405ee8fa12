/*
 * Counts per-thread nesting, so a flag stays on until the outermost leave; each instance keeps its
 * own count.
 */
package kd.sdk.kingscript.util;

/**
 * A per-thread nesting counter behind the scope flags (IgnoreSecurityCheck, ClearConstContext).
 */
public final class ThreadDepth {

	private final ThreadLocal<Integer> depth = new ThreadLocal<>();

	public void enter() {
		Integer d = depth.get();
		depth.set(d == null ? 1 : d + 1);
	}

	public void leave() {
		Integer d = depth.get();
		// A leave with no enter is a no-op; enter, enter, leave keeps the flag active, and one
		// more leave turns it off.
		if (d == null || d <= 1) {
			depth.remove();
		} else {
			depth.set(d - 1);
		}
	}

	public boolean isActive() {
		return depth.get() != null;
	}
}
