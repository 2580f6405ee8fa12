/*
 * Checks that the engine records a timed cost for every evaluation and that the monitor aggregates
 * these costs by script path. Three successful path evals of a.ts count three times, the failing
 * eval of b.ts counts as one error, and one content eval is filed under Cost.COMMON_SCRIPTPATH.
 * The totals are built on another thread, so they are polled before any assertion.
 */
package kd.sdk.kingscript.monitor.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.junit.jupiter.api.Test;

/**
 * The engine times its evaluations; path evals land under their script path, failed ones as errors,
 * content evals under the common script path.
 */
class EngineEvalCostTest {

	private static void write(Path root, String path, String text) throws Exception {
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void evalsAreAggregatedUnderTheirScriptPath() throws Exception {
		Path root = Files.createTempDirectory("ks-cost");
		write(root, "@demo/app/package.json", "{\"name\":\"@demo/app\"}");
		write(root, "@demo/app/a.ts", "export const a: number = 1;");
		write(root, "@demo/app/b.ts", "throw new Error('b');");
		// Set before the engine is created, so the store built by LibModule.ofStore finds
		// @demo/app under the temp root; the property stays set for the rest of the JVM.
		System.setProperty("kingscript.store.file.root", root.toString());
		try (KingScriptEngine engine = KingScriptEngine.create(o -> o.addModule(LibModule.ofStore("@demo/app")))) {
			// Cleared after the engine is created and before the evals, so the final check that
			// exactly three paths appear counts only the evals below.
			Stat.clear();
			for (int i = 0; i < 3; i++) {
				engine.evalPath("@demo/app/a.ts");
			}
			assertThrows(ScriptException.class, () -> engine.evalPath("@demo/app/b.ts"));
			engine.eval("export const x: number = 1;");
		}
		Map<String, CostData> total = Map.of();
		// Polls up to 500 times at 10 ms, about 5 s, until three paths show up. If the machine is
		// slower than that, the asserts below fail and print the whole map.
		for (int i = 0; i < 500 && total.size() < 3; i++) {
			Thread.sleep(10);
			total = Stat.getTotalStatAggregated();
		}
		assertEquals(3, total.get("@demo/app/a.ts").getCount(), total.toString());
		assertEquals(1, total.get("@demo/app/b.ts").getErrorCount(), total.toString());
		assertEquals(1, total.get(Cost.COMMON_SCRIPTPATH).getCount(), total.toString());
		assertEquals(3, total.size(), total.toString());
	}
}
