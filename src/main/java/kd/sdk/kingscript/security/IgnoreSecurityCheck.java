/*
 * Marks the current thread through a static ThreadDepth: setup enters it, close leaves it, and
 * isIgnored reports whether it is still active.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.util.ThreadDepth;

/**
 * Suppresses the host class lookup checks on this thread while the engine runs its own scripts.
 */
public class IgnoreSecurityCheck implements AutoCloseable {

	private static final ThreadDepth depth = new ThreadDepth();

	/**
	 * Lets each instance leave at most once, so a repeated close cannot undo an enter made by
	 * another setup.
	 */
	private boolean closed;

	private IgnoreSecurityCheck() {
	}

	public static IgnoreSecurityCheck setup() {
		depth.enter();
		return new IgnoreSecurityCheck();
	}

	public static boolean isIgnored() {
		return depth.isActive();
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			depth.leave();
		}
	}
}
