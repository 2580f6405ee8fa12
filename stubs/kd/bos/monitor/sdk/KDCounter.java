// Stands in for the host platform's metrics counter; not part of the library.
package kd.bos.monitor.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * In-memory counter, one series per label values.
 */
public class KDCounter {

    private static final Map<String, KDCounter> registry = new ConcurrentHashMap<>();

    private final String name;

    private final String[] labelNames;

    private final Map<List<String>, Child> series = new ConcurrentHashMap<>();

    private KDCounter(String name, String[] labelNames) {
        this.name = name;
        this.labelNames = labelNames.clone();
    }

    public static KDCounter build(String name, String help, String[] labelNames) {
        KDCounter counter = new KDCounter(name, labelNames);
        registry.put(name, counter);
        return counter;
    }

    public Child labels(String... values) {
        if (values.length != labelNames.length) {
            throw new IllegalArgumentException("Counter " + name + " expects " + labelNames.length
                    + " label values, got " + values.length);
        }
        return series.computeIfAbsent(Arrays.asList(values.clone()), k -> new Child());
    }

    /**
     * Stand-in only: the counter last built under this name, or null.
     */
    public static KDCounter lookup(String name) {
        return registry.get(name);
    }

    /**
     * Stand-in only: the count of one series (0 when never incremented).
     */
    public long getCount(String... values) {
        Child c = series.get(Arrays.asList(values));
        return c == null ? 0 : c.adder.sum();
    }

    public static final class Child {
        private final LongAdder adder = new LongAdder();

        public void inc() {
            adder.increment();
        }
    }
}
