// Stands in for the host platform's cache factory; not part of the library.
package kd.bos.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory common = new CacheFactory();

    private final Map<List<String>, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    /**
     * One cache per (region, type), made with the config of the first call; region may be null.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return caches.computeIfAbsent(Arrays.asList(region, type),
                k -> new LocalMemoryCache(config.getTimeout(), config.getMaxItemSize()));
    }
}
