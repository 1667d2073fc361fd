/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }
}
