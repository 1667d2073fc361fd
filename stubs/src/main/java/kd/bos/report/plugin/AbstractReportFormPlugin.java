/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.report.plugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;

/** Base of report form plugins: the report events do nothing until a plugin overrides them. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    private IFormView wrapped;
    private IReportView reportView;

    /** The report view; a plain form view is wrapped so the report members work on it too. */
    @Override
    public IReportView getView() {
        IFormView v = super.getView();
        if (v == null || v instanceof IReportView) {
            return (IReportView) v;
        }
        if (v != wrapped) {
            wrapped = v;
            reportView = wrap(v);
        }
        return reportView;
    }

    private static IReportView wrap(final IFormView view) {
        final IReportView[] self = new IReportView[1];
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getDeclaringClass() == IReportView.class) {
                switch (m.getName()) {
                    case "getQueryParam":
                        return IReportView.QUERY_PARAMS.computeIfAbsent(self[0], k -> new ReportQueryParam());
                    case "setQueryParam":
                        IReportView.QUERY_PARAMS.put(self[0], (ReportQueryParam) args[0]);
                        return null;
                    case "getControlFilters":
                        return IReportView.CONTROL_FILTERS.computeIfAbsent(self[0], k -> new ControlFilters());
                    default:
                        throw new UnsupportedOperationException(m.getName());
                }
            }
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return proxy == args[0] || view.equals(args[0]);
                    case "hashCode":
                        return view.hashCode();
                    default:
                        return "report:" + view;
                }
            }
            try {
                return m.invoke(view, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        self[0] = (IReportView) Proxy.newProxyInstance(IReportView.class.getClassLoader(), new Class<?>[] {IReportView.class}, h);
        return self[0];
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }
}
