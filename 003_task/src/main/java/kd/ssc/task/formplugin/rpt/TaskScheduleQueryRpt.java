/*
 * Supplies the task-progress report grid's columns and rows through TaskScheduleParamHelper. query
 * reads temp-table data first when the filter's date range maps to a DateRangeEnum with value >=
 * 0, and falls back to a live query when that returns null or no rows.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;

/**
 * 列表的主体数据填充。
 *
 */
public class TaskScheduleQueryRpt extends AbstractReportListDataPlugin {

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		ReportQueryParam param = this.getQueryParam();
		// The column list is built by the helper from the current query parameters.
		columns = TaskScheduleParamHelper.getReportColumn(param,columns);
		int size = columns.size();
		for (int i = 0; i < size; i++) {
			if(columns.get(i) instanceof ReportColumn){
				ReportColumn column = (ReportColumn)columns.get(i);
			}
		}
		return super.getColumns(columns);
	}

	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		DataSet dataSet = null;
		Date[] dates = TaskScheduleParamHelper.getQueryDateRange(param);
		DateRangeEnum dateType = DateRangeUtil.getDateRangeEnum(dates[0], dates[1]);
		if(dateType != null && dateType.getValue() >= 0){
			//去临时表查询表格主体数据
			dataSet = TaskScheduleParamHelper.getTableDataFromTempTable(param, dateType);
			// Emptiness is tested on a copy, and dataSet itself is what gets returned.
			if(dataSet == null || dataSet.copy().isEmpty()){
				dataSet = TaskScheduleParamHelper.getTableData(param);
			}
			return dataSet;
		}
		dataSet = TaskScheduleParamHelper.getTableData(param);
		return dataSet;
	}

}
