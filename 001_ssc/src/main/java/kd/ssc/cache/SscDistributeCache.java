package kd.ssc.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared-service centre's region of the distributed cache. Strings are stored as they are,
 * other values as JSON.
 */
public class SscDistributeCache {

    private static final String REGION = "ssc-task";

    private SscDistributeCache() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public static void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        cache().put(key, text);
    }

    /**
     * The stored text, or null.
     */
    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * The stored value read as the given type, or null when the key is absent.
     */
    public static <T> T get(String key, Class<T> type) {
        String text = get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
