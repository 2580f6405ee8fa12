/*
 * Message-only ScriptException subtype, so security refusals are caught by handlers of
 * ScriptException.
 */
package kd.sdk.kingscript.exception;

/**
 * A script refused by the security controller. Not a SecurityException: GraalJS turns those into plain JS errors
 * during module loads.
 */
public class ScriptSecurityException extends ScriptException {

	private static final long serialVersionUID = 1L;

	public ScriptSecurityException(String message) {
		super(message);
	}
}
