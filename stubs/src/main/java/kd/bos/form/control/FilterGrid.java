/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A grid where the user builds a filter on an entity: its columns and the condition it holds. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    /** The condition the grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener("beforeF7Select", listener);
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        addListener("beforeFilterF7Select", listener);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        putState("entityNumber", entityNumber);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<Map<String, Object>>() : filterColumns;
        putState("filterColumns", this.filterColumns.size());
    }

    /** Puts a condition into the grid. */
    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
        putState("condition", condition == null ? null : String.valueOf(condition));
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setBtnStatus() {
        putState("btnStatus", true);
    }
}
