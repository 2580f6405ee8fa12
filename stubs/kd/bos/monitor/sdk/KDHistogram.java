// Stands in for the host platform's metrics histogram; not part of the library.
package kd.bos.monitor.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory histogram, one series per label values: a count per bucket (value &lt;= upper bound,
 * the last one for values above every bound), sum and count.
 */
public class KDHistogram {

    private final String name;

    private final double[] buckets;

    private final String[] labelNames;

    private final Map<List<String>, Child> series = new ConcurrentHashMap<>();

    private KDHistogram(String name, double[] buckets, String[] labelNames) {
        this.name = name;
        this.buckets = buckets.clone();
        Arrays.sort(this.buckets);
        this.labelNames = labelNames.clone();
    }

    public static KDHistogram build(String name, String help, double[] buckets, String[] labelNames) {
        return new KDHistogram(name, buckets, labelNames);
    }

    public Child labels(String... values) {
        if (values.length != labelNames.length) {
            throw new IllegalArgumentException("Histogram " + name + " expects " + labelNames.length
                    + " label values, got " + values.length);
        }
        return series.computeIfAbsent(Arrays.asList(values.clone()), k -> new Child());
    }

    public final class Child {
        private final long[] counts = new long[buckets.length + 1];
        private double sum;
        private long count;

        public synchronized void observe(double value) {
            int i = 0;
            while (i < buckets.length && value > buckets[i]) {
                i++;
            }
            counts[i]++;
            sum += value;
            count++;
        }
    }
}
