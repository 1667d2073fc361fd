/*
 * Produces the rows of the quality-check progress detail report: tasks whose quality result is '0'
 * (the code marks this as not passed), each with its latest message's check point name. The
 * "state" filter item picks the source: "done" reads task history, anything else reads current
 * tasks in the processing pool with state 15 or 16. Both sources are left-joined to message
 * records on task id, then to checking points on point id. A final group-by over the display
 * fields removes duplicate rows. All intermediate datasets are closed in the finally block.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.TaskPoolTypeEnum;

/**
* 质检进度详情报表
*/

public class RptQualityCheckProgressDetailQueryPlugin extends AbstractReportListDataPlugin{
    private static final String ENTITY_TASK = "task_task";
    private static final String ENTITY_TASKHISTORY = "task_taskhistory";
    /**
     * Aliasing orignalperson as personid gives both task entities the same column names, so either
     * branch feeds the same joins.
     */
    private static final String FIELDS_TASKANDTASKHISTORY  = "id,subject, orignalperson as personid,qualitysamplelibrary,state,qualityresult,reformperson,creator,receivetime";
    private static final Log log = LogFactory.getLog(RptQualityCheckProgressDetailQueryPlugin.class);
    // 明细查询结果 columnName
    private String[] detailShowFields = {"id", "subject", "personid", "state", "reformperson", "creator","pointname"};
    
        
    @Override
    public DataSet query(ReportQueryParam rqParam, Object ext) throws Throwable {
		DataSet dsRet = null;
		String state = isHistoryTask(rqParam);
		// With no state filter item, or a blank one, no query runs and null is returned.
		if (StringUtils.isBlank(state)) return dsRet;
		
		DataSet dsTempRet = null, dsTask=null, dsTaskHistory=null, dsMessageRecord = null, dsCheckingPoint=null;
		
		try {
	    	// 查询过滤条件
			List<QFilter> filters = RptQualityCheckCommon.getFilters(rqParam);
									
						
			// Loaded before the branch because both branches join against them.
			dsMessageRecord = RptQualityCheckCommon.getAllMessageRecordDataSet();
			dsCheckingPoint = RptQualityCheckCommon.getAllCheckPointDataSet();
			if ("done".equalsIgnoreCase(state)) {
				// 查询已处理任务(task_taskhistory): taskhistory join messagerecord
				dsTaskHistory = getTaskHistoryDataSet(filters);
	
				// 等于0 , 未通过
				dsTempRet = dsTaskHistory.filter("qualityresult = '0'")
						.join(dsMessageRecord.filter("reviewmethod = '1' and messagetype = '0' and isnewmessage = 1"), JoinType.LEFT)
						.on("id", "taskid")
						.select(new String[] {"id", "subject", "personid", "state", "reformperson", "creator", "pointid", "receivetime"})
						.finish().orderBy(new String[] {"receivetime"});

			} else {			
				// 查询处理中，处理完成任务(task_task): task join messagerecord
				dsTask = getTaskDataSet(filters);
				// Current tasks are narrowed to states 15 and 16 here, in addition to the pool
				// filter added in getTaskDataSet.
				dsTempRet = dsTask.filter("qualityresult = '0' and state in ('15','16')")

						.join(dsMessageRecord.filter("ischeckok = false and isnewmessage = 1"), JoinType.LEFT)
						.on("id", "taskid")
						.select(new String[] {"id", "subject", "personid", "state", "reformperson", "creator", "pointid", "receivetime"})
						.finish().orderBy(new String[] {"receivetime"});
			}
			
			//获取检查项目名称
			dsTempRet = dsTempRet.join(dsCheckingPoint , JoinType.LEFT)
					.on("pointid", "id")
					.select(new String[] {"id", "subject", "personid", "state", "reformperson", "creator", "name as pointname"})
					.finish();

			
			// Grouping collapses repeats, e.g. two matching message rows for one task and the same
			// point yield one report row.
			dsRet = dsTempRet.select(detailShowFields)
					.groupBy(detailShowFields)
					.finish();
		}catch (Exception e) {
			// On failure the error is logged and dsRet is returned, which is null unless the final
			// grouping step already finished.
			log.error("kd.ssc.task.formplugin.rpt.RptQualityCheckProgressDetailQueryPlugin.query错误：" ,e);
			return dsRet;
		}finally {
			// 临时数据集，必须清理
			if (dsTempRet != null) {dsTempRet.close();}
			if (dsTask != null) {dsTask.close();}
			if (dsTaskHistory != null) {dsTaskHistory.close();}
			if (dsMessageRecord != null) {dsMessageRecord.close();}
			if (dsCheckingPoint != null) {dsCheckingPoint.close();}
		}
		
		return dsRet;
	}
    
    
	/**
	 * Returns the string form of the first filter item named "state" (case-insensitive), or null
	 * when there is none.
	 */
	private String isHistoryTask(ReportQueryParam rqParam) {
		FilterInfo filter = rqParam.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("state".equalsIgnoreCase(propName)) {
				String state = itemInfo.getValue().toString();
				return state;
			}
		}
		return null;	
	}
		
	private DataSet getTaskHistoryDataSet(List<QFilter> filters) {
		ORM orm = ORM.create();
		QFilter[] filterArr = new QFilter[filters.size()];
		filterArr = filters.toArray(filterArr);
		DataSet dsRet = orm.queryDataSet(
				"kd.ssc.task.formplugin.rpt.RptUnpassCheckPointQueryPlugin.getTaskDataSet", 
				ENTITY_TASKHISTORY, FIELDS_TASKANDTASKHISTORY, filterArr);

		return dsRet;
	}	
	
	private DataSet getTaskDataSet(List<QFilter> filters) {
		ORM orm = ORM.create();
		// Adds the processing-pool filter to the list the caller passed in, so that list is
		// changed by this call.
		filters.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
		
		QFilter[] filterArr = new QFilter[filters.size()];
		DataSet dsRet = orm.queryDataSet(
				"kd.ssc.task.formplugin.rpt.RptUnpassCheckPointQueryPlugin.getTaskDataSet", 
				ENTITY_TASK, FIELDS_TASKANDTASKHISTORY, filters.toArray(filterArr));

		return dsRet;
	}	    
    
	
	
}
