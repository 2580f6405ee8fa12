/*
 * Runs one engine over a temp store with a controller that refuses one module, one type and one
 * host class lookup, and limits statements in one folder, then checks each entry point against it.
 * Refusals found while transpiling carry the module or type and the line, plus the script path for
 * path evals. A refused lookup surfaces at run time as a ScriptException. Method order is set by
 * annotation only to push the statement-limit test to the end.
 */
package kd.sdk.kingscript.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A SecurityController handed in through the ScriptInitializer refuses imports and types at
 * transpile time, class lookups at run time, and limits statements.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityControllerTest {

	/**
	 * Refuses the module @demo/secret, the type java.io.File and the lookup of java.util.TreeMap;
	 * limits statements under @demo/app/limited/.
	 */
	static class Controller implements SecurityController {
		@Override
		public long getLimitMaxStatements() {
			// 1000 statements is far below the 100000-iteration loop, so any module this applies
			// to is stopped.
			return 1000;
		}

		@Override
		public boolean isLimitMaxStatements(String modulePath) {
			// Prefix match on the module path. The same loop evaluated as content passes, as the
			// last test shows.
			return modulePath.startsWith("@demo/app/limited/");
		}

		@Override
		public boolean allowHostClassLookup(String fullClassName) {
			return !"java.util.TreeMap".equals(fullClassName);
		}

		@Override
		public boolean allowCreateHostObject(Class<?> cls) {
			return cls != java.io.File.class;
		}

		@Override
		public boolean allowImportInternal(String scriptPath, String module, ScriptInfo info) {
			return !module.startsWith("@demo/secret");
		}

		@Override
		public boolean allowUseConstructorType(String scriptPath, String type, ScriptInfo info) {
			// Compares the type name written inside $.type(...), so the refusal comes before the
			// script runs.
			return !"java.io.File".equals(type);
		}
	}

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws Exception {
		Path root = Files.createTempDirectory("ks-security");
		write(root, "@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write(root, "@demo/app/sec.ts", "export const a = 1;\nimport {s} from '@demo/secret';\nexport const b = s;");
		write(root, "@demo/app/limited/count.ts", "let n = 0;\nfor (let i = 0; i < 100000; i++) { n++; }\nexport const c = n;");
		// Set before the engine is created, so the store module finds @demo/app under the temp
		// root.
		System.setProperty("kingscript.store.file.root", root.toString());
		engine = KingScriptEngine.create(o -> {
			o.addModule(LibModule.ofStore("@demo/app"));
			o.setSecurityController(new Controller());
		});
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

	private static Map<?, ?> map(Object exports) {
		return Map.copyOf((Map<?, ?>) exports);
	}

	private static String refused(Runnable r) {
		// Returns the message of the ScriptSecurityException that r must throw.
		return assertThrows(ScriptSecurityException.class, r::run).getMessage();
	}

	@Test
	void importsAndTypesAreRefusedAtTranspileTime() {
		assertEquals("Not allow import internal module '@demo/secret' @line 2",
				refused(() -> engine.eval("export const a = 1;\nimport {s} from '@demo/secret';\nexport const F = $.type('java.io.File');")));
		// A type name in a backquoted template string is checked just like a quoted one.
		assertEquals("Not allow use $.type('java.io.File') @line 2",
				refused(() -> engine.eval("export const a = 1;\nexport const F = $.type(`java.io.File`);")));
		// Path evals add "in" and the script path to the message.
		assertEquals("Not allow import internal module '@demo/secret' in @demo/app/sec.ts @line 2",
				refused(() -> engine.evalPath("@demo/app/sec.ts")));
		// the transpile-only and JavaScript entries check as well
		refused(() -> engine.ts2js("export * from '@demo/secret/x';"));
		refused(() -> engine.evalJavaScript("export const F = $.type('java.io.File');"));
		// An allowed type passes the checks and runs.
		assertEquals(Map.of("n", "java.lang.String"), map(engine.eval("export const n = $.type('java.lang.String').class.getName();")));
	}

	@Test
	void hostClassLookupIsRefusedUnlessIgnored() {
		// The class name is only built at run time, so the transpile-time type check cannot see it
		// and the lookup check has to refuse it.
		String src = "const name = 'java.util.' + 'TreeMap';\nexport const size = new ($.type(name))().size();";
		assertThrows(ScriptException.class, () -> engine.eval(src));
		// the engine's own globals were looked up at start
		assertEquals(Map.of("t", 0), map(engine.eval("export const t = new Date(0).getTime();")));
		// (GraalJS then caches the class for this context: later lookups are not asked again)
		try (IgnoreSecurityCheck ignored = IgnoreSecurityCheck.setup()) {
			// IgnoreSecurityCheck.setup turns the checks off until try-with-resources closes it.
			assertEquals(Map.of("size", 0), map(engine.eval(src)));
		}
	}

	@Test
	void createHostObjectCheckerAsksTheCurrentEnginesController() {
		// No engine is entered here, so File passes without any controller being asked.
		CreateHostObjectChecker.checkAllowCreateHostObject(java.io.File.class);
		// enter makes this engine current for the thread, so its controller is asked. leave in
		// finally undoes that even if an assert fails.
		engine.enter();
		try {
			CreateHostObjectChecker.checkAllowCreateHostObject(String.class);
			assertThrows(ScriptSecurityException.class, () -> CreateHostObjectChecker.checkAllowCreateHostObject(java.io.File.class));
		} finally {
			engine.leave();
		}
	}

	/** Last: GraalJS cancels a context that exceeds the limit, for good. */
	@Test
	@Order(Integer.MAX_VALUE)
	void statementLimitStopsSelectedModules() {
		String loop = "let n = 0;\nfor (let i = 0; i < 100000; i++) { n++; }\nexport const c = n;";
		// A content eval is not limited, so all 100000 iterations complete.
		assertEquals(Map.of("c", 100000), map(engine.eval(loop)));
		ScriptException e = assertThrows(ScriptException.class, () -> engine.evalPath("@demo/app/limited/count.ts"));
		// The path matches @demo/app/limited/, so the same loop is stopped at the limit of 1000
		// statements.
		assertTrue(e.getMessage().contains("Statement count limit of 1000 exceeded"), e.getMessage());
	}
}
