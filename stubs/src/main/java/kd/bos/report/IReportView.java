/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.report;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** A report form's view: a form view that also carries the report's query parameter. */
public interface IReportView extends IFormView {
    /** Query parameters per report view (a view class need not store them itself). */
    Map<IReportView, ReportQueryParam> QUERY_PARAMS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Filters of the report's filter controls, per report view. */
    Map<IReportView, ControlFilters> CONTROL_FILTERS = Collections.synchronizedMap(new WeakHashMap<>());

    default ReportQueryParam getQueryParam() {
        return QUERY_PARAMS.computeIfAbsent(this, v -> new ReportQueryParam());
    }

    default void setQueryParam(ReportQueryParam param) {
        QUERY_PARAMS.put(this, param);
    }

    default ControlFilters getControlFilters() {
        return CONTROL_FILTERS.computeIfAbsent(this, v -> new ControlFilters());
    }
}
