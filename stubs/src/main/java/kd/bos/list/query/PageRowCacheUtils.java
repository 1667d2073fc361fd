/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-page cache of the list rows last loaded. */
public final class PageRowCacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private PageRowCacheUtils() {
    }

    public static void putPageRowcache(String pageId, Object rows) {
        if (pageId != null && rows != null) {
            CACHE.put(pageId, rows);
        }
    }

    public static Object getPageRowcache(String pageId) {
        return pageId == null ? null : CACHE.get(pageId);
    }

    public static void clearPageRowcache(String pageId) {
        if (pageId != null) {
            CACHE.remove(pageId);
        }
    }
}
