/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter as the filter grid stores it (serialised as JSON): its rows. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
