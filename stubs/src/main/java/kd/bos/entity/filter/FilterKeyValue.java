/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One cached filter-panel entry: a key ("FieldName", "Value"...) and its values. */
public class FilterKeyValue {
    private String key;
    private List<Object> value = new ArrayList<>();

    public FilterKeyValue() {
    }

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getKey() {
        return key;
    }

    public List<Object> getValue() {
        return value;
    }
}
