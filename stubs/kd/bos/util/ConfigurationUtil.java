// Stands in for the host platform's configuration service; not part of the library.
package kd.bos.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration = System properties. A listener gets the current value at registration (when set)
 * and every later change, removal (null) included, from a daemon poller about once a second.
 */
public final class ConfigurationUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationUtil.class);

    private static final List<Observer> observers = new CopyOnWriteArrayList<>();

    private static final Object pollLock = new Object();

    private static final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ConfigurationUtil-poller");
        t.setDaemon(true);
        return t;
    });

    static {
        poller.scheduleWithFixedDelay(ConfigurationUtil::refresh, 1, 1, TimeUnit.SECONDS);
    }

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, Object> listener) {
        String value = System.getProperty(key);
        observers.add(new Observer(key, listener, value));
        if (value != null) {
            notify(key, listener, value);
        }
    }

    /**
     * Stand-in only: polls the properties now and delivers the changes, in registration order.
     */
    public static void refresh() {
        // Listeners run outside any lock registration takes: one may be a class still initializing
        // on a thread that registers its next key.
        synchronized (pollLock) {
            for (Observer o : observers) {
                String value = System.getProperty(o.key);
                if (!Objects.equals(value, o.last)) {
                    o.last = value;
                    notify(o.key, o.listener, value);
                }
            }
        }
    }

    private static void notify(String key, BiConsumer<String, Object> listener, Object value) {
        try {
            listener.accept(key, value);
        } catch (Throwable e) {
            logger.error("configuration listener of {} failed", key, e);
        }
    }

    private static final class Observer {
        final String key;
        final BiConsumer<String, Object> listener;
        volatile String last;

        Observer(String key, BiConsumer<String, Object> listener, String last) {
            this.key = key;
            this.listener = listener;
            this.last = last;
        }
    }
}
