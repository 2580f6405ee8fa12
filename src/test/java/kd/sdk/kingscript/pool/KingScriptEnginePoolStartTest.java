package kd.sdk.kingscript.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;

import org.junit.jupiter.api.Test;

/**
 * J8: pools never initialized (run and debug) start through the host's ProjectInitializer on the first acquire,
 * sized by {@code kingscript.pool.maxSize} / {@code kingscript.debug.pool.activeSize}; later changes reach the pool.
 */
class KingScriptEnginePoolStartTest {

	@Test
	void firstAcquireStartsEveryPoolWithItsConfiguredMaxSize() {
		System.setProperty("kingscript.pool.maxSize", "1");
		System.setProperty("kingscript.debug.pool.activeSize", "1");
		KingScriptEnginePool pool = KingScriptEnginePool.get("U");
		KingScriptEnginePool debugPool = KingScriptEnginePool.getDebug("U");
		assertNotSame(pool, debugPool);
		assertEquals("U(debug)", debugPool.getName());
		assertFalse(pool.isInitialized());
		assertEquals(1, pool.getMaxSize());
		try {
			KingScriptEngine e = pool.acquire();
			assertTrue(pool.isInitialized());
			assertTrue(debugPool.isInitialized());
			assertEquals(1, debugPool.getTotalSize());
			assertFalse(e.isDebuggable());
			try (KingScriptEngine d = debugPool.acquire()) {
				assertTrue(d.isDebuggable());
			}
			// the default init size (4) is clamped to the max size
			assertEquals(1, pool.getInitSize());
			assertEquals(1, pool.getTotalSize());
			assertFalse(e.isClosed());
			e.getBindings().put("k", 1);
			assertEquals(1, e.getBindings().get("k"));
			e.close();

			System.setProperty("kingscript.pool.maxSize", "5");
			ConfigurationUtil.refresh();
			assertEquals(5, pool.getMaxSize());
			System.setProperty("kingscript.pool.maxSize", "0");
			ConfigurationUtil.refresh();
			assertEquals(5, pool.getMaxSize(), "a value below 1 keeps the max size");
		} finally {
			pool.destroy();
			debugPool.destroy();
		}
	}
}
