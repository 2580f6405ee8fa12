// Stands in for the host platform's local memory cache; not part of the library.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe LRU cache: at most maxItemSize entries, each expiring timeout seconds after it was
 * written.
 */
public class LocalMemoryCache {

    private final long timeoutMillis;

    private final Map<String, Item> map;

    LocalMemoryCache(int timeoutSeconds, int maxItemSize) {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.map = new LinkedHashMap<String, Item>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Item> eldest) {
                return maxItemSize > 0 && size() > maxItemSize;
            }
        };
    }

    public synchronized void put(String key, Object value) {
        map.put(key, new Item(value, System.currentTimeMillis()));
    }

    public synchronized Object get(String key) {
        Item item = map.get(key);
        if (item == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() - item.writeTime >= timeoutMillis) {
            map.remove(key);
            return null;
        }
        return item.value;
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            map.remove(key);
        }
    }

    public synchronized void clear() {
        map.clear();
    }

    private static final class Item {
        final Object value;
        final long writeTime;

        Item(Object value, long writeTime) {
            this.value = value;
            this.writeTime = writeTime;
        }
    }
}
