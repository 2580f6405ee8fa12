/*
 * Unchecked, message-only subtype of ScriptException, so handlers of ScriptException also catch
 * it.
 */
package kd.sdk.kingscript.exception;

/**
 * The engine pool did not finish its initialization in time.
 */
public class EnginePoolNotReadyException extends ScriptException {

	private static final long serialVersionUID = 1L;

	public EnginePoolNotReadyException(String message) {
		super(message);
	}
}
