package kd.sdk.kingscript.security;

/**
 * Suppresses the host class lookup checks on this thread while the engine runs its own scripts.
 */
public class IgnoreSecurityCheck implements AutoCloseable {

	private static final ThreadLocal<Integer> depth = new ThreadLocal<>();

	private boolean closed;

	private IgnoreSecurityCheck() {
	}

	public static IgnoreSecurityCheck setup() {
		Integer d = depth.get();
		depth.set(d == null ? 1 : d + 1);
		return new IgnoreSecurityCheck();
	}

	public static boolean isIgnored() {
		return depth.get() != null;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Integer d = depth.get();
		if (d == null || d <= 1) {
			depth.remove();
		} else {
			depth.set(d - 1);
		}
	}
}
