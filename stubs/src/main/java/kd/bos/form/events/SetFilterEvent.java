/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters of a list (or of one filter column, fieldName set) that plugins may change. */
public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;
    private String fieldName;
    private QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        this(source, qFilters);
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        this.customQFilters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
