/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.orm.query.QFilter;

/** Edit of a reference (base data) field: F7 listeners and the filters of its selection list. */
public class BasedataEdit extends FieldEdit {
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener("beforeF7Select", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener("afterF7Select", listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        addListener("beforeF7ViewDetail", listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        addListener("beforeQuickAddNew", listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
