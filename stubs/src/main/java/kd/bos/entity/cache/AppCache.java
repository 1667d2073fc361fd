/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache per app. */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
