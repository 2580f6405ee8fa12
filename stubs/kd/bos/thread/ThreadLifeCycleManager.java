// Stands in for the host platform's task life-cycle manager; not part of the library.
package kd.bos.thread;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners kept by order (equal orders in registration order); fired on the task's own thread.
 */
public final class ThreadLifeCycleManager {

    private static final Logger logger = LoggerFactory.getLogger(ThreadLifeCycleManager.class);

    private static final List<Entry> listeners = new ArrayList<>();

    private ThreadLifeCycleManager() {
    }

    public static void addListener(ThreadLifeCycleListener listener, int order) {
        synchronized (listeners) {
            int i = 0;
            while (i < listeners.size() && listeners.get(i).order <= order) {
                i++;
            }
            listeners.add(i, new Entry(listener, order));
        }
    }

    /**
     * Stand-in only: a task starts on this thread; listeners in ascending order.
     */
    public static void fireStart() {
        for (Entry e : snapshot()) {
            try {
                e.listener.start();
            } catch (Throwable t) {
                logger.error("thread life cycle listener start failed", t);
            }
        }
    }

    /**
     * Stand-in only: the task on this thread ends; listeners in descending order.
     */
    public static void fireEnd() {
        List<Entry> list = snapshot();
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                list.get(i).listener.end();
            } catch (Throwable t) {
                logger.error("thread life cycle listener end failed", t);
            }
        }
    }

    private static List<Entry> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private static final class Entry {
        final ThreadLifeCycleListener listener;
        final int order;

        Entry(ThreadLifeCycleListener listener, int order) {
            this.listener = listener;
            this.order = order;
        }
    }
}
