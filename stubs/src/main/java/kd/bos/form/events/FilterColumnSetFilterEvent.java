/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** setFilter of one filter column, knowing the values picked in the common filters. */
public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, String fieldName, List<QFilter> qFilters,
            Map<String, List<Object>> commonFilterValues) {
        super(source, fieldName, qFilters);
        this.commonFilterValues = commonFilterValues == null ? new LinkedHashMap<String, List<Object>>()
            : commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
