/*
 * Collects timing records from Cost objects and folds them into per-account statistics on one
 * background thread. Cost.close calls stat, which queues the record in tempList under lock and
 * wakes the consumer thread. The consumer adds each queued batch to two maps, both keyed account,
 * then cost type, then script path, to a CostData. consumeForReport hands over and empties
 * consumeTempMap. totalMap keeps running totals, which getTotalStatAggregated merges by script
 * path. warnCost runs on the closing thread and logs with a stack trace when a cost reaches
 * exceedCostTS.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.util.LRUCacheMap;
import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.cost.EngineCostType;

import org.slf4j.Logger;

public final class Stat {

    /**
     * Name of the system property holding the warning threshold in milliseconds; refreshExceedCost
     * rereads it before each wait of the consumer thread.
     */
    @ConfigurableItem(desc = "统计耗费警告阈值")
    public static String KINGSCRIPT_COST_EXCEED = "kingscript.stat.cost.exceed";

    /**
     * Warning threshold in milliseconds; the default of 30_000 means a Cost lasting 30 seconds or
     * more is warned about.
     */
    private static long exceedCostTS = 30_000;

    private static final Logger logger = Logs.getLogger();

    private static final int MAX_ACCOUNT_ENTRIES = 2000;

    private static final int MAX_SCRIPT_PATH_ENTRIES = 2000;

    /**
     * Running totals since start or the last clear, bounded by an LRUCacheMap sized to
     * MAX_ACCOUNT_ENTRIES accounts.
     */
    private static final Map<String, Map<String, Map<String, CostData>>> totalMap = new LRUCacheMap(MAX_ACCOUNT_ENTRIES);

    /**
     * Totals gathered since the last consumeForReport, which swaps them out and empties this map.
     */
    private static final Map<String, Map<String, Map<String, CostData>>> consumeTempMap = new LRUCacheMap(MAX_ACCOUNT_ENTRIES);

    /**
     * Guards tempList and is the monitor the consumer thread waits on and stat notifies.
     */
    private static final Object lock = new Object();

    private static final List<Cost> tempList = new LinkedList<>();

    static {
        // Single consumer thread. stat() notifies under the lock, and every wake-up drains the
        // whole tempList; it waits only while tempList is empty, so a notify sent while it was not
        // waiting loses no costs.
        Thread thread = new Thread(() -> {
            while (true) {
                // Runs on every pass, so a new property value takes effect after the next wake-up,
                // not at the moment it is set.
                refreshExceedCost();
                synchronized (lock) {
                    try {
                        if (tempList.isEmpty()) {
                            lock.wait();
                        }
                        // Runs while holding lock, so callers of stat block until the current
                        // batch has been folded into both maps.
                        aggregate();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        // Daemon, so this thread alone does not keep the JVM running.
        thread.setDaemon(true);
        thread.setName("KingScript-Monitor-Stat");
        thread.start();
    }

    private static void refreshExceedCost() {
        try {
            // The current value is the default, so an absent property keeps the threshold and an
            // unparsable one is skipped by the catch.
            String prop = System.getProperty(KINGSCRIPT_COST_EXCEED, String.valueOf(exceedCostTS));
            exceedCostTS = Long.parseLong(prop);
        } catch (NumberFormatException ignore) {
            // keep the previous threshold
        }
    }

    public static void clear() {
        synchronized (lock) {
            totalMap.clear();
            consumeTempMap.clear();
            tempList.clear();
        }
    }

    public static void log() {
        logger.info(StatFormatter.format(getTotalStatAggregated(), "log stat"));
        GlobalCache.get().log();
    }

    public static void warnCost(Cost cost) {
        // Uses >=, so with the default threshold a cost of 30000 ms warns and 29999 ms does not.
        if (cost.getCost() >= exceedCostTS) {
            String msg = "[" + cost.getType() + "] " + cost.getName() + " cost exceeded warning: "
                    + cost.getCost() + "ms (>=" + exceedCostTS + ")";
            // The exception is never thrown; it only gives the warning a stack trace of the thread
            // that closed the Cost.
            Exception e = new Exception(msg);
            logger.warn(msg, e);
        }
    }

    public static void stat(Cost cost) {
        synchronized (lock) {
            tempList.add(cost);
            lock.notify();
        }
    }

    /**
     * Synchronizes on the same map monitor aggregate2Map uses, so the snapshot never holds half a
     * batch; after the clear, later costs go into new inner maps, so the returned ones stop
     * changing.
     */
    public static Map<String, Map<String, Map<String, CostData>>> consumeForReport() {
        Map<String, Map<String, Map<String, CostData>>> map;
        synchronized (consumeTempMap) {
            map = new HashMap<>(consumeTempMap);
            consumeTempMap.clear();
        }
        return map;
    }

    /**
     * Merges across all accounts and types by script path into a path-sorted TreeMap; if two
     * accounts both have "a.js", their CostData are combined into one entry, created with the type
     * of the first one met.
     */
    public static Map<String, CostData> getTotalStatAggregated() {
        Map<String, CostData> map = new TreeMap<>();
        synchronized (totalMap) {
            for (Map<String, Map<String, CostData>> typeOfCostData : totalMap.values()) {
                for (Map.Entry<String, Map<String, CostData>> typeOfCostDataEntry : typeOfCostData.entrySet()) {
                    String type = typeOfCostDataEntry.getKey();
                    Map<String, CostData> scriptPathOfCostData = typeOfCostDataEntry.getValue();
                    for (Map.Entry<String, CostData> item : scriptPathOfCostData.entrySet()) {
                        String scriptPath = item.getKey();
                        CostData cd = map.get(scriptPath);
                        if (cd == null) {
                            cd = new CostData(type);
                            map.put(scriptPath, cd);
                        }
                        cd.aggregate(item.getValue());
                    }
                }
            }
        }
        return map;
    }

    private static void aggregate() {
        aggregate2Map(tempList, consumeTempMap);
        // Both maps receive the same batch before tempList is cleared; this runs with lock held.
        aggregate2Map(tempList, totalMap);
        tempList.clear();
    }

    private static void aggregate2Map(List<Cost> costList, Map<String, Map<String, Map<String, CostData>>> accountCostDatas) {
        synchronized (accountCostDatas) {
            for (Cost cost : costList) {
                // Only engine_eval costs are counted; other types are still logged or warned by
                // Cost.close, but they are dropped here.
                if (cost.getType().equals(EngineCostType.engine_eval.name())) {
                    Map<String, Map<String, CostData>> typeCostDatas = accountCostDatas.computeIfAbsent(
                            cost.getAccountId(), k -> new HashMap<>());
                    Map<String, CostData> scriptPathCostDatas = typeCostDatas.computeIfAbsent(cost.getType(), k -> new LRUCacheMap(MAX_SCRIPT_PATH_ENTRIES));
                    // A Cost built without a script path carries COMMON_SCRIPTPATH, so all such
                    // costs of an account share one entry.
                    CostData cd = scriptPathCostDatas.computeIfAbsent(cost.getScriptPath(), k -> new CostData(cost.getType()));
                    cd.aggregate(cost);
                }
            }
        }
    }
}
