/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source) {
        this(source, new FilterContainerInitEvent(source));
    }

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.filterContainerInitEvent = event == null ? new FilterContainerInitEvent(source) : event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (fieldName != null && fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        for (FilterColumn c : filterContainerInitEvent.getSchemeFilterColumns()) {
            if (fieldName != null && fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
}
