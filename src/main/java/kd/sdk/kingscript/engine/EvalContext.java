/*
 * Keeps a per-thread stack of eval scopes, each linked to the scope that was current when it was
 * set up. Each scope collects the canonical paths imported during it, in insertion order and
 * without duplicates.
 */
package kd.sdk.kingscript.engine;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The scope of one eval on this thread: records the modules it imports.
 */
public class EvalContext implements AutoCloseable {

	private static final ThreadLocal<EvalContext> current = new ThreadLocal<>();

	private final KingScriptEngineImpl engine;

	private final String originalFullScriptPath;

	private final EvalContext previous;

	private final Set<String> imported = new LinkedHashSet<>();

	private EvalContext(KingScriptEngineImpl engine, String originalFullScriptPath, EvalContext previous) {
		this.engine = engine;
		this.originalFullScriptPath = originalFullScriptPath;
		this.previous = previous;
	}

	/**
	 * Must be closed on the same thread in reverse order, typically with try-with-resources, or
	 * the thread keeps a stale scope.
	 */
	public static EvalContext setup(KingScriptEngineImpl engine, String originalFullScriptPath) {
		EvalContext ec = new EvalContext(engine, originalFullScriptPath, current.get());
		current.set(ec);
		return ec;
	}

	public static EvalContext get() {
		return current.get();
	}

	public void addImported(String canonicalPath) {
		imported.add(canonicalPath);
	}

	@Override
	public void close() {
		if (previous == null) {
			// Removing instead of setting null drops the thread-local entry once the outermost
			// scope closes.
			current.remove();
		} else {
			current.set(previous);
		}
	}
}
