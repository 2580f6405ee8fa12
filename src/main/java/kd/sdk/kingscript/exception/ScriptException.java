/*
 * Unchecked base exception with helpers that turn any throwable into a ScriptException or a
 * RuntimeException without wrapping one twice.
 */
package kd.sdk.kingscript.exception;

import org.graalvm.polyglot.PolyglotException;

/**
 * The unchecked exception of every engine failure.
 */
public class ScriptException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScriptException(Throwable cause) {
		// Reuses the cause's message; a null cause gives a null message.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * Keeps a ScriptException, also one thrown by Java code inside a script call; wraps anything else.
	 */
	public static ScriptException wrap(Throwable e) {
		if (e instanceof ScriptException) {
			return (ScriptException) e;
		}
		if (e instanceof PolyglotException && ((PolyglotException) e).isHostException()) {
			// Java code called from a script surfaces as a host PolyglotException, so the original
			// ScriptException is taken back out of it.
			Throwable host = ((PolyglotException) e).asHostException();
			if (host instanceof ScriptException) {
				return (ScriptException) host;
			}
		}
		return new ScriptException(e);
	}

	public static RuntimeException asRuntime(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			// Errors are rethrown, not returned, so they never end up wrapped; checked exceptions
			// are wrapped.
			throw (Error) e;
		}
		return new ScriptException(e);
	}
}
