/*
 * Builds one engine over a temp store holding an endless loop, a normal module and a plugin whose
 * Thread body loops forever. Its controller has a 1000 ms eval timeout and allows host lookups,
 * host objects, internal imports and constructor types. assertStoppedAfterAboutOneSecond checks
 * three things: the hanging call fails as an interrupted ScriptException between 0.9 s and 8 s,
 * the same engine still evaluates ok.ts, and the caller is not left interrupted. The 60 s JUnit
 * timeout on a separate thread stops a call that never ends from hanging the build.
 */
package kd.sdk.kingscript.monitor.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.host.ScriptProxyFactory;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.security.SecurityController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * With kingscript.limit.eval.timeout.enable, path evals and host-proxy calls running longer than
 * the controller's timeout are stopped and the engine stays usable.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TimeoutTest {

	/**
	 * Shared by both tests and closed after all of them, so each test also checks that the engine
	 * survives being stopped.
	 */
	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws Exception {
		// Enables eval timing. It is set before the engine is created, which reads the
		// controller's timeout.
		System.setProperty("kingscript.limit.eval.timeout.enable", "true");
		Path root = Files.createTempDirectory("ks-timeout");
		write(root, "@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write(root, "@demo/app/hang.ts", "while (true) {}");
		write(root, "@demo/app/ok.ts", "export const ok = 1;");
		// The plugin is a java.lang.Thread built from a script lambda. Calling run on it through
		// the proxy runs the endless loop on the caller's thread, not on a new thread.
		write(root, "@demo/app/p.ts", "export const plugin = new ($.type('java.lang.Thread'))(() => { while (true) {} });");
		System.setProperty("kingscript.store.file.root", root.toString());
		SecurityController controller = new SecurityController() {
			@Override
			public long getScriptEvalTimeout() {
				// 1000 ms; the check below accepts anything from 900 ms upward, to allow for timer
				// granularity.
				return 1000;
			}

			@Override
			public boolean allowHostClassLookup(String fullClassName) {
				return true;
			}

			@Override
			public boolean allowCreateHostObject(Class<?> cls) {
				return true;
			}

			@Override
			public boolean allowImportInternal(String scriptPath, String module, ScriptInfo info) {
				return true;
			}

			@Override
			public boolean allowUseConstructorType(String scriptPath, String type, ScriptInfo info) {
				return true;
			}
		};
		engine = KingScriptEngine.create(o -> {
			o.addModule(LibModule.ofStore("@demo/app"));
			o.setSecurityController(controller);
		});
		// loads Babel, so the timed calls below spend their time in the scripts
		engine.evalPath("@demo/app/ok.ts");
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	private static void write(Path root, String path, String text) throws Exception {
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Measures r with nanoTime and converts to whole ms. For example, 1 000 400 000 ns gives 1000
	 * ms, which lies inside [900, 8000).
	 */
	private static void assertStoppedAfterAboutOneSecond(Runnable r) {
		long start = System.nanoTime();
		RuntimeException e = assertThrows(RuntimeException.class, r::run);
		long ms = (System.nanoTime() - start) / 1_000_000;
		assertTrue(ms >= 900 && ms < 8000, ms + " ms");
		// the interrupted script's error; the timeout message goes to the eval's Cost
		assertTrue(e instanceof ScriptException && e.getMessage().contains("interrupted"), e.toString());
		// Map.copyOf turns the exports into a plain map, so they can be compared by equality with
		// Map.of("ok", 1).
		assertEquals(Map.of("ok", 1), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/ok.ts")));
		// A stop that left the test thread's interrupt flag set would make the thread's next
		// blocking call fail.
		assertTrue(!Thread.currentThread().isInterrupted());
	}

	@Test
	void pathEvalIsStoppedAndEngineStaysUsable() {
		assertStoppedAfterAboutOneSecond(() -> engine.evalPath("@demo/app/hang.ts"));
		// content evals are not timed
		assertEquals(Map.of("d", 3), Map.copyOf((Map<?, ?>) engine.eval(
				"const end = Date.now() + 1500; while (Date.now() < end) {}\nexport const d = 3;")));
	}

	@Test
	void hostProxyCallIsStopped() {
		// The lambda gives the shared engine to the factory for this path. The proxy's run call
		// runs p.ts's exported plugin.
		Runnable plugin = ScriptProxyFactory.createPluginProxy("@demo/app/p.ts", p -> engine);
		assertStoppedAfterAboutOneSecond(plugin::run);
	}
}
