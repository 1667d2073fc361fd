/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import stubhost.expr.Values;

/** A report's filter: the filter-panel items, the table-head items and extra QFilters (live lists). */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** Items on the given property (filter panel first, then table head). */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> out = new ArrayList<>();
        for (FilterItemInfo i : filterItems) {
            if (propName.equalsIgnoreCase(i.getPropName())) {
                out.add(i);
            }
        }
        for (FilterItemInfo i : tableHeadFilterItems) {
            if (propName.equalsIgnoreCase(i.getPropName())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The first item on the property, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        List<FilterItemInfo> l = getFilterItems(propName);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        return Values.toStr(getValue(propName));
    }

    @Override
    public String toString() {
        return "filter" + filterItems + " head" + tableHeadFilterItems + " q" + qFilters;
    }
}
