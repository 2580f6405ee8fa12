/*
 * Stacks per-thread value scopes: setup pushes one over its predecessor, set writes into the
 * innermost, and the opener reads it once the call returns.
 */
package kd.sdk.kingscript.util;

/**
 * A per-thread single-value scope: a producer deep in a call deposits a value for the caller that opened it.
 */
public class ThreadValueCollector implements AutoCloseable {

	private static final ThreadLocal<ThreadValueCollector> current = new ThreadLocal<>();

	private final ThreadValueCollector previous;

	private Object value;

	private ThreadValueCollector(ThreadValueCollector previous) {
		this.previous = previous;
	}

	public static ThreadValueCollector setup() {
		ThreadValueCollector tvc = new ThreadValueCollector(current.get());
		current.set(tvc);
		return tvc;
	}

	public static void set(Object value) {
		ThreadValueCollector tvc = current.get();
		// With no open scope the value is dropped, and repeated sets keep only the last.
		if (tvc != null) {
			tvc.value = value;
		}
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Scopes must close in reverse order; the value stays readable through getValue after close.
	 */
	@Override
	public void close() {
		if (previous == null) {
			current.remove();
		} else {
			current.set(previous);
		}
	}
}
