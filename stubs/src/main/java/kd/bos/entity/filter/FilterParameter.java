/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A filter handed to a list or query: one main filter, further QFilters and an order. */
public class FilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public FilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The further filters; the main filter, once set, is the first of them. */
    public List<QFilter> getQFilters() {
        if (filter != null && !qFilters.contains(filter)) {
            qFilters.add(0, filter);
        }
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
