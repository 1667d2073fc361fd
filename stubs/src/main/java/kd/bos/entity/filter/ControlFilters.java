/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values chosen in a list's filter panel, per field name. */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values == null ? new ArrayList<>() : values);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
