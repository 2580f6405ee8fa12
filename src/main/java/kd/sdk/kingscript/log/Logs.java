/*
 * Hands out SLF4J loggers named after whichever class calls getLogger, found by walking the stack.
 */
package kd.sdk.kingscript.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logs {

	/**
	 * RETAIN_CLASS_REFERENCE is required; without it getCallerClass throws
	 * UnsupportedOperationException.
	 */
	private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/**
	 * The logger of the calling class.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(walker.getCallerClass());
	}
}
