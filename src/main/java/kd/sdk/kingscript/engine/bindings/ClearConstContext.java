package kd.sdk.kingscript.engine.bindings;

/**
 * While active on a thread, ScriptBindings.clear() also removes the constant globals scripts defined.
 */
public class ClearConstContext implements AutoCloseable {

	private static final ThreadLocal<Integer> depth = new ThreadLocal<>();

	private boolean closed;

	private ClearConstContext() {
	}

	public static ClearConstContext setup() {
		Integer d = depth.get();
		depth.set(d == null ? 1 : d + 1);
		return new ClearConstContext();
	}

	public static boolean isActive() {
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
