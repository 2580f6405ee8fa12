/*
 * Runs against one shared pool T, started with 2 engines and a limit of 3. Every test returns all
 * the engines it takes, so the free and total counts stay consistent between tests. Acquired
 * engines are KingScriptEngineProxy wrappers, and impl unwraps them to the KingScriptEngineImpl so
 * a test can tell whether the same engine came back. The separate pools R, F and D cover
 * auto-recreation, a failing initializer and destroy, and each is destroyed at the end.
 */
package kd.sdk.kingscript.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A pool of 2..3 engines lends engines, takes them back cleared, makes a 4th borrower wait for a release,
 * trims idle engines and is destroyed.
 */
class KingScriptEnginePoolTest {

	/**
	 * Created once for all tests. Test order is not fixed, so a test reads the current free size
	 * instead of assuming 2.
	 */
	private static KingScriptEnginePool pool;

	@BeforeAll
	static void initialize() {
		pool = KingScriptEnginePool.get("T");
		// Init size 2, max size 3, no initializer. Two engines exist at once, as the counts below
		// show.
		pool.initialize(2, 3, null);
		assertEquals(2, pool.getFreeSize());
		assertEquals(2, pool.getTotalSize());
	}

	@AfterAll
	static void destroy() {
		pool.destroy();
	}

	private static KingScriptEngineImpl impl(KingScriptEngine e) {
		return e.unwrap(KingScriptEngineImpl.class);
	}

	@Test
	void lendsEnginesThatComeBackCleared() {
		int free = pool.getFreeSize();
		// One acquire moves one engine from free to active.
		KingScriptEngine e = pool.acquire();
		KingScriptEngineImpl first = impl(e);
		assertEquals(1, pool.getActiveSize());
		assertEquals(free - 1, pool.getFreeSize());
		// Builds v from a binding k=41, a non-writable global K=1 and a plain global g=2, so v =
		// 41 + 1 + 2 = 44.
		e.getBindings().put("k", 41);
		assertEquals(44, ((Map<?, ?>) e.eval("Object.defineProperty(globalThis, 'K', {value: 1, enumerable: true});"
				+ " globalThis.g = 2; export const v: number = k + K + g;")).get("v"));
		// Closing a pooled engine closes the lent proxy and gives the engine back to the pool,
		// moving it from active to free.
		e.close();
		assertTrue(e.isClosed());
		assertEquals(0, pool.getActiveSize());
		assertEquals(free, pool.getFreeSize());

		// the thread gets the engine it released last, reset and again transpiling through the pool
		KingScriptEngine again = pool.acquire();
		try {
			assertSame(first, impl(again));
			assertNull(again.getBindings().get("k"));
			assertNull(again.getBindings().getExport());
			// script globals, constant ones included, are gone; engine globals stay
			assertEquals("undefined undefined undefined object function", ((Map<?, ?>) again.eval(
					"export const t: string = [typeof k, typeof K, typeof g, typeof $, typeof Super].join(' ');")).get("t"));
		} finally {
			again.close();
		}
		// A second initialize on a started pool is refused with this message.
		assertEquals("Engine pool has initialized.",
				assertThrows(ScriptException.class, () -> pool.initialize(1, 1, null)).getMessage());
	}

	@Test
	void fourthAcquireGetsTheEngineAnotherThreadReleases() throws Exception {
		// Takes all three slots, the two initial engines plus one created on demand, so a fourth
		// acquire has to wait.
		List<KingScriptEngine> held = List.of(pool.acquire(), pool.acquire(), pool.acquire());
		assertEquals(3, pool.getActiveSize());
		CompletableFuture<KingScriptEngine> waiter = CompletableFuture.supplyAsync(pool::acquire);
		// Gives the async acquire 300 ms to reach its wait; it must still be pending.
		Thread.sleep(300);
		assertFalse(waiter.isDone());
		KingScriptEngineImpl released = impl(held.get(1));
		held.get(1).close();
		// The engine released on this thread goes straight to the waiting thread. The 10 s bound
		// fails the test instead of hanging it.
		KingScriptEngine got = waiter.get(10, TimeUnit.SECONDS);
		assertSame(released, impl(got));
		got.close();
		held.get(0).close();
		held.get(2).close();
		// All three engines are now free: the pool has grown to its max.
		assertEquals(3, pool.getFreeSize());
	}

