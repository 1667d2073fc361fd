/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory caches: one sessionless cache per region and one temp-file cache. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Empties every cache (between runner scenarios). */
    public static void clearAll() {
        for (DistributeSessionlessCache c : COMMON.regions.values()) {
            c.clear();
        }
        COMMON.tempFileCache.clear();
    }
}
