/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key/value and hash ("type" -> key -> value) cache in memory; timeouts are in seconds. */
public class DistributeSessionlessCache {
    private static final class Entry {
        final String value;
        final long expires;

        Entry(String value, int timeoutSeconds) {
            this.value = value;
            this.expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        }

        boolean live() {
            return System.currentTimeMillis() < expires;
        }
    }

    private final Map<String, Entry> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();
    private final Map<String, Long> typeExpires = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int timeoutSeconds) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, new Entry(value, timeoutSeconds));
        }
    }

    public void put(String type, String key, String value) {
        put(type, key, value, 0);
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        Map<String, String> m = liveType(type, true);
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
        if (timeoutSeconds > 0) {
            typeExpires.put(type, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public void put(String type, Map<String, String> keyValues) {
        Map<String, String> m = liveType(type, true);
        m.putAll(keyValues);
    }

    public String get(String key) {
        Entry e = values.get(key);
        if (e == null) {
            return null;
        }
        if (!e.live()) {
            values.remove(key);
            return null;
        }
        return e.value;
    }

    public String get(String type, String key) {
        Map<String, String> m = liveType(type, false);
        return m == null ? null : m.get(key);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> m = liveType(type, false);
        return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
    }

    public boolean contains(String key) {
        return get(key) != null || liveType(key, false) != null;
    }

    public boolean contains(String type, String key) {
        return get(type, key) != null;
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void remove(String[] keys) {
        if (keys != null) {
            for (String k : keys) {
                values.remove(k);
            }
        }
    }

    public void remove(String type, String key) {
        Map<String, String> m = liveType(type, false);
        if (m != null) {
            m.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
        typeExpires.remove(type);
    }

    void clear() {
        values.clear();
        types.clear();
        typeExpires.clear();
    }

    private Map<String, String> liveType(String type, boolean create) {
        Long exp = typeExpires.get(type);
        if (exp != null && System.currentTimeMillis() >= exp) {
            removeType(type);
        }
        if (create) {
            return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        }
        return types.get(type);
    }
}
