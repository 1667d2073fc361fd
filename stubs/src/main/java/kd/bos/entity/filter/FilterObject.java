/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** A built filter: its resolved rows, the fields they name, and the QFilter they make. */
public class FilterObject {
    private final List<FilterRow> filterRows = new ArrayList<>();
    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
    private QFilter qFilter;
    private String filter;

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The filter as text. */
    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }
}
