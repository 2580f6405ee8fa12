/*
 * Serializable carrier for a test run's outcome. It holds the coverage collector set by the caller
 * and a mutable error map keyed by string, which callers fill through the returned map.
 */
package kd.sdk.kingscript.test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class KSUnitTestResult  implements Serializable{

    private CoverageCollector collector;

    private Map<String, Throwable> errors = new HashMap<>(6);

    public CoverageCollector getCollector() {
        return collector;
    }

    public void setCollector(CoverageCollector collector) {
        this.collector = collector;
    }

    public Map<String, Throwable> getErrors() {
        return errors;
    }
}
