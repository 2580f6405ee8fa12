/*
 * Holds per-thread unit-test state for scripts: a test flag, a coverage path prefix, the current
 * test method and a CoverageCollector. create binds a fresh context to the calling thread, and
 * remove unbinds it. The static rd, init and isNeedCover forward to that context only when the
 * thread has one marked as a test; otherwise they do nothing or return false.
 */
package kd.sdk.kingscript.test;

import kd.bos.dataentity.utils.StringUtils;

public final class KSUnitTestContext {

    public final static String __isUnitTest__ = "__isUnitTest__";

    /**
     * Holds one context per thread, so get returns null on any thread where create has not run.
     */
    private final static ThreadLocal<KSUnitTestContext> threadLocal = new ThreadLocal<>();

    // are we in a test？
    private boolean isTest = false;

    private String covPath = null;

    private String testMethod = null;

    private CoverageCollector collector = null;

    public void setTest(boolean test){
        this.isTest = test;
    }

    public boolean isTest() {
        return this.isTest;
    }

    public CoverageCollector getCollector() {
        return this.collector;
    }

    public void setCollector(CoverageCollector collector) {
        this.collector = collector;
    }

    public String getCovPath() {
        return covPath;
    }

    public void setCovPath(String covPath) {
        this.covPath = covPath;
    }


    public static KSUnitTestContext get() {
        return threadLocal.get();
    }

    public static boolean isTestContext() {
        KSUnitTestContext ksUnitTestContext = get();

        return ksUnitTestContext != null && ksUnitTestContext.isTest();
    }

    /**
     * An existing context is reused even if its covPath differs from the argument; only a missing
     * one is created with the given path.
     */
    static KSUnitTestContext getOrCreate(String covPath) {
        KSUnitTestContext ksUnitTestContext = get();
        if (ksUnitTestContext == null) {
            ksUnitTestContext = create(covPath);
        }
        return ksUnitTestContext;
    }


    /**
     * Replaces any context already bound to this thread. The new one starts with an empty
     * collector and the test flag on.
     */
    public static KSUnitTestContext create(String covPath) {
        KSUnitTestContext ksUnitTestContext = new KSUnitTestContext();
        ksUnitTestContext.setCollector(new CoverageCollector());
        ksUnitTestContext.setTest(true);
        ksUnitTestContext.setCovPath(covPath);
        threadLocal.set(ksUnitTestContext);
        return ksUnitTestContext;
    }


    public static void remove() {
        threadLocal.remove();
    }

    /**
     * Outside a test context the hit is dropped without error.
     */
    public static void rd(String filename, String position) {

        KSUnitTestContext ksUnitTestContext = get();
        if (ksUnitTestContext != null && ksUnitTestContext.isTest()) {
            ksUnitTestContext.getCollector().rd(filename, position);
        }
    }

    public static void init(String filename, int totalLines) {

        KSUnitTestContext ksUnitTestContext = get();
        if (ksUnitTestContext != null && ksUnitTestContext.isTest()) {
            ksUnitTestContext.getCollector().init(filename, totalLines);

        }
    }


    /**
     * 判断是否需要产生覆盖率
     */
    public static boolean isNeedCover(String path) {
        boolean needCover = false;
        if (isTestContext()) {
            KSUnitTestContext ksUnitTestContext = get();
            needCover = ksUnitTestContext._isNeedCover(path);
        }
        return needCover;
    }

    private boolean _isNeedCover(String path) {

        // Paths that StringUtils treats as empty are never covered.
        if (StringUtils.isEmpty(path)) {
            return false;
        }

        // Prefix match: with covPath "scripts/a", the path "scripts/a/b.js" is covered and
        // "scripts/b.js" is not. A null covPath makes startsWith throw NullPointerException.
        return path.startsWith(covPath);
    }

    public String getTestMethod() {
        return this.testMethod;
    }


    public void setTestMethod(String testMethod) {
        this.testMethod = testMethod;
    }
}
