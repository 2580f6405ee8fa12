// Stands in for the host platform's thread pools; not part of the library.
package kd.bos.threads;

import kd.bos.thread.ThreadLifeCycleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadPools {

    private static final Logger logger = LoggerFactory.getLogger(ThreadPools.class);

    private ThreadPools() {
    }

    /**
     * Runs the task once on a daemon worker thread named name, as one task of its life cycle.
     */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(() -> {
            ThreadLifeCycleManager.fireStart();
            try {
                task.run();
            } catch (Throwable e) {
                logger.error("task {} failed", name, e);
            } finally {
                ThreadLifeCycleManager.fireEnd();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
