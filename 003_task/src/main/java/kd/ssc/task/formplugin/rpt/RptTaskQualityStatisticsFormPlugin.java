/*
 * Drives a task quality statistics report that is scoped to shared service centers. The first time
 * the filter panel initializes, it picks a default center, either from filters passed to the form
 * or from the center combo items and the current org. It stores that center in the page cache
 * under the "old SSC" key, together with a first-load flag, and fills the org and task type combos
 * for it. Searching with a different center overwrites the cached center, blanks the task type and
 * org values, and drops stale query items. beforeQuery fills in the dimension filter and rebuilds
 * the dependent combos, and processRowData turns counts into percentages. Export and form opening
 * each require a permission check.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.ExportExcel;
import kd.bos.list.ControlContext;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

public class RptTaskQualityStatisticsFormPlugin extends AbstractReportFormPlugin {
	
	/**
	 * 是否是首次进入报表
	 */
	private static final String KEY_RPTTASKQUALITY_FIRST_ROAD = "rptTaskQualityFirstRoad";
	
	/** 统计维度 */
	private static final String DIMENSION = "dimension";
	
	/**
	 * Dimension values for the dimension field; a null selection or ALLDIM is expanded by
	 * beforeQuery into the other four.
	 */
	private static final String ALLDIM = "alldim";
	private static final String ORGDIM = "orgdim";
	private static final String TASKTYPEDIM = "tasktypedim";
	private static final String BUSSINESSBILLDIM = "bussinessbilldim";
	private static final String HANDLEPERSONDIM = "handlepersondim";
	
	/** 暂存的控件 **/
    private List<FilterColumn> commonFilters =  null;
	

	//引出事件权限控制
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The base handling runs first; for any other operation source the method does nothing
		// more.
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if(source instanceof ExportExcel){
			Long userId = RequestContext.get().getCurrUserId();
			// Export is checked against every center of the queried center filter, or against the
			// cached current center when the query has none. parseLong throws if nothing has been
			// cached under that key.
			FilterItemInfo sscItem = this.getQueryParam().getFilter().getFilterItem("sharecenter.id");
			Object sscValue = sscItem == null ? this.getPageCache().get(CacheKey.getSSCKey("rptTaskQualityOldSSC")) : sscItem.getValue();
			for (Object ssc : sscValue instanceof List ? (List<?>) sscValue : Collections.singletonList(sscValue)) {
				Long sscId = Long.parseLong(String.valueOf(ssc));
			
				// Only a result of 1 lets the loop continue. The first center that fails shows the
				// error and cancels the whole export, even if other centers would pass.
				int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", "ssc", "task_qualitystatisticsrpt", "4730fc9f000004ae");
			
				if(isPermission != 1){
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“任务质量统计表”的“引出”的权限。", "RptTaskQualityStatisticsFormPlugin_2", "ssc-task-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
		
	}
	
	@Override
	public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam)
	{
		// Each row is changed in place by adding percentage rates computed from its counts. For
		// example, taskcount 40 and unpasscount 3 give an unpassrate of 100.0*3/40 = 7.5. Each
		// count is cast to Integer and then unboxed, so a null count throws.
		Iterator<DynamicObject> iter = rowData.iterator();
		while (iter.hasNext())
		{
			DynamicObject dyn = iter.next();
			// 总数
			int taskcount = (Integer) dyn.get("taskcount");
			// 不通过数
			int unpasscount = (Integer) dyn.get("unpasscount");
			// 退回数
			int returncount = (Integer) dyn.get("returncount");
			// 挂账数
			int pendingcount = (Integer) dyn.get("pendingcount");
			// 异常数
			int exceptioncount = (Integer) dyn.get("exceptioncount");
			
			// With zero tasks the rates are not set, which avoids NaN or infinite values from
			// dividing by zero.
			if(taskcount>0){
				dyn.set("unpassrate",(100.0*unpasscount)/(double)taskcount);
				dyn.set("returnrate",(100.0*returncount)/(double)taskcount);
				dyn.set("pendingrate",(100.0*pendingcount)/(double)taskcount);
				dyn.set("exceptionrate",(100.0*exceptioncount)/(double)taskcount);
			}
		}
	}
	
	@Override// 过滤器容器查询按钮的点击事件
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args)
	{
		super.filterContainerSearchClick(args);
		
		// 过滤器里的当前过滤条件
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if(currentCommonFilter == null){
        	return;
        }
        // 当前过滤条件字段名
        String curFieldName = (String)currentCommonFilter.get("FieldName").get(0);
        // 当前过滤条件值
        String curValue = (String)currentCommonFilter.get("Value").get(0);
        String oldSsc = this.getPageCache().get(CacheKey.getSSCKey("rptTaskQualityOldSSC"));
        // Dependent filters are reset only when the center field changes to a new value; searching
        // again with the same center returns early and keeps them.
        if("sharecenter.id".equals(curFieldName)){
        	if(curValue.equals(oldSsc)){
        		return;
        	}
        	// The new center becomes the cached one that the F7 task type filter and the export
        	// check read later.
        	this.getPageCache().put(CacheKey.getSSCKey("rptTaskQualityOldSSC"), curValue);
        	
        	Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            // Task type and org choices belonged to the previous center, so their first values are
            // blanked in the submitted filter values.
            customfilter.forEach(filter -> {
            	String fieldName = (String)filter.get("FieldName").get(0);
            	if("tasktype.id".equals(fieldName)){
            		filter.get("Value").set(0, "");
            	}
            	if("org.id".equals(fieldName)){
            		filter.get("Value").set(0, "");
            	}
            	
            });
            
            // Only the center and receive time items survive in this plugin's current query
            // filter, so conditions tied to the old center are not reused.
            List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while(iterator.hasNext()){
            	FilterItemInfo next = iterator.next();
            	String propName = next.getPropName();
            	if(!"sharecenter.id".equals(propName) &&
            			!"receivetime".equals(propName)){
            		iterator.remove();
            	}
            }
            

        }
		
	}
	
	/**
	 * Runs before each query. It forces the dimension filter to match the model's dimension field,
	 * then refreshes the org and task type combos for the queried center.
	 */
	public void beforeQuery(ReportQueryParam queryParam)
	{
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem(DIMENSION);
		String valueStr = (String) getModel().getValue(DIMENSION);
		// 如果没有选择统计维度，则默认是所有维度
		if (valueStr == null || ALLDIM.equals(valueStr.trim())) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(TASKTYPEDIM);
			list.add(ORGDIM);
			list.add(HANDLEPERSONDIM);
			list.add(BUSSINESSBILLDIM);
			// An existing dimension item is overwritten rather than added again, so repeated
			// queries do not stack duplicate items.
			if (null != itemInfo)
			{
				itemInfo.setValue(list);
			}
			else
			{
				filterInfo.addFilterItem(DIMENSION, list, "in");
			}
		} else {
			List<String> dimensionList = new ArrayList<String>();
			dimensionList.add(valueStr);
			
			if (null != itemInfo)
			{
				itemInfo.setValue(dimensionList);
			}
			else
			{
				filterInfo.addFilterItem(DIMENSION, dimensionList, "in");
			}
		}
		
		// commonFilters is only filled by filterContainerInit; until then no combo lists are
		// rebuilt.
		if(commonFilters == null || commonFilters.size() ==0)
            return;
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
			if ("tasktype".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if( oItemInfo != null ){
                    String comType = oItemInfo.getCompareType();
                    Object sscFilterValue = oItemInfo.getValue();
                    // The center item's compare type is reused, so a multi-center condition
                    // applies to task types the same way.
                    QFilter idFilter = new QFilter("orgfield.id", comType, sscFilterValue);
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityTaskType",
                    		commonFilterColumn,"task_tasktype",idFilter.and(judgeFilter),sscFilterValue, false);
                }
            } else if ("org".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if( oItemInfo != null ){
                    Object sscFilterValue = oItemInfo.getValue();
                    
                    QFilter filter = null;
                    // For a list of centers, the depute-org filter of the first center is combined
                    // through or with the filter of each later center. The list must be non-empty,
                    // because element 0 is read unconditionally.
                    if(sscFilterValue instanceof List) {
                        List<Long> sscValues = (List<Long>) sscFilterValue;
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(0));
                        for (int i = 1; i < sscValues.size(); i++) {
                            filter.or(CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(i)));
                        }
                    } else {
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscFilterValue);
                    }
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityOrg",
                    		commonFilterColumn, "bos_org", filter, sscFilterValue, false);
                }
            }
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Any change of the statistics dimension refreshes the whole view.
		if (DIMENSION.equals(propertyName)) {
			this.getView().refresh();
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");//共享中心
		FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");//共享中心名称
		
		// A query runs only when the filter carries either the center id or the center name;
		// otherwise a tip is shown and the query is refused.
		if(itemInfoComm == null && itemInfoSche == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心",
					"RptTaskQualityStatisticsFormPlugin_0", "ssc-task-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);	
		
		// sscid changes only in the sharecenter.name case. The org and tasktype cases read its
		// current value, so if they come before that column they use "-1".
		String sscid = "-1";
		
		 // 过滤器里的有权限的字段
        this.commonFilters = contInitEvent.getCommonFilterColumns();
        
        // The first-load flag makes this default setup run once per page; later inits keep the
        // user's current choices.
        if(this.getPageCache().get(CacheKey.getSSCKey("rptTaskQualityFirstRoad")) == null){
            for (FilterColumn filterColumn : commonFilters) {
            	
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                switch (fieldName) {
                case "sharecenter.name":
                	ControlContext context = commonFilterColumn.getContext();
                	ControlFilters controlFilters = context.getControlFilters();
                	
                	// Without passed control filters, the default center is taken from the combo
                	// items and the current org; otherwise the first value of the passed
                	// sharecenter.id filter is used.
                	if(controlFilters == null){
                		// 未传入过滤条件时，获取默认共享中心
                		List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                		Long orgId = RequestContext.get().getOrgId();
                		sscid = TaskRptHelper.getDefSscId(sscItems, orgId);
                	}else{
                		// 使用传入的共享中心
                		List<Object> filter = controlFilters.getFilter("sharecenter.id");
                		sscid = String.valueOf(filter.get(0));
                	}
                	this.getPageCache().put(CacheKey.getSSCKey("rptTaskQualityOldSSC"), sscid);
                	this.getPageCache().put(CacheKey.getSSCKey("rptTaskQualityFirstRoad"), "true");
                	
                	//设置默认值
                	commonFilterColumn.setDefaultValue(sscid);
                	commonFilterColumn.setDefValue(sscid);
                	// 设置选项为必填项
                    commonFilterColumn.setMustInput(true);
                	
                	break;
                case "org":
                	//默认服务单位列表：单位服务关系，过滤逻辑是代表单位
                	QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscid);
                	CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityOrg", commonFilterColumn,"bos_org", filter, sscid, false);
                	break;
                case "tasktype":
                	// 默认任务类型列表
                	if(StringUtils.isNotBlank(sscid)){
                		// Long.valueOf throws when sscid is not numeric; the initial "-1" still
                		// parses.
                		QFilter idFilter = new QFilter("orgfield.id", "=", Long.valueOf(sscid));
                        QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                        CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityTaskType",
                        		commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscid, false);
                	}
                	break;
                case "receivetime":
                	// 默认接收时间范围
                	filterColumn.setDefaultValue("92");
                	break;
                }
            }
        }
	}
	
	/**
	 * When picking a task type through F7, the choices are limited to the cached center and
	 * qualityjudge "0", the same conditions used for the task type combo lists. Nothing is added
	 * when no center is cached.
	 */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args)
	{
		super.filterContainerBeforeF7Select(args);
		String name = args.getFieldName();
		
		List<QFilter> qfilters = args.getQfilters();
		
		String sscIDStr = this.getPageCache().get(CacheKey.getSSCKey("rptTaskQualityOldSSC"));
		if (kd.bos.util.StringUtils.isNotEmpty(sscIDStr) && "tasktype.id".equals(name)){		
			QFilter fil = new QFilter("orgfield", "=", Long.valueOf(sscIDStr));
			qfilters.add(fil);
			QFilter fil2 = new QFilter("qualityjudge", "=", "0");
			qfilters.add(fil2);
			
		}
	}
	
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		super.setSortAndFilter(list);
		
		for (SortAndFilterEvent event : list) {
			// The personid column can be filtered but not sorted; other columns keep the base
			// settings.
			if ("personid".equals(event.getColumnName())) {
				// 该列头不显示排序功能
				event.setSort(false);
				// 该列头显示过滤功能
				event.setFilter(true);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The form does not open when the current user has no center that grants permission for
		// this report.
		List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_qualitystatisticsrpt", "ssc");
		if(allPermSSC.size() == 0){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptTaskQualityStatisticsFormPlugin_1", "ssc-task-formplugin", new Object[0]));
		}
	}
	
	
	
}
