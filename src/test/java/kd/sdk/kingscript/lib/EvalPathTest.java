/*
 * Builds a FILE store with three packages in a temporary folder. It checks that evalPath and load
 * resolve relative, package and folder-index imports; re-run or reuse modules according to their
 * versions; keep per-engine module records in GlobalCache; refuse missing paths and paths that
 * climb out of the store; and return the source together with a version tag. All tests share one
 * engine. init is kept so that a second engine can be built with the same store and modules. The
 * store root is a child folder, so a file can be written beside it, outside the store.
 */
package kd.sdk.kingscript.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scripts of a FILE store evaluated and loaded by path, their imports resolved through LibFileSystem.
 */
class EvalPathTest {

	private static Path root;

	private static ScriptInitializer init;

	private static KingScriptEngine engine;

	/**
	 * Prefix that adds one to a global counter each time a module body runs, so the tests can tell
	 * a re-run from a reused module.
	 */
	private static final String C_RUNS = "const g = globalThis as any; g.cRuns = (g.cRuns || 0) + 1; ";

	@BeforeAll
	static void create() throws IOException {
		// The parent folder receives outside.ts later, reachable only by climbing out of the
		// store.
		root = Files.createTempDirectory("ks-evalpath").resolve("store");
		write("@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write("@demo/lib/package.json", "{\"name\":\"@demo/lib\"}");
		write("@demo/lib/index.ts", "export const k = 1;");
		// list is exported so that z.ts can check that an imported array is still an Array
		// instance.
		write("@demo/lib/x.ts", "import {k} from './index'; export const x = k * 10; export const list = [];");
		write("@demo/app/main.ts", "import {b} from './util/b'; import {x} from '@demo/lib/x'; import {c} from './util/c';"
				+ " export const r = b + x + c;");
		write("@demo/app/util/b.ts", "export const b = 100;");
		// ../x/b resolves to x/b.ts (41), so c is 41 * 1000 = 41000.
		write("@demo/app/util/c.ts", "import {b} from '../x/b'; export const c = b * 1000;");
		write("@demo/app/x/a.ts", "import {b} from './b'; export const r = b + 1;");
		write("@demo/app/x/b.ts", "export const b = 41;");
		write("@demo/app/y/a.ts", "import {k} from '@demo/lib'; import {b} from './b'; export const r = b + k;");
		write("@demo/app/y/b.ts", "export const b = 1;");
		// ./c.ts is imported with its extension, and runs reports how often c.ts has executed.
		write("@demo/app/u/a.ts", "import {b} from './b'; import {c} from './c.ts';"
				+ " export const r = b + c; export const runs = (globalThis as any).cRuns;");
		write("@demo/app/u/b.ts", "export const b = 1;");
		write("@demo/app/u/c.ts", C_RUNS + "export const c = 10;");
		write("@demo/app/z.ts", "import {x, list} from '@demo/lib/x.ts'; export const r = x + ':' + (list instanceof Array);");
		write("@demo/app/count.ts", "const g = globalThis as any; g.runs = (g.runs || 0) + 1; export const n = g.runs;");
		// Not a script; load must return these bytes exactly as stored.
		write("@demo/app/s.ENC", "%%not-a-script%%");
		// ./missing does not exist, so evaluating this file fails on the import.
		write("@demo/app/bad.ts", "import {z} from './missing'; export const r = z;");
		write("@demo/kit/package.json", "{\"name\":\"@demo/kit\"}");
		write("@demo/kit/index.ts", "import {h} from './inner/h'; export const kit = h + 1;");
		write("@demo/kit/inner/h.ts", "export const h = 41;");
		write("@demo/app/k/a.ts", "import {kit} from '@demo/kit'; export const r = kit;");
		write("@demo/app/d/a.ts", "import {s} from './sub'; export const r = s;");
		write("@demo/app/d/sub/index.ts", "import {y} from './y'; export const s = y;");
		write("@demo/app/d/sub/y.ts", "export const y = 'y';");
		Files.writeString(root.getParent().resolve("outside.ts"), "export const secret = 1;");
		// A lambda rather than inline options, so it can be passed to KingScriptEngine.create more
		// than once.
		init = o -> {
			o.setScriptStore(new ScriptStore.FileScriptStore(root));
			o.addModule(LibModule.ofStore("@demo/app"));
			o.addModule(LibModule.ofStore("@demo/lib"));
			o.addModule(LibModule.ofStore("@demo/kit"));
		};
		engine = KingScriptEngine.create(init);
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	private static void write(String path, String text) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static Object eval(KingScriptEngine e, String path, String export) {
		// evalPath returns the module's exports as a map keyed by export name.
		return ((Map<?, ?>) e.evalPath(path)).get(export);
	}

	@Test
	void evalPathResolvesRelativeAndLibraryImports() {
		// b is 100 from util/b, x is k * 10 = 10 from the lib, and c is 41000, giving 41110.
		assertEquals(100 + 10 + 41000, eval(engine, "@demo/app/main.ts", "r"));
		// Each folder gets its own ./b, whatever was loaded before; '@demo/lib' then './b' works.
		assertEquals(42, eval(engine, "@demo/app/x/a.ts", "r"));
		// y/b gives 1 and the lib index gives k = 1, so the result is 2 even though x/b (41) was
		// loaded just before.
		assertEquals(2, eval(engine, "@demo/app/y/a.ts", "r"));
		// A leading slash names the same file and gives the same result.
		assertEquals(42, eval(engine, "/@demo/app/x/a.ts", "r"));
		// a channel served again from the cache keeps the script's import declarations
		assertEquals("./b", engine.unwrap(KingScriptEngineImpl.class).evalPath("@demo/app/x/a.ts", false).getKey()
				.getImportDeclarations().get(0).getSource());
		// an index file imported by its package or folder name resolves against its own folder
		assertEquals(42, eval(engine, "@demo/app/k/a.ts", "r"));
		// ./sub resolves to d/sub/index.ts, whose ./y is then looked up in d/sub, not d.
		assertEquals("y", eval(engine, "@demo/app/d/a.ts", "r"));
	}

	@Test
	void evalPathAndUserLibraryReRun() {
		// globalThis is shared within the engine and other tests may have run count.ts already, so
		// only the increments from this first value are checked.
		int first = (Integer) eval(engine, "@demo/app/count.ts", "n");
		assertEquals(first + 1, eval(engine, "@demo/app/count.ts", "n"));
		// A user library is not const-version: each evalLib runs it afresh too.
		assertEquals(first + 2, ((Map<?, ?>) engine.evalLib("@demo/app/count.ts")).get("n"));
		assertEquals(first + 3, ((Map<?, ?>) engine.evalLib("@demo/app/count.ts")).get("n"));
	}

	@Test
	void publishedVersionIsSeenByNextEvalPath() throws IOException {
		var modules = engine.unwrap(KingScriptEngineImpl.class).getLibFileSystem().getLibModules().values();
		// First run: b = 1 and c = 10 give 11, and c.ts has run once.
		assertEquals(Map.of("r", 11, "runs", 1), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/u/a.ts")));
		// './c.ts' is reused, not re-run, while its version stands.
		assertEquals(Map.of("r", 11, "runs", 1), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/u/a.ts")));
		write("@demo/app/u/b.ts", "export const b = 2;");
		// Dropping the version of b.ts makes the next evalPath read the new b = 2, so r becomes 2
		// + 10 = 12.
		ScriptVersionManager.clearVersion("@demo/app/u/b.ts", modules);
		assertEquals(12, eval(engine, "@demo/app/u/a.ts", "r"));
		write("@demo/app/u/c.ts", C_RUNS + "export const c = 20;");
		// A new version for c.ts makes it run again: r = 2 + 20 = 22 and runs = 2. The repeated
		// call after that keeps runs at 2.
		ScriptVersionManager.setVersion("@demo/app/u/c.ts", "published-2", modules);
		assertEquals(Map.of("r", 22, "runs", 2), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/u/a.ts")));
		assertEquals(Map.of("r", 22, "runs", 2), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/u/a.ts")));
	}

	@Test
	void secondEngineImportsTheSameLibrary() {
		assertEquals(2, eval(engine, "@demo/app/y/a.ts", "r"));
		assertEquals("10:true", eval(engine, "@demo/app/z.ts", "r"));
		// Record count before the second engine adds its own.
		int records = GlobalCache.get().getESModuleMap().size();
		KingScriptEngine other = KingScriptEngine.create(init);
		try {
			assertEquals(2, eval(other, "@demo/app/y/a.ts", "r"));
			// Its own module record, built in its own realm.
			assertEquals("10:true", eval(other, "@demo/app/z.ts", "r"));
			assertTrue(GlobalCache.get().getESModuleMap().size() > records);
		} finally {
			other.close();
		}
		// Closing the second engine leaves the first engine's library records usable.
		assertEquals("10:true", eval(engine, "@demo/app/z.ts", "r"));
		// the next engine drops the records the closed one left in the JVM-wide cache
		KingScriptEngine.create(init).close();
		assertEquals(records, GlobalCache.get().getESModuleMap().size());
	}

	@Test
	void missingOrEscapingPathsAreRefused() {
		assertMissing(() -> engine.evalPath("@demo/app/nope.ts"));
		assertMissing(() -> engine.evalPath("@demo/app/bad.ts"));
		// outside.ts exists, but the path leaves the store root, so it gets the same refusal as a
		// missing file.
		assertMissing(() -> engine.load("@demo/app/../../../outside.ts"));
	}

	private static void assertMissing(org.junit.jupiter.api.function.Executable call) {
		ScriptException e = assertThrows(ScriptException.class, call);
		assertTrue(e.getMessage().contains("Lib file does not exists"), e.getMessage());
	}

	@Test
	void loadReturnsSourceAndVersion() {
		String text = "export const b = 41;";
		assertEquals(text, engine.load("@demo/app/x/b.ts"));
		JSONObject json = engine.loadWithVersion("@demo/app/x/b.ts");
		assertEquals(text, json.get("data"));
		// The version is a fixed prefix followed by the source text's String.hashCode, so
		// identical text gives an identical version.
		assertEquals("V20_" + text.hashCode(), json.get("version"));
		// An encrypted script is handed out as stored, neither transpiled nor decoded.
		assertEquals("%%not-a-script%%", engine.load("@demo/app/s.ENC"));
	}
}
