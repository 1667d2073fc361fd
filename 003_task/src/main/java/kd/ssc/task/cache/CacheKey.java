/*
 * Builds page-cache keys by prefixing "ssc_" or "som_" and, in the scoped overloads, appending "_"
 * followed by the scope's text.
 */
package kd.ssc.task.cache;

/**
 * 缓存键：给页面缓存中的键加上应用前缀，避免共享服务(ssc)与运营管理(som)页面的键相互覆盖。
 * 带范围参数的重载再拼上范围值（如共享中心id），使每个范围各有一份缓存。
 */
public class CacheKey {

    private static final String SSC_PREFIX = "ssc_";
    private static final String SOM_PREFIX = "som_";
    private static final String SEPARATOR = "_";

    private CacheKey() {
    }

    public static String getSSCKey(String key) {
        return SSC_PREFIX + key;
    }

    /**
     * @param key   缓存键
     * @param scope 范围值（如共享中心id），null 视为空串
     */
    public static String getSSCKey(String key, Object scope) {
        // For example, getSSCKey("tasklist", 1001L) gives "ssc_tasklist_1001". A null scope gives
        // "ssc_tasklist_", which differs from the unscoped key "ssc_tasklist".
        return SSC_PREFIX + key + SEPARATOR + (scope == null ? "" : scope.toString());
    }

    public static String getSOMKey(String key) {
        return SOM_PREFIX + key;
    }

    public static String getSOMKey(String key, Object scope) {
        return SOM_PREFIX + key + SEPARATOR + (scope == null ? "" : scope.toString());
    }
}