	@Test
	void cleanerClosesIdleEnginesAboveTheInitSize() throws Exception {
		List<KingScriptEngine> held = List.of(pool.acquire(), pool.acquire(), pool.acquire());
		List<KingScriptEngineImpl> impls = held.stream().map(KingScriptEnginePoolTest::impl).toList();
		held.forEach(KingScriptEngine::close);
		// A clean right after release closes nothing, because the engines have not been idle.
		pool.clean();
		assertEquals(3, pool.getFreeSize(), "engines just released are not idle");
		long idle = KingScriptEnginePoolCleaner.idleMs;
		// idleMs is a static field on the cleaner. At 0 every free engine counts as idle; the
		// finally restores the old value for other tests.
		KingScriptEnginePoolCleaner.idleMs = 0;
		try {
			pool.clean();
		} finally {
			KingScriptEnginePoolCleaner.idleMs = idle;
		}
		// Only engines above the init size of 2 are closed, so 3 free engines become 2 and exactly
		// one impl is closed.
		assertEquals(2, pool.getFreeSize());
		assertEquals(1, impls.stream().filter(KingScriptEngineImpl::isClosed).count());
		// the closed engine's slot is free again: a third engine is created, not waited for
		List<KingScriptEngine> again = CompletableFuture.supplyAsync(() -> List.of(pool.acquire(), pool.acquire(), pool.acquire()))
				.get(10, TimeUnit.SECONDS);
		// All three slots are taken again. This shows a replacement engine was created on the
		// other thread within the 10 s bound.
		assertEquals(3, pool.getActiveSize());
		again.forEach(KingScriptEngine::close);
	}

	@Test
	void autoRecreateReplacesIdleAndForceClosedEngines() throws Exception {
		KingScriptEnginePool r = KingScriptEnginePool.get("R");
		// Pool R holds 1 to 1 engines, with no initializer, auto-recreate on, and 50 as the last
		// argument. After the 100 ms sleep, the next acquire closes the idle engine and hands out
		// a different one.
		r.initialize(1, 1, null, true, 50);
		try {
			KingScriptEngine e = r.acquire();
			KingScriptEngineImpl idle = impl(e);
			e.close();
			Thread.sleep(100);
			KingScriptEngine fresh = r.acquire();
			assertTrue(idle.isClosed());
			assertNotSame(idle, impl(fresh));
			KingScriptEngineImpl forced = impl(fresh);
			((KingScriptEngineProxy) fresh).forceClose();
			// forceClose shuts the engine itself, not just the lease, and the pool drops it, so
			// the total falls to 0.
			assertTrue(forced.isClosed());
			assertEquals(0, r.getTotalSize());
		} finally {
			r.destroy();
		}
	}

	@Test
	void failedInitializeLeavesThePoolUninitialized() {
		KingScriptEnginePool f = KingScriptEnginePool.get("F");
		// The initializer's exception reaches the caller unchanged. The pool stays uninitialized,
		// so a later initialize with a null initializer still works.
		assertEquals("init", assertThrows(IllegalStateException.class, () -> f.initialize(1, 1, o -> {
			throw new IllegalStateException("init");
		})).getMessage());
		assertFalse(f.isInitialized());
		f.initialize(1, 1, null);
		f.destroy();
	}

	@Test
	void destroyClosesEveryEngineAndForgetsThePool() {
		KingScriptEnginePool d = KingScriptEnginePool.get("D");
		d.initialize(1, 1, null);
		KingScriptEngine held = d.acquire();
		KingScriptEngineImpl heldImpl = impl(held);
		// destroy also closes an engine that is still lent out. It removes the pool from the
		// registry, so get("D") then returns a new instance.
		d.destroy();
		assertTrue(heldImpl.isClosed());
		assertEquals(0, d.getTotalSize());
		assertFalse(d.isInitialized());
		// Closing the lease after its pool was destroyed must not throw.
		held.close();
		KingScriptEnginePool fresh = KingScriptEnginePool.get("D");
		assertNotSame(d, fresh);
		assertFalse(fresh.isInitialized());
		assertTrue(KingScriptEnginePool.getNameSet(false).contains("D"));
		// leave no uninitialized pool behind
		fresh.initialize(0, 1, null);
		fresh.destroy();
		// Only destroy removes a name. A pool that was fetched but not initialized stays in
		// getNameSet, as the check above shows.
		assertFalse(KingScriptEnginePool.getNameSet(false).contains("D"));
	}
}
