/*
 * Marks a per-thread scope, nestable through a shared depth tracker, in which clearing bindings
 * also removes constant globals.
 */
package kd.sdk.kingscript.engine.bindings;

import kd.sdk.kingscript.util.ThreadDepth;

/**
 * While active on a thread, ScriptBindings.clear() also removes the constant globals scripts defined.
 */
public class ClearConstContext implements AutoCloseable {

	private static final ThreadDepth depth = new ThreadDepth();

	private boolean closed;

	private ClearConstContext() {
	}

	public static ClearConstContext setup() {
		depth.enter();
		return new ClearConstContext();
	}

	public static boolean isActive() {
		return depth.isActive();
	}

	@Override
	public void close() {
		// The flag makes close idempotent, so a double close leaves the depth only once.
		if (!closed) {
			closed = true;
			depth.leave();
		}
	}
}
