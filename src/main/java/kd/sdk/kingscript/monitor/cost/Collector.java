/*
 * A static front for cost timing. cost creates a Cost keyed by script path, and log writes Stat's
 * statistics, but only after setEnabled(true).
 */
package kd.sdk.kingscript.monitor.cost;

import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.slf4j.Logger;

/**
 * Entry point for costs and the statistics log.
 */
public final class Collector {

    private static final Logger logger = Logs.getLogger();

    /**
     * Volatile, so a switch made on one thread is seen by log calls on other threads.
     */
    private static volatile boolean enabled = false;

    private Collector() {
    }

    /**
     * A started cost whose script path is the name (callers pass the script path), so Stat
     * aggregates per script path; a null name keeps Cost.COMMON_SCRIPTPATH.
     */
    public static Cost cost(String type, String name) {
        // A named cost passes the name both as name and as script path. For example,
        // cost("engine_eval", "/a.js") is aggregated under /a.js.
        return name == null ? new Cost(type, null) : new Cost(type, name, name);
    }

    public static void setEnabled(boolean enabled) {
        Collector.enabled = enabled;
    }

    /**
     * Logs the statistics when enabled; never throws.
     */
    public static void log() {
        if (!enabled) {
            return;
        }
        // Catching Throwable keeps a failure in statistics logging from reaching the caller.
        try {
            Stat.log();
        } catch (Throwable t) {
            logger.warn("log stat failed: " + t.getMessage(), t);
        }
    }
}
