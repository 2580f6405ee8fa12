/*
 * Stands in for ThreadLocal by keying values on Thread objects in a concurrent map, so values set
 * by other threads stay reachable for bulk clearing. Only set triggers a sweep of dead threads'
 * entries, and only when about five minutes have passed since the last one. Setting null removes
 * the caller's entry.
 */
package kd.sdk.kingscript.thread.local;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MockThreadLocal<T> {

    // 使用线程对象作为键，映射到对应的变量值
    private final Map<Thread, T> allValueMap = new ConcurrentHashMap<Thread, T>();

    private volatile long lastCleanTime = System.currentTimeMillis();
    private static final long CLEAN_INTERVAL = 300000L;

    public T get() {
        return allValueMap.get(Thread.currentThread());
    }

    public void set(T value) {
        if (value == null) {
            remove();
        } else {
            allValueMap.put(Thread.currentThread(), value);

            // 每5分钟清理一次
            long now = System.currentTimeMillis();
            if (now - lastCleanTime >= CLEAN_INTERVAL) {
                lastCleanTime = now;
                clearDieThread();
            }
        }
    }

    public void remove() {
        allValueMap.remove(Thread.currentThread());
    }

    public void clearDieThread() {
        // Iterates over a copy of the keys so that removing entries does not disturb the loop. A
        // thread that has ended keeps its entry until a sweep or clearAll.
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            if (!t.isAlive()) {
                // 移除已结束线程的值
                allValueMap.remove(t);
            }
        }
    }

    public void clearAll() {
        for (Thread t : new ArrayList<>(allValueMap.keySet())) {
            allValueMap.remove(t);
        }
    }


}
