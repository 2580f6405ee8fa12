/*
 * A ScriptException subtype taking a message and, optionally, the underlying parse failure as its
 * cause.
 */
package kd.sdk.kingscript.exception;

/**
 * Thrown when the import metadata handed back by the transpiler cannot be read.
 */
public class ImportParseException extends ScriptException {

	private static final long serialVersionUID = 1L;

	public ImportParseException(String message) {
		super(message);
	}

	public ImportParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
