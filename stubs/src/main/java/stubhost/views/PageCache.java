/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost.views;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Map-backed page cache of one view. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        if (keys != null) {
            for (String k : keys) {
                values.remove(k);
            }
        }
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
