/*
 * Drives the form of the personal task ranking report. On first load it sets filter defaults: a
 * shared-service center chosen from the combo items, a receivetime default, and task-type items
 * limited to that center. The chosen center is kept in the page cache under the
 * rptPersonRankOldSSC key, which the export permission check and the task-type F7 both read.
 * Before each query it puts ranksel and the page id into the filter. After the query it reads
 * per-page data back through RptTaskPersonalRankPlugin to draw a stacked bar chart and fill five
 * user/score labels, and caches the rowCount that processRowData uses to number tail rankings.
 * Closing the form removes the distributed cache entry for the page id.
 */
package kd.ssc.task.formplugin.rpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.ExportExcel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * 个人任务排名表
 */
public class RptTaskPersonalRankFormPlugin extends AbstractReportFormPlugin {
	/**
	 * Page-cache flag; once set, filterContainerInit skips its default setup for the rest of the
	 * page's life.
	 */
	private static final String KEY_RPTPERSONRANK_FIRSTROAD = "rptPersonRankFirstRoad";
	/**
	 * Captured in filterContainerInit so that beforeQuery can later rebuild the task-type combo
	 * items.
	 */
	private List<FilterColumn> commonFilters = null;

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operaction = args.getSource();
		if (operaction instanceof ExportExcel) {
			// Export is checked against the center id stored in the page cache; Long.parseLong
			// throws if that key was never set. Any result other than 1 cancels the export.
			Long userId = RequestContext.get().getCurrUserId();
			Long sscId =Long.parseLong(this.getPageCache().get(CacheKey.getSSCKey("rptPersonRankOldSSC")));
			int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12",
					"ssc", "task_personalrankrpt","4730fc9f000004ae");
			if (isPermission != 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("您没有“个人任务排名表”的“引出”的权限。", "RptTaskPersonalRankFormPlugin_5", "ssc-task-formplugin"));
				args.setCancel(true);
			}
		}
	}

	public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

		for (int j = 0; j < rowData.size(); j++) {
			DynamicObject dyn = rowData.get(j);
			// For tail5 and tail10, ranks count down from the cached rowCount: with rowCount 20,
			// row 0 gets 20 and row 1 gets 19. Any other choice copies fseq. Without a cached
			// rowCount, n is 0, so the ranks become 0, -1, and so on.
			String rankstr = (String) queryParam.getFilter().getFilterItem("ranksel").getValue();
			String rowCount = this.getPageCache().get("rowCount");
			int n = 0;
			if (rowCount != null) {
				n = Integer.parseInt(rowCount);
			}
			if ("tail5".equals(rankstr)) {
				dyn.set("rank", n - j);
			} else if ("tail10".equals(rankstr)) {
				dyn.set("rank", n - j);
			} else {
				dyn.set("rank", dyn.get("fseq"));
			}
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// A new ranking choice refreshes the view so that the report is shown for the new
		// selection.
		if ("ranksel".equals(e.getProperty().getName())) {
			this.getView().refresh();
		}
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter == null) {
			return;
		}
		// Only the first FieldName and Value entries are read; the cache is updated only when the
		// shared-center filter changes to a value different from the cached center.
		String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
		String curValue = (String) currentCommonFilter.get("Value").get(0);
		String oldSSC = this.getPageCache().get(CacheKey.getSSCKey("rptPersonRankOldSSC"));
		if (("sharecenter.id".equals(curFieldName)) && !(curValue.equals(oldSSC))) {
			this.getPageCache().put(CacheKey.getSSCKey("rptPersonRankOldSSC"), curValue);
			Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

			// Task types are tied to a center, so a task-type choice made for the old center is
			// blanked in the custom filter and then removed from the current query parameter.
			customfilter.forEach((filter) -> {
				String fieldName = (String) filter.get("FieldName").get(0);
				if ("tasktype.id".equals(fieldName)) {
					filter.get("Value").set(0, "");
				}
			});

			List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
			Iterator<FilterItemInfo> iterator = filterItems.iterator();
			while (iterator.hasNext()) {
				FilterItemInfo next = iterator.next();
				String propName = next.getPropName();
				if ("tasktype.id".equals(propName)) {
					iterator.remove();
				}
			}
		}
	}

	public void beforeQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("ranksel");
		// A blank ranksel in the model becomes topAll, whether the filter item already exists or
		// has to be added.
		String valueStr = (String) this.getModel().getValue("ranksel");
		if (itemInfo != null) {
			if (valueStr == null || valueStr.trim().equals("")) {
				itemInfo.setValue("topAll");
			} else {
				itemInfo.setValue(valueStr);
			}
		} else {
			if (valueStr == null || valueStr.trim().equals("")) {
				filterInfo.addFilterItem("ranksel", "topAll");
			} else {
				filterInfo.addFilterItem("ranksel", valueStr);
			}
		}
		// The page id travels with the filter; the chart and rank data are later read back by this
		// same page id.
		filterInfo.addFilterItem("pageID", this.getView().getPageId());

		if (commonFilters != null && commonFilters.size() != 0) {
			for (FilterColumn filterColumn : commonFilters) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				String fieldName = commonFilterColumn.getFieldName();
				if ("tasktype".equalsIgnoreCase(fieldName)) {
					FilterInfo oFilterInfo = queryParam.getFilter();
					FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
					if (oItemInfo != null) {
						Object sscFilterValue = oItemInfo.getValue();
						// QCP.in is used here because the shared-center filter value may hold
						// several ids. Unlike filterContainerInit, no enable condition is added.
						QFilter idFilter = new QFilter("orgfield.id", QCP.in, sscFilterValue);
						QFilter judgeFilter = new QFilter("qualityjudge", QCP.equals, "0");
						CommonFilterUtil.resetComboItems(this.getPageCache(), "rptPersonRankTaskType", commonFilterColumn,
								"task_tasktype", idFilter.and(judgeFilter), sscFilterValue, false);
					}
				}
			}
		}

	}

	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
		String sscid = "";
		commonFilters = contInitEvent.getCommonFilterColumns();
		// Defaults are applied only once per page, guarded by the flag that is set in the
		// sharecenter.name branch.
		if (this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTPERSONRANK_FIRSTROAD)) == null) {
			for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				String fieldName = commonFilterColumn.getFieldName();
				if ("sharecenter.name".equalsIgnoreCase(fieldName)) {
					List<ComboItem> sscItems = commonFilterColumn.getComboItems();
					Long orgId = RequestContext.get().getOrgId();
					// The default center is picked from the combo items and the current org, and
					// it is also cached as the old center that the export check and F7 read.
					sscid = TaskRptHelper.getDefSscId(sscItems, orgId);
					commonFilterColumn.setDefaultValue(sscid);// 设置控件的默认值
					commonFilterColumn.setDefValue(sscid);// 设置字段的默认值
					commonFilterColumn.setMustInput(true);
					this.getPageCache().put(CacheKey.getSSCKey("rptPersonRankOldSSC"), sscid);
					this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTPERSONRANK_FIRSTROAD), "true");
				} else if ("receivetime".equalsIgnoreCase(fieldName)) {
					filterColumn.setDefaultValue("63");
				} else if ("tasktype".equalsIgnoreCase(fieldName) && !StringUtils.isEmpty(sscid)) {
					QFilter idFilter = new QFilter("orgfield.id", QCP.equals, Long.valueOf(sscid));
					QFilter judgeFilter = new QFilter("qualityjudge", QCP.equals, "0");
					QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
					CommonFilterUtil.resetComboItems(this.getPageCache(), "rptPersonRankTaskType", commonFilterColumn,
							"task_tasktype", idFilter.and(judgeFilter).and(enableFilter), sscid, false);
				}
			}
		}

	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if ("tasktype.id".equals(args.getFieldName())) {
			// The task-type F7 lists only types of the cached center with qualityjudge 0.
			List<QFilter> filters = args.getQfilters();
			filters.add(new QFilter("orgfield.id", QCP.equals,
					Long.parseLong(this.getPageCache().get(CacheKey.getSSCKey("rptPersonRankOldSSC")))));
			filters.add(new QFilter("qualityjudge", QCP.equals, "0"));
		}
	}

	public void afterQuery(ReportQueryParam queryParam) {
		managerChart(queryParam);
		// 合拼尾数前5、尾数前10
		String rankstr = (String) queryParam.getFilter().getFilterItem("ranksel").getValue();

		// For tail rankings, the query is run once more with top5 and its result is not used.
		// ranksel is then restored so that processRowData still sees the tail choice.
		if (rankstr != null && rankstr.startsWith("tail")) {
			// 按前5重新计算排名
			queryParam.getFilter().getFilterItem("ranksel").setValue("top5");
			new RptTaskPersonalRankPlugin().query(queryParam, null);
			queryParam.getFilter().getFilterItem("ranksel").setValue(rankstr);

		}

		Map<Long, Double> rankList = new RptTaskPersonalRankPlugin().getRankID(this.getView().getPageId());
		// The entry under key -1 holds the row count; auto-unboxing throws if that key is missing.
		double rowCount = rankList.get(-1l);
		// Clears all five user slots and resets their scores to 0.0 before refilling them.
		for (int i = 1; i <= 5; i++) {
			this.getModel().setValue("user" + i, null);
			((Label) this.getControl("username" + i)).setText(null);
			((Label) this.getControl("score" + i)).setText("0.0");
		}
		int i = 0;
		Set<Map.Entry<Long, Double>> entrySet = rankList.entrySet();
		for (Map.Entry<Long, Double> entry : entrySet) {
			// The first entry in iteration order only triggers caching of rowCount. Entries 1 to 5
			// fill slots user1 to user5, entries with key 0 leave their slot empty, and the loop
			// stops after index 5.
			if (i > 5) {
				break;
			}
			if (i == 0) {
				this.getPageCache().put("rowCount", (int) rowCount + "");
			}
			if ((i >= 1) && (entry.getKey() != 0l)) {
				this.getModel().setValue("user" + i, entry.getKey());
				// Reading back the user field yields the loaded user object; if it is null, the
				// labels for that slot stay cleared.
				Object userName = this.getModel().getValue("user" + i);
				if (userName != null) {
					((Label) this.getControl("username" + i))
							.setText(((DynamicObject) userName).getString("name"));
					((Label) this.getControl("score" + i)).setText(String.valueOf(entry.getValue()));
				}
			}
			i++;
		}
	}

	private void managerChart(ReportQueryParam queryParam) {
		// 获取控件
		Chart customchart = (Chart) this.getControl("chart1");
		// 清除数据
		customchart.clearData();
		// 设置标题和提示
		customchart.setShowTitle(false);
		customchart.setShowTooltip(true);
		// 设置显示图例
		customchart.setShowLegend(true);
		customchart.setLegendAlign(XAlign.center, YAlign.bottom);
		// 设置底边距
		customchart.setMargin(Position.bottom, "40px");
		customchart.setMargin(Position.left, "20px");

		// 设置x轴
		Axis xaxis = customchart.createXAxis("", AxisType.category);
		xaxis.setPosition(Position.bottom);

		// axisTick 坐标轴刻度相关设置。
		Map<String, Object> axisTick = new HashMap(1);
		axisTick.put("show", false);
		xaxis.setPropValue("axisTick", axisTick);

		// axisLabel 坐标轴刻度标签的相关设置。
		Map<String, Object> axisLabel = new HashMap(3);
		axisLabel.put("show", true);
		axisLabel.put("interval", 0);
		axisLabel.put("rotate", 0);
		xaxis.setPropValue("axisLabel", axisLabel);

		// 设置第一组柱形图
		BarSeries expireSeries = customchart
				.createBarSeries(ResManager.loadKDString("已完成任务量", "RptTaskPersonalRankFormPlugin_0", "ssc-task-formplugin"));
		// Both series share the stack "sss", so completed and processing counts are drawn on top
		// of each other in one bar per user.
		expireSeries.setStack("sss");
		// 设置柱宽
		expireSeries.setBarWidth("40%");
		// 柱状图颜色
		expireSeries.setColor("#6680fb");
		expireSeries.getLabel().setShow(false);
		// 处理中任务量
		BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("处理中任务量", "RptTaskPersonalRankFormPlugin_1", "ssc-task-formplugin"));
		expireSeries2.setStack("sss");
		expireSeries2.setBarWidth("40%");
		expireSeries2.setColor("#80c342");
		expireSeries2.getLabel().setShow(false);
		ArrayList<Double> l1 = new ArrayList();
		ArrayList<Double> l2 = new ArrayList();
		setChartsData(queryParam, xaxis, l1, l2);

		Axis yAxis = customchart.createYAxis(ResManager.loadKDString("任务量", "RptTaskPersonalRankFormPlugin_2", "ssc-task-formplugin"), AxisType.value);
		// axisTick 坐标轴刻度相关设置。
		yAxis.setPropValue("axisTick", axisTick);

		Double[] yData1 = l1.toArray(new Double[0]);
		Double[] yData2 = l2.toArray(new Double[0]);
		// The y-axis scale is based on the largest stacked total, not on a single series.
		Double maxTask = getMaxNumber(yData1, yData2);

		setYAxisMaxValue(yAxis, maxTask.doubleValue());
		// Reuses the {show:false} map to hide the y-axis line.
		yAxis.setPropValue("axisLine", axisTick);

		expireSeries.setData(yData1);
		expireSeries2.setData(yData2);

		customchart.refresh();
	}

	/**
	 * 获取数据和设置图标x轴和y轴的值
	 */
	private void setChartsData(ReportQueryParam queryParam, Axis xaxis, ArrayList<Double> l1, ArrayList<Double> l2) {
		// 取已完成和处理中的数据，然后设置展示
		Map<String, Double> map = new RptTaskPersonalRankPlugin().getData(this.getView().getPageId(),
				"rankcoefficient");
		Map<String, Double> map2 = new RptTaskPersonalRankPlugin().getData(this.getView().getPageId(),
				"processingrankcoefficient");
		List<String> xDimensions = new ArrayList();
		Set<Map.Entry<String, Double>> entrySet = map.entrySet();
		// Categories are the keys of the completed map. Processing values are looked up by the
		// same key and become 0 when missing, so keys found only in the processing map are not
		// plotted.
		for (Map.Entry<String, Double> entry : entrySet) {
			String key = entry.getKey();
			xDimensions.add(key);
			Double yDate1InMap = map.get(key);
			Double yData2InMap = map2.get(key);
			yDate1InMap = null == yDate1InMap ? 0d : yDate1InMap;
			yData2InMap = null == yData2InMap ? 0d : yData2InMap;
			l1.add(yDate1InMap);
			l2.add(yData2InMap);
		}
		// Pads the axis to at least 10 categories with blank labels; with 3 users, 7 empty slots
		// follow.
		for (int i = xDimensions.size(); i < 10; i++) {
			xDimensions.add("");
		}
		xaxis.setCategorys(xDimensions);
	}

	/**
	 * @Description 设置y轴最大值
	 */
	private void setYAxisMaxValue(Axis yAxis, double maxTask) {
		double baseParam;
		// The step grows with the range; note that exactly 50000 falls into the 10000-step branch.
		if (maxTask <= 100) {
			baseParam = 25;
		} else if (maxTask > 100 && maxTask <= 500) {
			baseParam = 50;
		} else if (maxTask > 500 && maxTask <= 1000) {
			baseParam = 100;
		} else if (maxTask > 1000 && maxTask <= 5000) {
			baseParam = 500;
		} else if (maxTask > 5000 && maxTask <= 10000) {
			baseParam = 1000;
		} else if (maxTask > 10000 && maxTask <= 50000) {
			baseParam = 5000;
		} else if (maxTask >= 50000 && maxTask < 100000) {
			baseParam = 10000;
		} else {
			baseParam = 50000;
		}
		Double yMaxValue;
		// A nonzero maximum that is already a multiple of the step is kept. Otherwise it is
		// rounded up: 230 with step 50 gives floorDiv 4, plus 1, times 50, which is 250 with
		// interval 50. A value of 300 stays 300 with interval 60.
		if (BigDecimal.valueOf(maxTask).compareTo(new BigDecimal(0))!=0 && BigDecimal.valueOf(maxTask % baseParam).compareTo(new BigDecimal(0)) == 0){
			yMaxValue = maxTask;
		} else {
			yMaxValue = (Math.floorDiv((long) maxTask, (long) baseParam) + 1) * baseParam;
		}

		Double interval = yMaxValue / 5;
		// Below 10, the axis is fixed at 10 and no interval is set.
		if (maxTask<10){
			yAxis.setMax(10);
		}else{
			yAxis.setMax(yMaxValue);
			yAxis.setInterval(interval);
		}
	}

	/**
	 * 返回最大值
	 */
	private Double getMaxNumber(Double[] data1, Double[] data2) {
		// An empty first series gives 10, which setYAxisMaxValue treats as at least 10.
		if (data1 == null || data1.length == 0) {
			return 10D;
		}
		Double max = data1[0];
		// Starts from data1[0] alone and then takes the largest pairwise sum, stopping at the
		// shorter array or the first null. For {3,5} and {4,1} the sums 7 and 6 give a maximum of
		// 7.
		for (int i = 0; i < data1.length && i < data2.length; i++) {
			if (data2[i] == null || data1[i] == null) {
				break;
			}
			max = Math.max((data1[i] + data2[i]), max);
		}
		return max;

	}

	/**
	 * 必须选择共享中心.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");
		FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");
		// Either the id form or the name form of the shared-center filter is enough for the query
		// to proceed.
		if ((itemInfoComm == null) && (itemInfoSche == null)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择共享中心", "RptTaskPersonalRankFormPlugin_3", "ssc-task-formplugin"));
			return false;
		}
		return true;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String pageID = getView().getPageId();

		if (!StringUtils.isEmpty(pageID)) {
			// Drops the per-page entry kept in the distributed cache under the page id, which is
			// the same id that beforeQuery put into the filter.
			SscDistributeCache.remove(pageID);

		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_personalrankrpt", "ssc");
		// The form does not open when the user holds this report's permission in no shared-service
		// center.
		if(allPermSSC.size()==0){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptTaskPersonalRankFormPlugin_4", "ssc-task-formplugin"));
		}
	}
}
