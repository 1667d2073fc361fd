/*
 * Drives a task-progress report page: it gates opening and Excel export on shared-centre
 * permissions, seeds the shared-centre and task-type filters on first load, rewrites the grouping
 * filter before each query, and draws a pie chart of three task-pool states plus a seven-bucket
 * bar chart after each query. Clicking a pie slice redraws the bar chart for that state. The
 * page-cache entry "rptTaskSchedule_sscid.id" is the shared-centre id that filterContainerInit
 * seeds, filterContainerSearchClick updates and export reads. Chart data is taken from a temp
 * table when the query date range maps to a known DateRangeEnum, with a direct query as the
 * fallback.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.ExportExcel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskPoolTypeEnum;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * 任务进度统计表报表界面
 *
 */
public class TaskScheduleFormRpt extends AbstractReportFormPlugin {

	/**
	 * One colour per bar position, used by getItemValue: the first two bars are #B775FF, the next
	 * three #FF703E and the last two #FD5454, so it covers at most seven bars, matching the seven
	 * x-axis categories in setBarData.
	 */
	private static String[] barcolors={"#B775FF","#B775FF","#FF703E","#FF703E","#FF703E","#FD5454","#FD5454"};

	/**
	 * Starts true and is set false by propertyChanged when selectcolumn changes; afterQuery draws
	 * charts only while it is true, and no shown code sets it back to true.
	 */
	private boolean flag = true;

