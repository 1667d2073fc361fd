/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        this(source, null);
    }

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<FilterColumn>() : commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
