/*
 * Turns a CoverageCollector into LCOV text, one record per file. Each record has SF, zeroed
 * function counts, DA lines sorted by line number, LF from the declared total and LH from the
 * count of distinct lines hit. A position's text before the first colon is its line number, and
 * several positions on one line collapse into that line. generateCovLines applies the same parsing
 * to count one file's distinct covered lines.
 */
package kd.sdk.kingscript.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LcovGenerator {

    public static String generateLcovContent(CoverageCollector collector) {

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, CoverageCollector.CoverageInfo> entry : collector.getCoverageData().entrySet()) {
            String filename = entry.getKey();
            CoverageCollector.CoverageInfo info = entry.getValue();
            appendFileSection(sb, filename, info);
        }

        return sb.toString();
    }


    /**
     * Counts distinct lines, not positions: hits on "3:1", "3:7" and "5:2" give 2. A position
     * whose first part is not an integer throws NumberFormatException.
     */
    public  static long generateCovLines(CoverageCollector.CoverageInfo info) {

        Set<Integer> coveredLines = new HashSet<>();

        // 收集所有被覆盖的行号
        for (Map.Entry<String, Integer> hitEntry : info.getHits().entrySet()) {
            String position = hitEntry.getKey();
            // 从position中解析出行号
            String[] parts = position.split(":");  // 使用冒号分割
            // split drops trailing empty strings, so a position made only of colons yields an
            // empty array and is skipped.
            if (parts.length >= 1) {
                // 行号是第一部分
                int line = Integer.parseInt(parts[0]);
                coveredLines.add(line);
            }
        }
        return coveredLines.size();

    }

    private static void appendFileSection(StringBuilder sb, String filename, CoverageCollector.CoverageInfo info) {
        sb.append("SF:").append(filename).append("\n");

        // 不统计函数覆盖
        sb.append("FNF:0\nFNH:0\n");

        // 用于跟踪已处理的行
        Map<Integer, Integer> lineHits = new HashMap<>();

        // 1. 收集所有被覆盖的行
        for (Map.Entry<String, Integer> entry : info.getHits().entrySet()) {
            String position = entry.getKey();  // 位置字符串，以行号开头

            int hits = entry.getValue();

            // 2. 解析position，获取行号
            String[] parts = position.split(":");  // 使用冒号分割
            if (parts.length >= 1) {
                // 行号是第一部分
                int line = Integer.parseInt(parts[0]);
                // Keeps the largest count among positions on one line rather than their sum: "3:1"
                // with 2 hits and "3:7" with 5 hits give DA:3,5.
                lineHits.merge(line, hits, Math::max);
            }
        }

        // 按照行号从小到大排序
        List<Map.Entry<Integer, Integer>> sortedEntries = new ArrayList<>(lineHits.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
                return Integer.compare(e1.getKey(), e2.getKey());
            }
        });

        // 3. 输出每一行的覆盖率信息
        for (Map.Entry<Integer, Integer> entry : sortedEntries) {
            sb.append("DA:").append(entry.getKey()).append(",").append(entry.getValue()).append("\n");
        }

        // 4. 输出汇总信息
        sb.append("LF:").append(info.getTotalLines()).append("\n");
        sb.append("LH:").append(lineHits.size()).append("\n");
        sb.append("end_of_record\n");
    }

}
