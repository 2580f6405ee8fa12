/*
 * Checks a pool that is fetched by name but never initialized. It reports its configured max size
 * up front, starts itself on the first acquire, and follows later changes to
 * kingscript.pool.maxSize after ConfigurationUtil.refresh, ignoring values below 1. The pool is
 * destroyed in finally, since pools are kept by name.
 */
package kd.sdk.kingscript.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;

import org.junit.jupiter.api.Test;

/**
 * A pool never initialized starts through the host's ProjectInitializer on the first acquire, sized by
 * {@code kingscript.pool.maxSize}; later changes reach the pool.
 */
class KingScriptEnginePoolStartTest {

	@Test
	void firstAcquireStartsThePoolWithItsConfiguredMaxSize() {
		// Set before the pool is fetched, so getMaxSize already reads 1 before anything starts.
		System.setProperty("kingscript.pool.maxSize", "1");
		KingScriptEnginePool pool = KingScriptEnginePool.get("U");
		assertFalse(pool.isInitialized());
		assertEquals(1, pool.getMaxSize());
		try {
			KingScriptEngine e = pool.acquire();
			assertTrue(pool.isInitialized());
			// An engine from this implicit start is not debuggable.
			assertFalse(e.isDebuggable());
			// the default init size (4) is clamped to the max size
			assertEquals(1, pool.getInitSize());
			assertEquals(1, pool.getTotalSize());
			e.close();

			System.setProperty("kingscript.pool.maxSize", "5");
			// refresh makes the pool pick up the changed property. 5 is taken; the later 0 is
			// rejected and 5 stays.
			ConfigurationUtil.refresh();
			assertEquals(5, pool.getMaxSize());
			System.setProperty("kingscript.pool.maxSize", "0");
			ConfigurationUtil.refresh();
			assertEquals(5, pool.getMaxSize(), "a value below 1 keeps the max size");
		} finally {
			pool.destroy();
		}
	}
}
