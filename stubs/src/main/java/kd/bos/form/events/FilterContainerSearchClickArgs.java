/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        this(source, new SearchClickEvent(source, currentCommonFilter));
    }

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent event) {
        super(source);
        this.searchClickEvent = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }

    public FilterParameter getFilterParameter() {
        return searchClickEvent.getFilterParameter();
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }
}
