/*
 * Hands out GraalJS script engines. Normal ones share a single lazily built polyglot Engine, while
 * each debug one gets a fresh Engine with the inspector on the configured local port, tracked so
 * that only these are closed later.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.util.ThreadValueCollector;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;

/**
 * Creates the script engines: normal ones on one shared polyglot Engine (shared code caches), debug ones each on an
 * Engine of its own with the inspector.
 */
class InternalEngineFactory {

	private static volatile Engine sharedEngine;

	private static final Set<Engine> debugEngines = ConcurrentHashMap.newKeySet();

	static GraalJSScriptEngine createSharedEngine(Context.Builder builder) {
		return GraalJSScriptEngine.create(getSharedEngine(), builder);
	}

	/**
	 * Double-checked locking: the volatile field lets readers skip the lock once the Engine
	 * exists, and the second read under the lock keeps two threads from building two Engines.
	 */
	private static Engine getSharedEngine() {
		Engine engine = sharedEngine;
		if (engine == null) {
			synchronized (InternalEngineFactory.class) {
				engine = sharedEngine;
				if (engine == null) {
					engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
					sharedEngine = engine;
				}
			}
		}
		return engine;
	}

	static GraalJSScriptEngine createDebugEngine(Context.Builder builder, ScriptOptions options) {
		int port = options.getDebugOptions().getPort();
		// A random path per debug Engine keeps the inspector endpoints of different engines apart.
		String path = UUID.randomUUID().toString();
		Engine engine = Engine.newBuilder()
				.option("engine.WarnInterpreterOnly", "false")
				.option("inspect", "127.0.0.1:" + port)
				.option("inspect.Path", path)
				.option("inspect.Suspend", "false")
				.option("inspect.WaitAttached", "false")
				.option("inspect.Secure", "false")
				.build();
		debugEngines.add(engine);
		// The DevTools URL built from the same port and path is recorded for the calling thread.
		ThreadValueCollector.set("devtools://devtools/bundled/js_app.html?ws=127.0.0.1:" + port + "/" + path);
		return GraalJSScriptEngine.create(engine, builder);
	}

	/**
	 * Closes a debug engine's Engine (and so its inspector); the shared Engine stays. While another thread is still
	 * inside one of its contexts (entered, or paused by a debugger) the Engine cannot be closed and nothing waits for
	 * that thread: GraalVM closes the Engine when the JVM exits.
	 */
	static void onClosed(Engine engine) {
		// remove returns false for the shared Engine and on a second call, so each debug Engine is
		// closed at most once.
		if (engine != null && debugEngines.remove(engine)) {
			try {
				engine.close();
			} catch (IllegalStateException executing) {
				// left to GraalVM
			}
		}
	}

	/**
	 * Drops the shared Engine without closing it: live contexts still use it.
	 */
	static void clearEngineCache() {
		// The next createSharedEngine builds a new Engine.
		sharedEngine = null;
	}
}
