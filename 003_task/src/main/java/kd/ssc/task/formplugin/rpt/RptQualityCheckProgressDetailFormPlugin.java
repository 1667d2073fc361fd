/*
 * Backs a quality-check progress detail report: it fills filter defaults, blocks queries that
 * carry no filter items, and opens a task's quality-check page when its subject link is clicked.
 * The plugin registers itself as the hyperlink listener of the report list control "reportlistap",
 * so hyperLinkClick only runs after registerListener has done that. The click handler reads the
 * row's "id" and "state" fields, which the query side supplies in its result columns.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.formplugin.TaskApprevalHelper;

public class RptQualityCheckProgressDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on report links never reach hyperLinkClick below.
		ReportList reportlist = (ReportList) getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
      
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }
    
    @Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);

		 // 设置过滤项默认值
		for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
			String fieldName = filterColumn.getFieldName();
			// The default comes from the shared helper per field name; list values become string
			// arrays, so a list [1, 2] is set as ["1", "2"], and a single value 5 becomes "5".
			Object value = RptQualityCheckCommon.getDefaultFilterValue(queryParam, fieldName);
			if (value instanceof List) {
				List<String> temp = new ArrayList<String>(10);
				for (Object o : (List)value) {
					temp.add(String.valueOf(o));
				}
				filterColumn.setDefaultValues(temp.toArray());
			} else {
				// A null default stays null rather than becoming the text "null".
				filterColumn.setDefaultValue(value != null ? value+"" : null);
			}
		}

	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);

		// Only the presence of filter items decides the outcome here; the superclass check result
		// is not used, and an empty or null item list cancels the query.
		List<FilterItemInfo> filterItemInfos = queryParam.getFilter().getFilterItems();
		//校验过滤条件
		if (null == filterItemInfos || filterItemInfos.size() == 0) {
			return false;
		}
		
		return true;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		DynamicObject selectData = event.getRowData();
		// A click with no row data shows a tip and stops before any id is read.
		if (selectData == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择您要查看的数据！", "RptQualityCheckProgressDetailFormPlugin_0", "ssc-task-formplugin", new Object[0]));
			return;
		}
		
		Long taskId = selectData.getLong("id");
		String selState = selectData.getString("state");		
		// 质检处理
		if ("subject".equalsIgnoreCase(fieldName)) {
			boolean isHisTask = false;
			// Only the quality-check-completed state opens the task as history; every other state
			// opens it as a current task.
			if (TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(selState)) {
				isHisTask = true;
			}			
			// The invoker value tells the opened page it was reached from this detail report.
			TaskApprevalHelper.showFormToQualityCheck(this.getView(), taskId, isHisTask, null, TaskApprovePageInvokerEnum.QUALITY_CHECK_PROGRESS_DETAIL_RPT.getValue(),false);
		}
		
	}
}
