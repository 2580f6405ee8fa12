/*
 * Runs the pool's clean on one background daemon thread at a fixed delay. start and terminate
 * share the instance lock, so a second start is ignored and terminate then start builds a fresh
 * scheduler. canClean is the per-engine idle test, which compares an engine's last access time
 * with idleMs.
 */
package kd.sdk.kingscript.pool;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

/**
 * Calls pool.clean() every 60 s on a daemon thread; idle engines (5 min) above the init size are
 * closed there.
 */
final class KingScriptEnginePoolCleaner {

    private static final Logger logger = Logs.getLogger();

    private static final long PERIOD_MS = 60_000L;

    /**
     * Idle time after which a free engine above the init size may be closed; package-private so
     * tests can lower it instead of waiting 5 minutes.
     */
    static volatile long idleMs = 300_000L;

    private final KingScriptEnginePool pool;

    private ScheduledExecutorService scheduler;

    KingScriptEnginePoolCleaner(KingScriptEnginePool pool) {
        this.pool = pool;
    }

    synchronized void start() {
        if (scheduler != null) {
            return;
        }
        // There is one thread, named after the pool. Daemon threads never keep the JVM from
        // exiting.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "KingScript-PoolCleaner-" + pool.getName());
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, each run starts 60 s after the previous clean ends, so runs never
        // overlap; the first run comes one period after start.
        executor.scheduleWithFixedDelay(this::clean, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
        scheduler = executor;
    }

    /**
     * Stops future runs without interrupting or waiting for a running clean.
     */
    synchronized void terminate() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    boolean canClean(KingScriptEngineProxy engine) {
        // The test is inclusive. Example: last access at 1,000 ms and now 301,000 ms gives 300,000
        // >= 300,000, so with the default idleMs the engine counts as idle.
        return System.currentTimeMillis() - engine.getLastAccessTime() >= idleMs;
    }

    private void clean() {
        try {
            pool.clean();
        } catch (Throwable t) {
            logger.error("clean engine pool " + pool.getName() + " error", t);
        }
    }
}
