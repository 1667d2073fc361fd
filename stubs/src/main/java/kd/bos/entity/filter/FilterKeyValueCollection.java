/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValueCollection {
    private final List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() {
        return filterKeyValues;
    }
}
