/*
 * Collects line-coverage counts for script files under test, keyed by filename. Each entry holds a
 * declared total line count and a map from position string to hit count. Concurrent maps let hits
 * arrive from several threads, and rd may create an entry before init supplies its total.
 */
package kd.sdk.kingscript.test;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CoverageCollector implements Serializable {

    private final ConcurrentMap<String, CoverageInfo> coverageData = new ConcurrentHashMap<>();

    public static class CoverageInfo implements Serializable{
        /**
         * Zero marks a total that is not yet set; init fills it in only in that case.
         */
        private int totalLines = 0;
        private final ConcurrentMap<String, Integer> hits = new ConcurrentHashMap<>();

        public int getTotalLines() {
            return totalLines;
        }

        public ConcurrentMap<String, Integer> getHits() {
            return hits;
        }
    }

    /* 初始化覆盖率信息 */
    public void init(String filename, int totalLines) {
        CoverageInfo coverageInfo = coverageData.get(filename);
        if (coverageInfo == null) {
            coverageInfo = new CoverageInfo();
            coverageInfo.totalLines = totalLines;
            coverageData.put(filename, coverageInfo);
        } else if (coverageInfo.getTotalLines() == 0) {
            /*已有记录但尚未设置总行数时补充*/
            coverageInfo.totalLines = totalLines;
        }

    }

    /* 记录一次命中*/
    public void rd(String filename, String position) {
        CoverageInfo info = coverageData.computeIfAbsent(filename, k -> new CoverageInfo());

        // compute is atomic per key, so a first hit stores 1 and each later hit adds one; three
        // calls for "12:4" leave 3.
        info.hits.compute(position, (k, v) -> v == null ? 1 : v + 1);
    }

    public ConcurrentMap<String, CoverageInfo> getCoverageData() {
        return coverageData;
    }
}
