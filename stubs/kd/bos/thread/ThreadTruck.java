// Stands in for the host platform's per-thread value store; not part of the library.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public final class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(String key) {
        return values.get().get(key);
    }

    /**
     * Stand-in only.
     */
    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    /**
     * Stand-in only.
     */
    public static void remove(String key) {
        Map<String, Object> map = values.get();
        map.remove(key);
        if (map.isEmpty()) {
            values.remove();
        }
    }
}