	/**
	 * Captured in filterContainerInit and read by beforeQuery to refresh the task-type combo;
	 * while it is still null, beforeQuery stops after setting the grouping filter.
	 */
	private List<FilterColumn> commonFilters = null;

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operation = args.getSource();
		if (operation instanceof ExportExcel) {
			Long userId = RequestContext.get().getCurrUserId();
			// The shared-centre id is read from the page cache, which filterContainerInit seeds
			// and filterContainerSearchClick updates; an empty or missing value counts as no
			// permission.
			String sscIdStr = this.getPageCache().get("rptTaskSchedule_sscid.id");
			int isPermission = 0;
			if (StringUtils.isNotEmpty(sscIdStr)) {
				Long sscId = Long.parseLong(sscIdStr);
				isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", "ssc", "task_taskschedule", "4730fc9f000004ae");
			}
			// Any result other than 1, including the 0 kept when no centre id is cached, cancels
			// the export.
			if (isPermission != 1) {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"您没有“任务进度统计表”的“引出”的权限。", "TaskScheduleFormRpt_16", "ssc-task-formplugin"));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Both charts send clicks to click(), but only the pie chart's key is acted on there.
		this.addClickListeners(new String[] { "barchartap", "piechartap" });
	}

	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// Default grouping column; beforeQuery copies this model value into the "selectcolumn"
		// filter item.
		model.setValue("selectcolumn", "handler");
	}

	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("piechartap")) {
			ChartClickEvent e = (ChartClickEvent) evt;
			String name = e.getName();
			// A click that carries no name, value or series name is ignored and leaves the bar
			// chart as it is.
			if(name == null && e.getValue() == null && e.getSeriesName() == null){
				return;
			}
			// A slice click without a name falls back to Processing, the same state afterQuery
			// draws by default.
			if(name == null){
				name = TaskPoolTypeEnum.Processing.getName();
			}
			Integer[] bardata;
			ReportQueryParam queryParam = this.getQueryParam();
			Date[] dates = TaskScheduleParamHelper.getQueryDateRange(queryParam);
			DateRangeEnum dateType = DateRangeUtil.getDateRangeEnum(dates[0], dates[1]);
			// Temp-table data is used only for a recognised range with a non-negative value; for
			// example, if it returns seven zeros, isNotAllZero is false and the bars are
			// recomputed by getBarChartData.
			if(dateType != null && dateType.getValue() >= 0){
				//去临时表查询柱状图数据
				bardata = TaskScheduleParamHelper.getBarChartDataFromTempTable(queryParam, name, dateType);
				if(!isNotAllZero(bardata)){
					bardata = TaskScheduleParamHelper.getBarChartData(queryParam, name);
				}
				setBarData(bardata, name);
				return;
			}
			bardata = TaskScheduleParamHelper.getBarChartData(queryParam,name);
			setBarData(bardata,name);
		}
	}
	/**
	 * 柱状图绘制
	 * @param bardata
	 * @param name
	 */
	public void setBarData(Integer[] bardata,String name){
		String leftBorder = "80px";
		String rightBorder = "80px";
		Chart customchartap = (Chart) this.getControl("barchartap");
		// Clearing first means a redraw after a pie click shows only the series created below.
		customchartap.clearData();

		/**  X轴  */
		BarSeries barseries = customchartap.createBarSeries(name);
		barseries.setData(this.getItemValue(bardata));
		barseries.setType(ChartType.bar);
		barseries.setBarWidth("30%");

		Axis xaxis = customchartap.createXAxis(ResManager.loadKDString("时间",
				"TaskScheduleFormRpt_10", "ssc-task-formplugin"), AxisType.category);

		// This one map hides the x-axis ticks here, the y-axis ticks below, and is also reused as
		// the y axisLine value.
		Map<String, Object> axisTick = new HashMap<String, Object>();
		axisTick.put("show", Boolean.FALSE);
		xaxis.setPropValue("axisTick", axisTick);

		// The seven labels pair with bardata entries by position: entry 0 is the first bucket,
		// entry 6 the last.
		List<String> xAsix = new ArrayList<String>(16);
		xAsix.add(ResManager.loadKDString("3天以内", "TaskScheduleFormRpt_3", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("4-7天", "TaskScheduleFormRpt_4", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("8-10天", "TaskScheduleFormRpt_5", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("11-15天", "TaskScheduleFormRpt_6", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("16-20天", "TaskScheduleFormRpt_7", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("21-30天", "TaskScheduleFormRpt_8", "ssc-task-formplugin"));
		xAsix.add(ResManager.loadKDString("1个月以上", "TaskScheduleFormRpt_9", "ssc-task-formplugin"));
		xaxis.setCategorys(xAsix);

		setLineColor(xaxis,"#666666");
		customchartap.setMargin(Position.left,leftBorder);
		customchartap.setMargin(Position.right,rightBorder);

		/**  Y轴  */
		Axis yaxis = customchartap.createYAxis(String.format(ResManager.loadKDString(
				"任务数/%s", "TaskScheduleFormRpt_11", "ssc-task-formplugin"), name), AxisType.value);
		yaxis.setPropValue("axisTick", axisTick);

		setLineColor(yaxis,"#666666");
		setSplitLineColor(yaxis,"#cccccc");
		customchartap.setShowTooltip(true);

		// Because this comes after setLineColor(yaxis), the show=false map is the axisLine value
		// left in place for the y axis.
		yaxis.setPropValue("axisLine", axisTick);
		customchartap.bindData(null);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Changing the grouping column stops later chart redraws by clearing flag, then refreshes
		// the view.
		if (e.getProperty().getName().equals("selectcolumn")) {
			flag = false;
			this.getView().refresh();
		}
	}

	/* (non-Javadoc)
	 * @see kd.bos.report.plugin.AbstractReportFormPlugin#beforeQuery(kd.bos.entity.report.ReportQueryParam)
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// 动态分组
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("selectcolumn");
		String valueStr = (String) this.getModel().getValue("selectcolumn");
		// A non-blank selection groups by that single column, while a blank one falls through to
		// all four columns; either way, an existing filter item is updated in place and otherwise
		// one is added with "in".
		if (valueStr != null && !valueStr.trim().equals("")) {
			List<String> selectcolumnlist = new ArrayList<>();
			selectcolumnlist.add(valueStr);
			if(itemInfo != null){
				itemInfo.setValue(selectcolumnlist);
			}else{
				filterInfo.addFilterItem("selectcolumn", selectcolumnlist, "in");
			}
		} else {
			ArrayList<String> list = new ArrayList<>();
			list.add("billtype");
			list.add("tasktype");
			list.add("handler");
			list.add("orgname");
			if(itemInfo != null){
				itemInfo.setValue(list);
			}else{
				filterInfo.addFilterItem("selectcolumn", list, "in");
			}
		}
		//刷新任务类型
		if (commonFilters == null || commonFilters.size() == 0){
			return;
		}

		for (FilterColumn filterColumn : commonFilters) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only the task-type column is refreshed, and only when a sscid.id filter item exists.
			// Its combo is limited to task_tasktype rows whose orgfield.id is in that filter's
			// value and whose qualityjudge is "0".
			if ("tasktypeid".equalsIgnoreCase(fieldName)) {
				FilterInfo oFilterInfo = queryParam.getFilter();
				FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sscid.id");
				if (oItemInfo != null) {
					Object sscFilterValue = oItemInfo.getValue();
					QFilter idFilter = new QFilter("orgfield.id", "in", sscFilterValue);
					QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
					CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskScheduleTaskType", commonFilterColumn, "task_tasktype",
							idFilter.and(judgeFilter), sscFilterValue, false);
				}
			}
		}
	}

	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);

		// Stays empty until the sscid.name column is met, so the task-type branch below refreshes
		// its combo only if that column comes earlier in the filter list.
		String sscid = "";
		commonFilters = contInitEvent.getCommonFilterColumns();
		// The cache flag makes these defaults apply once per page, not on every container init.
		if (this.getPageCache().get(CacheKey.getSSCKey("rptTaskScheduleFirstRoad")) == null) {
			for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				String fieldName = commonFilterColumn.getFieldName();
				if ("sscid.name".equalsIgnoreCase(fieldName)) {
					List<ComboItem> sscItems = commonFilterColumn.getComboItems();
					Long orgId = RequestContext.get().getOrgId();
					// The default centre is chosen by TaskRptHelper from the combo items and the
					// current org; the column is then marked mandatory.
					sscid = TaskRptHelper.getDefSscId(sscItems, orgId);

					commonFilterColumn.setDefaultValue(sscid);
					commonFilterColumn.setDefValue(sscid);
					commonFilterColumn.setMustInput(true);
					this.getPageCache().put(CacheKey.getSSCKey("rptTaskScheduleFirstRoad"), "true");
					// A centre id already cached, for example by a search click, is not
					// overwritten by the default.
					if(!this.getPageCache().getAll().containsKey("rptTaskSchedule_sscid.id")){
						this.getPageCache().put("rptTaskSchedule_sscid.id",sscid);
					}
				} else if ("completetime".equalsIgnoreCase(fieldName)) {
					filterColumn.setDefaultValue("10");
				} else if ("tasktypeid".equalsIgnoreCase(fieldName)) {
					// 刷新任务类型
					if (StringUtils.isNotBlank(sscid)) {
						QFilter idFilter = new QFilter("orgfield.id", "=", Long.valueOf(sscid));
						QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
						CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskScheduleTaskType", commonFilterColumn, "task_tasktype",
								idFilter.and(judgeFilter), sscid, false);
					}
				}
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Object>> currentFilter = args.getCurrentCommonFilter();
		List<Object> currentFieldNames = currentFilter == null ? null : currentFilter.get("FieldName");
		// Only a change whose first field is sscid.id is handled; any other field leaves the cache
		// and filters untouched.
		if (currentFieldNames != null && !currentFieldNames.isEmpty()) {
			String currentFieldName = currentFieldNames.get(0).toString();
			if ("sscid.id".equalsIgnoreCase(currentFieldName)) {
				List<Object> sscidValues = currentFilter.get("Value");
				String sscid = "";
				if (sscidValues != null && !sscidValues.isEmpty()) {
					// With no value the id stays "", which differs from the cached id, so "" is
					// cached and a later export is then refused.
					sscid = (String) sscidValues.get(0);
				}
				// When the centre changes, the task-type custom filter is blanked so task types
				// chosen under the previous centre are not submitted.
				if (!sscid.equals(this.getPageCache().get("rptTaskSchedule_sscid.id"))) {
					this.getPageCache().put("rptTaskSchedule_sscid.id", sscid);
					Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
					List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
					for (Map<String, List<Object>> filter : customFiterList) {
						List<Object> fieldNames = filter.get("FieldName");
						if (fieldNames != null && !fieldNames.isEmpty()) {
							String fieldName = fieldNames.get(0).toString();
							if ("tasktypeid.id".equalsIgnoreCase(fieldName)) {
								filter.replace("Value", Collections.singletonList(""));
							}
						}
					}
				}
				// For any sscid.id search the task-type item is also removed from the current
				// query parameters, whether or not the centre changed.
				List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
				Iterator<FilterItemInfo> iterator = filterItems.iterator();
				while (iterator.hasNext()) {
					FilterItemInfo next = iterator.next();
					String propName = next.getPropName();
					/** 此处将任务类型过滤项清空 */
					if ("tasktypeid.id".equals(propName)) {
						iterator.remove();
						continue;
					}
				}
			}
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {

		if(flag){
			Chart pieChart = (Chart) this.getControl("piechartap");
			Date[] dates = TaskScheduleParamHelper.getQueryDateRange(queryParam);
			ItemValue[] dataItem;
			Map<String, Object> map;
			int count;
			DateRangeEnum dateType = DateRangeUtil.getDateRangeEnum(dates[0], dates[1]);
			// On the temp-table path the pie always has three slices in order ToBeAllocated,
			// Processing, Completed. A zero count there makes getData supply both the slices and
			// the count by direct query.
			if(dateType != null && dateType.getValue() >= 0){
				Map<String, Integer> result;
				result = TaskScheduleParamHelper.getChartDataFromTempTable(queryParam, dateType);
				count = result.get("count");
				dataItem = new ItemValue[3];
				if(count != 0){
					dataItem[0] = new ItemValue(TaskPoolTypeEnum.ToBeAllocated.getName(),
							result.get(TaskPoolTypeEnum.ToBeAllocated.getName()), TaskPoolTypeEnum.ToBeAllocated.getColor());
					dataItem[1] = new ItemValue(TaskPoolTypeEnum.Processing.getName(), result.get(TaskPoolTypeEnum.Processing.getName()),
							TaskPoolTypeEnum.Processing.getColor());
					dataItem[2] = new ItemValue(TaskPoolTypeEnum.Completed.getName(), result.get(TaskPoolTypeEnum.Completed.getName()),
							TaskPoolTypeEnum.Completed.getColor());
				} else {
					map = getData(queryParam);
					dataItem = (ItemValue[]) map.get("data");
					count = (int) map.get("count");
				}
				setPieChat(pieChart, dataItem, count);
				// Like click(), the bar chart falls back to getBarChartData when the temp table
				// gives only zeros; here Processing is the default state.
				Integer[] bardata = TaskScheduleParamHelper.getBarChartDataFromTempTable(queryParam,
						TaskPoolTypeEnum.Processing.getName(), dateType);
				if(!isNotAllZero(bardata)){
					bardata = TaskScheduleParamHelper.getBarChartData(queryParam, TaskPoolTypeEnum.Processing.getName());
				}
				setBarData(bardata, TaskPoolTypeEnum.Processing.getName());

			}else{
				map = getData(queryParam);
				ItemValue[] data = (ItemValue[]) map.get("data");
				count = (int) map.get("count");
				setPieChat(pieChart, data, count);
				Integer[] bardata = TaskScheduleParamHelper.getBarChartData(queryParam,TaskPoolTypeEnum.Processing.getName());
				setBarData(bardata, TaskPoolTypeEnum.Processing.getName());
			}
		}
	}

	/**
	 * Draws a ring between 45% and 80% radius, with the total centred as its title: a count of 12
	 * shows as "任务数：12".
	 */
	private void setPieChat(Chart pieChart, ItemValue[] data, int count){
		PieSeries series = pieChart.createPieSeries(ResManager.loadKDString(
			"任务进度统计", "TaskScheduleFormRpt_12", "ssc-task-formplugin"));
		series.setData(data);
		series.setRadius("45%", "80%");
		pieChart.setShowTooltip(true);
		pieChart.bindData(null);
		pieChart.setShowTitle(true);
		pieChart.setName(new LocaleString(
				String.format(ResManager.loadKDString("任务数：%s", "TaskScheduleFormRpt_13",
					"ssc-task-formplugin"), count)));
		pieChart.setTitleAlign(XAlign.center, YAlign.center);
		pieChart.refresh();
	}

	private void setLineColor(Axis axix,String color){
		Map<String, Object> axisLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color",color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}

	private void setSplitLineColor(Axis axis,String color){
		Map<String, Object> splitLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color",color);
		splitLineMap.put("lineStyle", lineStyleMap);
		axis.setPropValue("splitLine", splitLineMap);
	}

	/**
	 * Pairs each value with the colour at the same index, e.g. [4,1,0,...] gives bar 0 value 4 in
	 * #B775FF and bar 2 value 0 in #FF703E.
	 */
	public ItemValue[] getItemValue(Integer[] data){
		ItemValue[] values = new ItemValue[data.length];
		ItemValue value = null;
		int size = data.length;
		for (int i = 0; i < size; i++) {
			value = new ItemValue(data[i],barcolors[i]);
			values[i] = value;
		}
		return values;
	}

	/**
	 * 获取饼图的所需的数据。
	 * @return
	 */
	private Map<String, Object> getData(ReportQueryParam param){
		Map<String , Object> resultMap = new HashMap<>();
		List<ItemValue> list = new ArrayList<>();
		List<Map<String, Integer>> result = TaskScheduleParamHelper.getPieChartData(param);
		int count = 0;
		list.add(new ItemValue(TaskPoolTypeEnum.ToBeAllocated.getName(),
				result.get(0).get("num"), TaskPoolTypeEnum.ToBeAllocated.getColor()));
		list.add(new ItemValue(TaskPoolTypeEnum.Processing.getName(),
				result.get(1).get("num"), TaskPoolTypeEnum.Processing.getColor()));
		list.add(new ItemValue(TaskPoolTypeEnum.Completed.getName(),
				result.get(2).get("num"), TaskPoolTypeEnum.Completed.getColor()));
		for (Map<String, Integer> map : result) {
			count += map.get("num");
		}
		resultMap.put("count", count);
		resultMap.put("data", list.toArray(new ItemValue[0]));
		return resultMap;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam){
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sscid.id");
		FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sscid.name");
		if(itemInfoComm == null && itemInfoSche == null){
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择共享中心", "TaskScheduleFormRpt_14", "ssc-task-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Returns true at the first non-zero entry; an empty array returns false, which sends callers
	 * to the direct query.
	 */
	private boolean isNotAllZero(Integer[] data){
		boolean isnotAllZero = false;
		for (Integer test : data) {
			if(test != 0){
				isnotAllZero = true;
				break;
			}
		}
		return isnotAllZero;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Opening is cancelled when the user has no permitted shared centre for task_taskschedule.
		List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),"task_taskschedule", "ssc");
		if (allPermSSC.size() == 0) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "TaskScheduleFormRpt_15", "ssc-task-formplugin"));
		}
	}
}
