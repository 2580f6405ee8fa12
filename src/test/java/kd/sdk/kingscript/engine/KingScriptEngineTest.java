/*
 * Shares one engine across all tests, built over a FILE store whose root holds @demo/app with a.ts
 * exporting a = 1, and closed after the last test. Because the engine is shared, a test that adds
 * bindings or listeners undoes them before it ends, and a test that needs a closed engine creates
 * its own. The tests cover evaluation results, the current engine while entered, refusal from
 * another thread, transpiler output and errors, bindings and exports, listener events and closing.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.listener.EngineListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One engine evaluates TypeScript and JavaScript, transpiles, keeps bindings and fires events.
 */
class KingScriptEngineTest {

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws Exception {
		Path app = Files.createDirectories(Files.createTempDirectory("ks-engine").resolve("@demo/app"));
		Files.writeString(app.resolve("package.json"), "{\"name\":\"@demo/app\"}");
		Files.writeString(app.resolve("a.ts"), "export const a = 1;");
		engine = KingScriptEngine.create(o -> {
			// app is root/@demo/app, so two parents up is the store root.
			o.setScriptStore(new ScriptStore.FileScriptStore(app.getParent().getParent()));
			o.addModule(LibModule.ofStore("@demo/app"));
		});
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	@Test
	void evaluatesTypeScriptAndJavaScriptModules() {
		assertEquals(Map.of("r", 42), Map.copyOf((Map<?, ?>) engine.eval("export const r: number = 40 + 2;")));
		assertEquals(Map.of("s", "ab"), Map.copyOf((Map<?, ?>) engine.evalJavaScript("export const s = 'a' + 'b';")));
		// Scripts see no Java global.
		assertEquals("undefined", ((Map<?, ?>) engine.eval("export const t = typeof Java;")).get("t"));
	}

	@Test
	void currentEngineOnlyWhileEntered() {
		assertNull(KingScriptEngine.getCurrent());
		engine.enter();
		try {
			assertSame(engine, KingScriptEngine.getCurrent());
		} finally {
			engine.leave();
		}
		assertNull(KingScriptEngine.getCurrent());
	}

	@Test
	void evalRefusedWhileAnotherThreadIsInsideHoldsNothing() throws Exception {
		ExecutorService other = Executors.newSingleThreadExecutor();
		// Loads a.ts first; enter then holds the engine on this thread, so the other thread's eval
		// fails and get wraps its error in ExecutionException.
		engine.evalPath("@demo/app/a.ts");
		engine.enter();
		try {
			assertThrows(ExecutionException.class, () -> other.submit(() -> engine.evalPath("@demo/app/a.ts")).get(30, TimeUnit.SECONDS));
		} finally {
			engine.leave();
			other.shutdown();
		}
		// After leave a fresh thread evaluates normally, so the refused call left no hold behind.
		assertEquals(Map.of("a", 1), CompletableFuture.supplyAsync(() -> engine.evalPath("@demo/app/a.ts")).get(30, TimeUnit.SECONDS));
	}

	@Test
	void transpilesTypeScript() {
		String js0 = engine.ts2js("const a: number = 1; export {a};");
		assertEquals("const a = 1;\nexport { a };", js0);
		assertSame(js0, engine.ts2js("const a: number = 1; export {a};"), "served from the transpiler cache");
		String js = engine.ts2js("function f(){ for(;;){ break; } }");
		// A function with a loop is wrapped in $$Interceptor calls naming f, with before, after
		// and error hooks and a check(1) inside the loop.
		assertTrue(js.contains("$$Interceptor") && js.contains("\"f\"") && js.contains(".before()")
				&& js.contains(".after()") && js.contains(".error(") && js.contains(".check(1)"), js);
		ScriptException e = assertThrows(ScriptException.class, () -> engine.ts2js("const = ;"));
		// Syntax errors carry a line:column position.
		assertTrue(e.getMessage().contains("(1:"), e.getMessage());

		// content evals are named after no script loaded by path before them
		assertThrows(ScriptException.class, () -> engine.evalPath("@demo/app/nope.ts"));
		e = assertThrows(ScriptException.class, () -> engine.eval("const = ;"));
		// (1:6) points at the = in const = ;, which sits at 0-based column 6.
		assertTrue(e.getMessage().startsWith("/eval.ts: Unexpected token (1:6)"), e.getMessage());
		engine.evalPath("@demo/app/a.ts");
		js = engine.ts2js("function g(){ for(;;){ break; } }");
		assertTrue(js.contains("$$Interceptor(null, \"g\""), js);
	}

	@Test
	void bindingsAndExport() {
		engine.getBindings().put("k", 41);
		// k = 41 from the bindings gives v = 42, and getExport then holds that module's exports.
		assertEquals(42, ((Map<?, ?>) engine.eval("export const v = k + 1;")).get("v"));
		assertEquals(42, engine.getBindings().getExport().getMember("v").asJavaObject());
		assertEquals(41, engine.getBindings().get("k"));
		// clear drops both the k binding and the export.
		engine.getBindings().clear();
		assertNull(engine.getBindings().getExport());
		assertEquals("undefined", ((Map<?, ?>) engine.eval("export const t = typeof k;")).get("t"));
		// Super and __cov__ survive clear: function plus object.
		assertEquals("functionobject", ((Map<?, ?>) engine.eval("export const u = typeof Super + typeof __cov__;")).get("u"));
	}

	@Test
	void listenersSeeEvalsAndFailures() {
		List<String> events = new ArrayList<>();
		EngineListener failing = new EngineListener() {
			@Override
			public void onEvalBegin(KingScriptEngine e, String path) {
				throw new IllegalStateException("listener failure is only logged");
			}
		};
		EngineListener recording = new EngineListener() {
			@Override
			public void onEvalBegin(KingScriptEngine e, String path) {
				events.add("begin " + path);
			}

			@Override
			public void onEvalEnd(KingScriptEngine e, String path) {
				events.add("end " + path);
			}

			@Override
			public void onEvalException(KingScriptEngine e, String path, Throwable t) {
				events.add("exception " + t.getMessage());
			}
		};
		// The failing listener is added first, yet the recording one still sees every event.
		engine.addListener(failing);
		engine.addListener(recording);
		try {
			engine.eval("export const x = 1;");
			// The module parses, but new Function throws a SyntaxError while it runs.
			assertThrows(ScriptException.class, () -> engine.eval("export const f = new Function('return (');"));
		} finally {
			engine.removeListener(failing);
			engine.removeListener(recording);
		}
		// Four events: begin and end of the first eval, then begin and exception of the second.
		assertEquals(4, events.size(), events.toString());
		assertTrue(events.get(0).matches("begin eval-\\d+\\.mjs") && events.get(1).matches("end eval-\\d+\\.mjs"), events.toString());
		assertTrue(events.get(3).startsWith("exception SyntaxError"), events.toString());
		// The returned list is read-only; adding and removing go through the engine.
		assertThrows(UnsupportedOperationException.class, () -> engine.getListeners().add(recording));
	}

	@Test
	void closedEngineRefusesCalls() {
		KingScriptEngine other = KingScriptEngine.create();
		List<String> events = new ArrayList<>();
		other.addListener(new EngineListener() {
			@Override
			public void awaitForClose(KingScriptEngine e) {
				events.add("await " + e.isClosed());
			}

			@Override
			public void onClosed(KingScriptEngine e) {
				events.add("closed");
			}
		});
		other.close();
		// The second close fires no more events.
		other.close();
		assertTrue(other.isClosed());
		// awaitForClose runs before the engine counts as closed, then onClosed follows.
		assertEquals(List.of("await false", "closed"), events);
		assertEquals("Engine has closed.", assertThrows(ScriptException.class, () -> other.eval("1")).getMessage());
	}
}
