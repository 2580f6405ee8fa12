/*
 * Running totals of one cost type. Each finished Cost, or another CostData merged in, updates the
 * count, total, min, max and error count. Two costs of 5 ms and 12 ms, one of them failed, give
 * count 2, total 17, min 5, max 12, errors 1.
 */
package kd.sdk.kingscript.monitor.cost;

import java.io.Serializable;

/**
 * Aggregated costs of one type: count, total, min, max (ms) and errors. Mutated only under Stat's
 * locks.
 */
public class CostData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    private long count;

    private long totalCost;

    /**
     * Starts at Long.MAX_VALUE so the first cost becomes the minimum; getMinCost hides this value
     * while count is 0.
     */
    private long minCost = Long.MAX_VALUE;

    private long maxCost;

    private long errorCount;

    public CostData(String type) {
        this.type = type;
    }

    public void aggregate(Cost cost) {
        long c = cost.getCost();
        count++;
        totalCost += c;
        minCost = Math.min(minCost, c);
        maxCost = Math.max(maxCost, c);
        // A cost counts as an error whenever it carries an exception context.
        if (cost.getExceptionContext() != null) {
            errorCount++;
        }
    }

    public void aggregate(CostData other) {
        // A null or empty other leaves this unchanged.
        if (other == null || other.count == 0) {
            return;
        }
        count += other.count;
        totalCost += other.totalCost;
        minCost = Math.min(minCost, other.minCost);
        maxCost = Math.max(maxCost, other.maxCost);
        errorCount += other.errorCount;
    }

    public String getType() {
        return type;
    }

    public long getCount() {
        return count;
    }

    public long getTotalCost() {
        return totalCost;
    }

    /**
     * 0 while nothing is aggregated.
     */
    public long getMinCost() {
        return count == 0 ? 0 : minCost;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public long getErrorCount() {
        return errorCount;
    }

    @Override
    public String toString() {
        return "CostData{type=" + type + ", count=" + count + ", total=" + totalCost + ", min=" + getMinCost()
                + ", max=" + maxCost + ", errors=" + errorCount + '}';
    }
}
