/*
 * Holds, for one engine, the polyglot context, a lock, and host-side values that are only set
 * here: the host context, the host language service and the last loaded channel.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.host.HostLanguageService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.sdk.kingscript.lib.ByteSeekableByteChannel;

import org.graalvm.polyglot.Context;

/**
 * Per-engine state around the polyglot context.
 */
public class KingScriptContext {

	private final Context context;

	/**
	 * Reentrant, so a thread already holding it can take it again without blocking.
	 */
	private final Lock lock = new ReentrantLock();

	private Object hostContext;

	private HostLanguageService hostLanguageService;

	private ByteSeekableByteChannel lastLoaded;

	private KingScriptContext(Context context) {
		this.context = context;
	}

	/**
	 * Each call wraps the given Context in a new instance with its own lock.
	 */
	public static KingScriptContext create(Context context) {
		return new KingScriptContext(context);
	}

	/**
	 * The context of the engine entered on this thread, or null.
	 */
	public static KingScriptContext get() {
		KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
		return engine == null ? null : engine.getKingScriptContext();
	}

	public Lock getLock() {
		return lock;
	}

	public void setHostContext(Object hostContext) {
		this.hostContext = hostContext;
	}

	public void setHostLanguageService(HostLanguageService hostLanguageService) {
		this.hostLanguageService = hostLanguageService;
	}

	public void setLastLoaded(ByteSeekableByteChannel lastLoaded) {
		this.lastLoaded = lastLoaded;
	}
}
