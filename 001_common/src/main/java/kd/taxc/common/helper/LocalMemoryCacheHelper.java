/*
 * Hands out one LocalMemoryCache per region name, creating it on first request and returning the
 * same instance afterwards.
 */
package kd.taxc.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;

/**
 * 本地内存缓存：按区域（如应用）各用一个缓存
 */
public class LocalMemoryCacheHelper {

    private static final Map<String, LocalMemoryCache> CACHES = new ConcurrentHashMap<>();

    private LocalMemoryCacheHelper() {
    }

    public static LocalMemoryCache getLocalCache(String region) {
        // computeIfAbsent creates at most one cache per region even under concurrent calls; a null
        // region throws, since ConcurrentHashMap rejects null keys.
        return CACHES.computeIfAbsent(region, k -> new LocalMemoryCache());
    }
}
