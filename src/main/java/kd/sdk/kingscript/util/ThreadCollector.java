/*
 * Keeps a per-thread stack of collection scopes: create pushes one linked to its predecessor, and
 * close pops back to it.
 */
package kd.sdk.kingscript.util;

/**
 * A per-thread collection scope; ThreadCollectorMaps reads the innermost one.
 */
public class ThreadCollector<T> implements AutoCloseable {

	private static final ThreadLocal<ThreadCollector<?>> current = new ThreadLocal<>();

	private final ThreadCollector<?> previous;

	T value;

	private ThreadCollector(ThreadCollector<?> previous) {
		this.previous = previous;
	}

	public static <T> ThreadCollector<T> create() {
		ThreadCollector<T> tc = new ThreadCollector<>(current.get());
		current.set(tc);
		return tc;
	}

	static ThreadCollector<?> current() {
		return current.get();
	}

	/**
	 * Restores the predecessor even if this scope is not the innermost one, so scopes must close
	 * in reverse order of creation.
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
