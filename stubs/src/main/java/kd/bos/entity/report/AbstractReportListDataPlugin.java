/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** Base of report query plugins: the host calls query(param, selectedObj) and shows the rows. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
