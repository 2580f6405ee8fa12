// Stands in for the host platform's cache configuration; not part of the library.
package kd.bos.cache;

public class CacheConfigInfo {

    /** seconds after writing; 0 or less: never */
    private int timeout;

    /** 0 or less: unbounded */
    private int maxItemSize;

    public CacheConfigInfo() {
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
