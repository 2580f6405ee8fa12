/*
 * Lays out aggregated costs as a fixed-width table. The first pass sizes the key and type columns
 * to their longest value; the second writes one row per map entry, in the map's iteration order.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.CostData;

/**
 * Renders aggregated costs as a text table, one row per key.
 */
final class StatFormatter {

    private static final String[] HEADER = {"key", "type", "count", "total(ms)", "avg(ms)", "min(ms)", "max(ms)", "errors"};

    private StatFormatter() {
    }

    static String format(Map<String, CostData> stats, String title) {
        StringBuilder sb = new StringBuilder();
        sb.append(title).append('\n');
        // A null or empty map gives the title followed by "no data", with no header row.
        if (stats == null || stats.isEmpty()) {
            return sb.append("no data").toString();
        }
        // The columns are at least as wide as their header names, 3 and 4.
        int keyWidth = HEADER[0].length();
        int typeWidth = HEADER[1].length();
        for (Map.Entry<String, CostData> e : stats.entrySet()) {
            keyWidth = Math.max(keyWidth, String.valueOf(e.getKey()).length());
            typeWidth = Math.max(typeWidth, String.valueOf(e.getValue().getType()).length());
        }
        String rowFormat = "%-" + keyWidth + "s  %-" + typeWidth + "s  %10s  %12s  %10s  %10s  %10s  %8s";
        // The cast spreads HEADER across the eight format arguments; otherwise the array would be
        // passed as a single argument.
        sb.append(String.format(rowFormat, (Object[]) HEADER));
        for (Map.Entry<String, CostData> e : stats.entrySet()) {
            CostData cd = e.getValue();
            // Integer division: a total of 17 ms over 2 calls shows an average of 8.
            long avg = cd.getCount() == 0 ? 0 : cd.getTotalCost() / cd.getCount();
            sb.append('\n').append(String.format(rowFormat, e.getKey(), cd.getType(), cd.getCount(), cd.getTotalCost(),
                    avg, cd.getMinCost(), cd.getMaxCost(), cd.getErrorCount()));
        }
        return sb.toString();
    }
}
