/*
 * Checks MockThreadLocal. A value set in one thread is invisible to others, and setting null
 * clears the caller's entry. clearDieThread removes only the entries of threads that have ended,
 * while clearAll removes every entry, including those of live threads. The second test uses three
 * latches to interleave steps between the main thread and a worker that is still alive.
 */
package kd.sdk.kingscript.thread.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Values per thread; dead threads' entries go with clearDieThread, every entry with clearAll.
 */
class MockThreadLocalTest {

	@Test
	void valuesBelongToTheirThread() throws Exception {
		MockThreadLocal<String> local = new MockThreadLocal<>();
		Thread t = new Thread(() -> local.set("t"));
		t.start();
		t.join();
		// The worker has ended and main never set a value, so main sees null.
		assertNull(local.get());
		local.set("main");
		assertEquals("main", local.get());
		local.set(null);
		assertNull(local.get());
	}

	@Test
	void clearDieThreadKeepsLiveThreadsAndClearAllDropsThem() throws Exception {
		MockThreadLocal<String> local = new MockThreadLocal<>();
		CountDownLatch set = new CountDownLatch(1);
		CountDownLatch check = new CountDownLatch(1);
		CountDownLatch cleared = new CountDownLatch(1);
		AtomicReference<String> afterDieClean = new AtomicReference<>();
		AtomicReference<String> afterClearAll = new AtomicReference<>("unset");
		Thread t = new Thread(() -> {
			local.set("t");
			set.countDown();
			try {
				check.await();
				afterDieClean.set(local.get());
				cleared.await();
				afterClearAll.set(local.get());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		t.start();
		set.await();
		// The worker is alive and blocked on check here, so its entry must survive clearDieThread.
		local.clearDieThread();
		check.countDown();
		// Waits until the worker has read its value. The isAlive check ends the loop if the worker
		// dies without recording anything non-null.
		while (afterDieClean.get() == null && t.isAlive()) {
			Thread.sleep(5);
		}
		local.set("main");
		// clearAll runs while the worker is still alive and waiting on cleared. The worker's later
		// get then shows whether its entry was dropped, replacing the "unset" start value with
		// null.
		local.clearAll();
		cleared.countDown();
		t.join();
		assertEquals("t", afterDieClean.get());
		assertNull(afterClearAll.get());
		assertNull(local.get());
	}
}
