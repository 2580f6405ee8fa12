/*
 * Runs the engine's call interceptors against small TypeScript modules written to a temporary
 * store, covering the recursion limit, the per-call loop limit and the execution metrics. One
 * engine is built in create after the store root property is set, and it is closed after all
 * tests. fn evaluates a module and then reads one export from the shared bindings. configure
 * changes a system property and refreshes ConfigurationUtil so the interceptors see the new value
 * at once. guestError unwraps a ScriptException and checks that its cause is a guest-side
 * PolyglotException.
 */
package kd.sdk.kingscript.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.monitor.sdk.KDCounter;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.types.ScriptValue;

import org.graalvm.polyglot.PolyglotException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The handlers registered for every named script function act on scripts evaluated by the engine.
 */
class InterceptorTest {

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws Exception {
		Path root = Files.createTempDirectory("ks-interceptor");
		write(root, "@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write(root, "@demo/app/rec.ts", "export function rec(n: number): number { return n <= 0 ? 0 : 1 + rec(n - 1); }");
		write(root, "@demo/app/loop.ts", "export function spin(n: number) {\n  let i = 0;\n  while (i < n) { i++; }\n  return i;\n}");
		write(root, "@demo/app/fail.ts", "export function busy() { throw new ($.type('kd.bos.dataentity.limiter.KDRateLimiterException'))('busy'); }\n"
				+ "export function bad() { throw new Error('bad thing'); }");
		// The module below is added with LibModule.ofStore and no ScriptStore is set on the
		// options, so this root is set before the engine is created.
		System.setProperty("kingscript.store.file.root", root.toString());
		engine = KingScriptEngine.create(o -> o.addModule(LibModule.ofStore("@demo/app")));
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

	private static ScriptValue fn(String path, String name) {
		// Exports are read from the bindings' export object, so the module must be evaluated
		// before its member is fetched.
		engine.evalPath(path);
		return engine.getBindings().getExport().getMember(name);
	}

	private static void configure(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		// Without the refresh, the interceptors would keep the value read earlier.
		ConfigurationUtil.refresh();
	}

	private static PolyglotException guestError(ScriptValue f, Object... args) {
		// assertThrows returns the ScriptException, and its cause carries the guest error.
		Throwable e = assertThrows(ScriptException.class, () -> f.execute(args)).getCause();
		assertTrue(e instanceof PolyglotException && ((PolyglotException) e).isGuestException(), String.valueOf(e));
		return (PolyglotException) e;
	}

	@Test
	void recursionIsLimitedToOpenCallsAndSwitchedOff() {
		ScriptValue rec = fn("@demo/app/rec.ts", "rec");
		assertEquals(50, rec.execute(50).asJavaObject());
		// rec(150) needs 151 nested calls, which is more than the limit of 100 in the expected
		// message.
		ScriptException e = assertThrows(ScriptException.class, () -> rec.execute(150));
		assertTrue(e.getMessage().contains("@demo/app/rec.ts rec limit the recursion calls to 100 times."), e.getMessage());
		// the refused call unwound every open call: 100 open calls pass again
		assertEquals(99, rec.execute(99).asJavaObject());

		// With the interceptors disabled, the same 151-deep call completes and returns 150.
		configure("kingscript.interceptor.disable", "true");
		try {
			assertEquals(150, rec.execute(150).asJavaObject());
		} finally {
			configure("kingscript.interceptor.disable", "false");
		}
	}

	@Test
	void loopPassesAreCountedPerCall() {
		configure("kingscript.interceptor.loopcheckhandler.maxtimes", "1000");
		ScriptValue spin = fn("@demo/app/loop.ts", "spin");
		// 2000 passes of the while loop exceed the 1000 set above, and the message names the file,
		// function and loop line.
		ScriptException e = assertThrows(ScriptException.class, () -> spin.execute(2000));
		assertTrue(e.getMessage().contains("@demo/app/loop.ts spin at line 3 limit the loop calls to 1000 times."), e.getMessage());
		// Each call makes 600 passes, and three calls make 1800. They only pass if the count
		// starts again for every call.
		for (int i = 0; i < 3; i++) {
			assertEquals(600, spin.execute(600).asJavaObject());
		}
	}

	@Test
	void metricsCountCallsAndRateLimitRefusals() {
		ScriptValue rec = fn("@demo/app/rec.ts", "rec");
		rec.execute(0);
		KDCounter calls = KDCounter.lookup("bos_script_method_execute_size");
		long before = calls.getCount("@demo/app/rec.ts", "rec");
		rec.execute(5);
		// rec(5) runs rec for n = 5, 4, 3, 2, 1, 0, and each of those 6 calls adds one to the
		// counter for this path and name.
		assertEquals(before + 6, calls.getCount("@demo/app/rec.ts", "rec"));

		ScriptValue busy = fn("@demo/app/fail.ts", "busy");
		assertThrows(RuntimeException.class, () -> busy.execute());
		// The thrown rate-limiter exception is counted once against the file path.
		assertEquals(1, KDCounter.lookup("bos_scriptpath_limited_size").getCount("@demo/app/fail.ts"));
		// a JS error passes error() and reaches the caller unchanged
		ScriptValue bad = engine.getBindings().getExport().getMember("bad");
		// bad is still exported because fail.ts is the module that fn evaluated last.
		assertEquals("Error: bad thing", guestError(bad).getMessage());
		assertEquals(1, KDCounter.lookup("bos_scriptpath_limited_size").getCount("@demo/app/fail.ts"));
		// a thrown plain object reaches the script's own catch unchanged
		assertEquals(7, ((Map<?, ?>) engine.eval("function g(){ throw {code: 7}; } let r = 0; try { g(); } catch (e) { r = e.code; } export { r };")).get("r"));
	}
}
