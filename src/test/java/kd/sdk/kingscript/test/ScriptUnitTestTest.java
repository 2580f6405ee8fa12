/*
 * Runs a TypeScript unit-test plug-in through KingScriptEngine.evalTest against a temporary file
 * store, then checks the per-method failures and the line coverage the run reports. create builds
 * the store once for all tests and sets kingscript.store.file.root before the engine is made, so
 * the two store-backed modules are looked up in that folder. Every test shares the one engine and
 * its bindings. The LCOV text is the common expectation, and the second test shows that repeated
 * runs each start from an empty collector.
 */
package kd.sdk.kingscript.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;

import org.graalvm.polyglot.PolyglotException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A script test plug-in run by evalTest, with ScriptAssert failures per method and the coverage of the
 * scripts under the prefix.
 */
class ScriptUnitTestTest {

	/**
	 * Module id of the covered script, with its .ts extension, as it appears in the coverage keys
	 * and the SF line.
	 */
	private static final String CALC = "@demo/app/lib/calc.ts";

	/**
	 * The plug-in registers two methods, and the log list that each test binds records the order
	 * of hooks. add(1, 2 * k) with k = 1 gives 3. add(-1, 2) takes the negative branch and returns
	 * base, which is 0, so testBad's assertTrue fails with 'negative'.
	 */
	private static final String TEST = "import {add} from '@demo/app/lib/calc';\n"
			+ "import {k} from '@demo/lib';\n"
			+ "export const testPlugin = new (class extends Super($.type('kd.sdk.kingscript.test.plugin.AbstractKSUnitTestPlugIn')) {\n"
			+ "  registerTestMethods() { this.getTestMethods().add('testAdd'); this.getTestMethods().add('testBad'); }\n"
			+ "  beforeClass() { log.add('before'); }\n"
			+ "  afterClass() { log.add('after'); }\n"
			+ "  testAdd() { log.add('testAdd'); ScriptAssert.assertEquals(3, add(1, 2 * k), 'add'); }\n"
			+ "  testBad() { log.add('testBad'); ScriptAssert.assertTrue(add(-1, 2) === 1, 'negative'); }\n"
			+ "})();\n";

	// line 1 runs once per module evaluation, 3 on every call, 4 for a negative a, 6 otherwise
	private static final String LCOV = "SF:" + CALC + "\nFNF:0\nFNH:0\nDA:1,1\nDA:3,2\nDA:4,1\nDA:6,1\nLF:4\nLH:4\nend_of_record\n";

	/**
	 * Created once in create and closed in close; all tests share it.
	 */
	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws Exception {
		Path root = Files.createTempDirectory("ks-unit");
		write(root, "@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write(root, "@demo/lib/package.json", "{\"name\":\"@demo/lib\"}");
		write(root, "@demo/lib/index.ts", "export const k = 1;");
		write(root, "@demo/app/lib/calc.ts", "export const base = 0;\nexport function add(a: number, b: number): number {\n"
				+ "  if (a < 0) {\n    return base;\n  }\n  return a + b;\n}\n");
		// The property is set before the engine exists, so the store modules added in the options
		// resolve against the temporary folder.
		System.setProperty("kingscript.store.file.root", root.toString());
		engine = KingScriptEngine.create(o -> {
			o.addModule(LibModule.ofStore("@demo/app"));
			o.addModule(LibModule.ofStore("@demo/lib"));
		});
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	private static void write(Path root, String path, String text) throws Exception {
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	@Test
	void runsTestMethodsAndCollectsCoverage() {
		List<String> log = new ArrayList<>();
		engine.getBindings().put("log", log);
		KSUnitTestResult result = engine.evalTest(TEST, "@demo/app/");

		// beforeClass and afterClass appear around each test method rather than once per run, so
		// each pair shows up twice.
		assertEquals(List.of("before", "testAdd", "after", "before", "testBad", "after"), log);
		// Only failed methods get an entry; testAdd passed and is absent.
		assertEquals(Set.of("testBad"), result.getErrors().keySet());
		// The script's assertion reaches Java wrapped in a PolyglotException, and asHostException
		// yields the AssertionError raised by ScriptAssert.assertTrue.
		Throwable failure = ((PolyglotException) result.getErrors().get("testBad")).asHostException();
		assertInstanceOf(AssertionError.class, failure);
		assertEquals("negative", failure.getMessage());
		// only the scripts under the prefix are covered: not the test source, not @demo/lib
		assertEquals(Set.of(CALC), result.getCollector().getCoverageData().keySet());
		assertEquals(LCOV, LcovGenerator.generateLcovContent(result.getCollector()));
	}

	@Test
	void everyRunCollectsItsOwnCoverage() {
		engine.getBindings().put("log", new ArrayList<>());
		assertEquals(LCOV, LcovGenerator.generateLcovContent(engine.evalTest(TEST, "@demo/app/").getCollector()));
		// A plain eval of the same module between runs must not add hits to the next evalTest's
		// collector. The following run expects the same counts, and the last run shows that
		// importing with or without .ts gives the same SF path.
		assertEquals(2, ((Map<?, ?>) engine.eval("import {add} from '@demo/app/lib/calc.ts'; export const z = add(1, 1);")).get("z"));
		assertEquals(LCOV, LcovGenerator.generateLcovContent(engine.evalTest(TEST, "@demo/app/").getCollector()));
		assertEquals(LCOV, LcovGenerator.generateLcovContent(engine.evalTest(TEST.replace("calc'", "calc.ts'"), "@demo/app/").getCollector()));
	}

	@Test
	void testSourceMustExportAPlugIn() {
		assertEquals("must export { testPlugin }.",
				assertThrows(RuntimeException.class, () -> engine.evalTest("export const x = 1;", "@demo/app/")).getMessage());
		assertEquals("must extends AbstractKSUnitTestPlugIn.",
				assertThrows(RuntimeException.class, () -> engine.evalTest("export const testPlugin = {};", "@demo/app/")).getMessage());
	}

	@Test
	void lcovOfACollector() {
		CoverageCollector c = new CoverageCollector();
		c.init("a.ts", 10);
		c.rd("a.ts", "1:0");
		c.rd("a.ts", "3:0");
		assertEquals("SF:a.ts\nFNF:0\nFNH:0\nDA:1,1\nDA:3,1\nLF:10\nLH:2\nend_of_record\n", LcovGenerator.generateLcovContent(c));
	}
}
