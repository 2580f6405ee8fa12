/*
 * Builds a two-file app in a temp directory, evaluates it, then clears the global caches in two
 * steps while editing one file, checking after each step which caches are empty and what the
 * script yields. The result only changes once clearAllCache drops the cached file contents as well
 * as the compiled modules.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;

import org.junit.jupiter.api.Test;

/**
 * The global caches keep a script edited on disk stale until they are cleared.
 */
class GlobalCacheTest {

	@Test
	void unpublishedEditIsSeenOnlyAfterClearAllCache() throws Exception {
		Path root = Files.createTempDirectory("ks-cache");
		Path app = Files.createDirectories(root.resolve("@demo/app/x"));
		// The path climbs out of x, so package.json lands in @demo/app.
		Files.writeString(app.resolve("../package.json"), "{\"name\":\"@demo/app\"}");
		Files.writeString(app.resolve("a.ts"), "import {b} from './b'; export const r = b + 1;");
		Files.writeString(app.resolve("b.ts"), "export const b = 41;");
		ScriptInitializer init = o -> {
			o.setScriptStore(new ScriptStore.FileScriptStore(root));
			o.addModule(LibModule.ofStore("@demo/app"));
		};
		KingScriptEngine engine = KingScriptEngine.create(init);
		GlobalCache cache = GlobalCache.get();
		try {
			assertEquals(42, ((Map<?, ?>) engine.evalPath("@demo/app/x/a.ts")).get("r"));
			assertFalse(cache.getLibFileSystemCache().isEmpty());
			assertFalse(cache.getTranspilerCache().isEmpty());
			assertFalse(cache.getESModuleMap().isEmpty());

			// Dropping only compiled modules keeps the file and transpiler caches, so the re-eval
			// still sees b = 41.
			cache.clearEsModuleCache();
			assertTrue(cache.getESModuleMap().isEmpty());
			assertFalse(cache.getLibFileSystemCache().isEmpty());
			assertEquals(42, ((Map<?, ?>) engine.evalPath("@demo/app/x/a.ts")).get("r"));

			Files.writeString(app.resolve("b.ts"), "export const b = 42;");
			// Still 42: the file-system cache still holds the old b.
			assertEquals(42, ((Map<?, ?>) engine.evalPath("@demo/app/x/a.ts")).get("r"));

			cache.clearAllCache();
			assertTrue(cache.getLibFileSystemCache().isEmpty());
			assertTrue(cache.getTranspilerCache().isEmpty());
			assertTrue(cache.getESModuleMap().isEmpty());
			// With every cache empty the edit is read: 42 + 1 = 43.
			assertEquals(43, ((Map<?, ?>) engine.evalPath("@demo/app/x/a.ts")).get("r"));
			// The next engine is built on a fresh shared polyglot Engine and transpiler.
			KingScriptEngine next = KingScriptEngine.create(init);
			try {
				assertEquals(43, ((Map<?, ?>) next.evalPath("@demo/app/x/a.ts")).get("r"));
			} finally {
				next.close();
			}
		} finally {
			engine.close();
		}
	}
}
