/*
 * Drives Stat and Collector with hand-built Cost objects instead of an engine, then reads what the
 * monitor thread aggregates: the report keyed by account, type and script path, the running
 * totals, the log table and the over-threshold warning. Aggregation is asynchronous, so awaitTotal
 * polls before each assertion, and stderrOf captures what slf4j-simple prints. All tests share the
 * static totals, so each test uses its own paths.
 */
package kd.sdk.kingscript.monitor.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.CostData;

import org.junit.jupiter.api.Test;

/**
 * Eval costs are aggregated per account, type and script path by the monitor thread, reported once,
 * totalled, logged, and a cost at or over the threshold warns.
 */
class StatTest {

	static {
		// before the first cost (no engine in this class: Stat starts with this class's costs): the monitor
		// loop reads the threshold, slf4j-simple its levels
		System.setProperty("kingscript.stat.cost.exceed", "100");
		// Stat and GlobalCache log at info, so Stat.log's table and its GlobalCache section reach
		// stderr.
		System.setProperty("org.slf4j.simpleLogger.log.kd.sdk.kingscript.monitor.stat.Stat", "info");
		System.setProperty("org.slf4j.simpleLogger.log.kd.sdk.kingscript.engine.GlobalCache", "info");
	}

	/** Waits for the monitor thread to total {@code count} costs under {@code path}. */
	private static CostData awaitTotal(String path, long count) throws InterruptedException {
		// 500 tries at 10 ms give the monitor about 5 s. The check is >= count rather than ==
		// because totals only grow.
		for (int i = 0; i < 500; i++) {
			CostData cd = Stat.getTotalStatAggregated().get(path);
			if (cd != null && cd.getCount() >= count) {
				return cd;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("not aggregated: " + path + " " + Stat.getTotalStatAggregated());
	}

	/**
	 * Swaps System.err for an in-memory UTF-8 stream while r runs, and restores it in finally even
	 * if r throws. Autoflush sends every print to the buffer at once. The captured text depends on
	 * the logger writing to whatever System.err is at call time.
	 */
	private static String stderrOf(Runnable r) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			r.run();
		} finally {
			System.setErr(err);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	void evalCostsAreReportedOnceAndTotalledPerScriptPath() throws Exception {
		// Drops earlier totals and pending report data, so the first consumeForReport sees only
		// the costs closed below.
		Stat.clear();
		for (int i = 0; i < 3; i++) {
			new Cost("engine_eval", "x", "a.ts").close();
		}
		// A Cost given an exception context counts as an error for its path, which gives b.ts an
		// errorCount of 1.
		Cost failed = new Cost("engine_eval", "x", "b.ts");
		failed.setExceptionContext("boom");
		failed.close();
		// This cost has a type other than engine_eval, so it must not appear in the report.
		new Cost("transpiler_trans", "x", "c.ts").close();
		// Waits on b.ts, the last eval closed. This relies on costs being aggregated in close
		// order, so the three a.ts costs are in as well.
		awaitTotal("b.ts", 1);

		// Every cost here lands under the ACCOUNT_SHARED account key.
		Map<String, Map<String, Map<String, CostData>>> report = Stat.consumeForReport();
		assertEquals(Set.of("ACCOUNT_SHARED"), report.keySet());
		assertEquals(Set.of("engine_eval"), report.get("ACCOUNT_SHARED").keySet());
		Map<String, CostData> byPath = report.get("ACCOUNT_SHARED").get("engine_eval");
		assertEquals(Set.of("a.ts", "b.ts"), byPath.keySet(), "only evals are aggregated");
		assertEquals(3, byPath.get("a.ts").getCount());
		assertEquals(0, byPath.get("a.ts").getErrorCount());
		assertEquals(1, byPath.get("b.ts").getErrorCount());
		// consumeForReport drains what it returns, so a second call right after gets an empty map;
		// the totals are not drained.
		assertEquals(Map.of(), Stat.consumeForReport());

		// After the drain the totals keep counting, so a.ts reaches 4. The next report holds only
		// this one new cost.
		new Cost("engine_eval", "x", "a.ts").close();
		awaitTotal("a.ts", 4);
		Map<String, CostData> total = Stat.getTotalStatAggregated();
		assertEquals(4, total.get("a.ts").getCount());
		assertEquals(1, total.get("b.ts").getCount());
		assertEquals(1, Stat.consumeForReport().get("ACCOUNT_SHARED").get("engine_eval").get("a.ts").getCount());
	}

	@Test
	void logPrintsTheTotalsWhenEnabled() throws Exception {
		// The log/ prefix keeps these paths apart from the totals that other tests add.
		new Cost("engine_eval", "x", "log/a.ts").close();
		new Cost("engine_eval", "x", "log/b.ts").close();
		awaitTotal("log/b.ts", 1);
		awaitTotal("log/a.ts", 1);

		// Expects one table line per path, with the path, the type and the count 1 separated by
		// spaces, and log/a.ts before log/b.ts. A GlobalCache section follows the table.
		String log = stderrOf(Stat::log);
		assertTrue(log.matches("(?s).*\\nlog/a\\.ts +engine_eval +1 .*\\nlog/b\\.ts +engine_eval +1 .*"), log);
		assertTrue(log.contains("----GlobalCache----"), log);

		// Collector.log prints nothing while disabled. The finally leaves it disabled whichever
		// way the check goes.
		Collector.setEnabled(false);
		assertEquals("", stderrOf(Collector::log));
		Collector.setEnabled(true);
		try {
			assertTrue(stderrOf(Collector::log).contains("log/a.ts"));
		} finally {
			Collector.setEnabled(false);
		}
	}

	@Test
	void costAtOrOverTheThresholdWarnsWhenAsked() throws Exception {
		// the monitor loop has read the lowered threshold once a cost was aggregated
		new Cost("engine_eval", "x", "warn/first.ts").close();
		awaitTotal("warn/first.ts", 1);
		// Neither a fast cost marked with warnOnClose nor a slow cost without the mark may warn. A
		// warning needs both the mark and a duration of at least 100 ms.
		String quiet = stderrOf(() -> {
			Collector.cost("engine_eval", "warn/quick.ts").warnOnClose().close();
			slow(Collector.cost("engine_eval", "warn/unasked.ts"));
		});
		assertFalse(quiet.contains("cost exceeded warning"), quiet);
		// Holds the cost 120 ms against the 100 ms threshold. The message names the type and the
		// path and shows the threshold as (>=100).
		String warned = stderrOf(() -> slow(Collector.cost("engine_eval", "warn/slow.ts").warnOnClose()));
		assertTrue(warned.contains("[engine_eval] warn/slow.ts cost exceeded warning: "), warned);
		assertTrue(warned.contains("(>=100)"), warned);
	}

	/**
	 * Keeps the cost open for 120 ms, just past the threshold, and closes it through
	 * try-with-resources. On interrupt it sets the thread's interrupt flag again instead of
	 * dropping it.
	 */
	private static void slow(Cost cost) {
		try (Cost c = cost) {
			Thread.sleep(120);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
