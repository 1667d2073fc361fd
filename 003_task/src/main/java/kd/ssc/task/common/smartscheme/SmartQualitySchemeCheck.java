/*
 * Draws quality-check samples from audited task history for one smart check scheme and hands each
 * drawn page to QualityCheckSchemeUtil. executeQualityCheckTask checks the scheme and builds one
 * candidate filter through getPreTaskFilter. It then sizes the sample either as a fixed count or
 * as a percentage of each bill type and task type group. createQualityCheckTask pages through
 * candidates ordered by predictvalue descending, so rows with the highest predicted value are
 * taken first; after each page it creates check tasks and runs dispatching.
 * getExtractedTaskByOtherSchemes supplies the source task ids that the filter leaves out because
 * sample libraries already hold them.
 */
package kd.ssc.task.common.smartscheme;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 *  智能质检执行 用于动态执行的抽检
 */
public class SmartQualitySchemeCheck {
	
	private static Log log = LogFactory.getLog(SmartQualitySchemeCheck.class);
	/**
	 * Columns selected for every sampled page; the DataSet handed to ORMUtil carries only these
	 * fields.
	 */
	private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,tasktypeid,innermsg,apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient,multistate,resttime,level,extenderp,source,auditor,assignid,procinstid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,costwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,unpassreasondesc,iscalculated,qualityresult,creator,personid,autoprocess,sourcetaskid,predictvalue,predictlevel";
	/**
	 * Largest number of rows fetched in one page; a larger sample is split into full pages of this
	 * size plus a remainder.
	 */
	private static final int RUNPAGESIZE = 5000;
	private static Random rand;
	
	static{
		// Prefers the non-blocking native generator and falls back to the default SecureRandom
		// when that algorithm is not available.
		try {
			rand = SecureRandom.getInstance("NativePRNGNonBlocking");
		} catch (NoSuchAlgorithmException e) {
			rand =  new SecureRandom();
		}
	}
	
	
	/**
	 * Returns the number of check tasks created, summed from
	 * QualityCheckSchemeUtil.createQualityCheckTask. It returns 0 when samplingmethod is neither 0
	 * nor 1.
	 */
	public static int executeQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities){
		log.info(String.format("智能质检抽检开始，质检方案【%s】，执行时间：%s",checkScheme.getPkValue(),new Date().getTime()));
		int executeSum = 0 ;
		Object taskBill = checkScheme.get("taskbill");
		Object taskType = checkScheme.get("tasktype");
		Object selectedOrg = checkScheme.get("selectedorg");
		// getPreTaskFilter casts these three values to collections without null checks, so this
		// guard must run before it.
		if(null == taskBill || null == taskType || null == selectedOrg){
			return executeSum;
		}
		QFilter filterPreTask = getPreTaskFilter(checkScheme);
		int samplingMethod = checkScheme.getInt("samplingmethod");
		ORM orm = ORM.create();
		if(1 == samplingMethod){
			//按个数
			int sampleSize = checkScheme.getInt("samplesize");
			int taskCount = orm.queryDataSet("executeQualityCheckTask.getCount", "task_taskhistory", "id", filterPreTask.toArray()).count("id", false);
			// The sample is capped at the candidate count: samplesize 100 with 40 matching tasks
			// draws 40.
			sampleSize = sampleSize > taskCount ? taskCount : sampleSize;
			executeSum = createQualityCheckTask(checkScheme,entities,filterPreTask,orm,sampleSize);
		}else if(0 == samplingMethod){
			// 按比例
			DataSet groupDS = orm.queryDataSet("executeQualityCheckTask.getCount", "task_taskhistory", "billtype,tasktypeid", filterPreTask.toArray(), null).groupBy(new String[]{"billtype","tasktypeid"}).count("num").finish();
			for (Row groupRow : groupDS) {
				Object bilTypeId = groupRow.get("billtype");
				Object taskTypeId = groupRow.get("tasktypeid");
				QFilter filter = new QFilter("billtype", "=", bilTypeId).and(new QFilter("tasktypeid", "=", taskTypeId));
				filter.and(filterPreTask);
				int percentage = checkScheme.getInt("percentage");
				// Integer arithmetic truncates: 7 tasks at 30 percent gives 210/100 = 2. A group
				// whose share falls below one draws nothing, because a count of 0 returns at once.
				int count = groupRow.getInteger("num") * percentage/100;
				executeSum += createQualityCheckTask(checkScheme,entities,filter,orm,count);
			}
		}
		return executeSum;
	}
	
	/**
	 * Creates check tasks from up to needCount candidates that match the filter and returns the
	 * count QualityCheckSchemeUtil reports; a needCount of 0 or less does nothing.
	 */
	private static int createQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities,  QFilter filterPreTask, ORM orm, int needCount) {
		if(needCount <= 0)
			return 0;
		
		int pageNum = 0;
		int start = 0;
		int executeSum = 0;
		// 一次取一个方案一个单据一个任务类型一页任务
		DataSet taskDs = orm.queryDataSet("excuteQualityCheckTask", "task_taskhistory", selectEntityFields, new QFilter[]{filterPreTask}, "predictvalue desc", start, needCount <= RUNPAGESIZE ? needCount : RUNPAGESIZE );
		while(taskDs != null && taskDs.hasNext()){
			executeSum += QualityCheckSchemeUtil.createQualityCheckTask(entities,checkScheme, ORMUtil.toDynamicObjectCollection(taskDs, "task_taskhistory"));
			// Dispatching runs after every page rather than once at the end, so each page's tasks
			// are handed on before the next page is read.
			QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
			// needCount drops by a full page size whatever the page held. With 12000 wanted, pages
			// start at 0, 5000 and 10000 with sizes 5000, 5000 and 2000; needCount then reaches
			// -3000 and the set is closed.
			needCount -= RUNPAGESIZE;
		
			if(needCount > 0){
				pageNum ++;
				start = RUNPAGESIZE * pageNum;
				int temp = needCount <= RUNPAGESIZE ? needCount : RUNPAGESIZE;
				taskDs = orm.queryDataSet("excuteQualityCheckTask", "task_taskhistory", selectEntityFields, filterPreTask.toArray(), "predictvalue desc", start, temp);
			}else taskDs.close();
		}	
		return executeSum;
	}
	
	/**
	 * Builds the candidate filter: task history rows of pool type 2 that are in no sample library,
	 * have passed audit, and match the scheme's ssccenter, organizations, bill types and task
	 * types. Requires ssccenter to be set, and each collection entry to carry fbasedataid_id.
	 */
	private static QFilter getPreTaskFilter(DynamicObject checkScheme){
		Object sscId = checkScheme.getDynamicObject("ssccenter").getPkValue();
		Object taskBill = checkScheme.get("taskbill");
		Object taskType = checkScheme.get("tasktype");
		List<Object> selectedOrgs = ((DynamicObjectCollection)checkScheme.get("selectedorg")).stream().map(org -> org.get("fbasedataid_id")).collect(Collectors.toList());
		String timeRangeType = checkScheme.getString("timeframe");
		Date startDate = checkScheme.getDate("startdate");
		Date endDate = checkScheme.getDate("enddate");
		Map times = TaskDateUtil.getQueryTimeParams(timeRangeType, startDate, endDate);
		String isAutoProcess = checkScheme.getString("isautoprocess");
		boolean isRepeatSample = checkScheme.getBoolean("isrepeatsample");

		QFilter filter = new QFilter("pooltype", "=", "2");
		filter.and(new QFilter("qualitysamplelibrary", "=", 0));
		filter.and(new QFilter("state", "=", TaskStateEnum.AUDIT_PASSED.getValue()));
		filter.and(new QFilter("orgid", "in", selectedOrgs));
		filter.and(new QFilter("sscid", "=", sscId));
		DynamicObjectCollection taskBills = (DynamicObjectCollection) taskBill;
		DynamicObjectCollection taskTypes = (DynamicObjectCollection) taskType;
		List<Object> taskBillIds = taskBills.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());
		List<Object> taskTypeIds = taskTypes.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());
		filter.and(new QFilter("billtype", "in", taskBillIds));
		filter.and(new QFilter("tasktypeid", "in", taskTypeIds));
		// 自动处理类型
		if("0".equals(isAutoProcess) || "1".equals(isAutoProcess)){
			filter.and(new QFilter("autoprocess", "=", isAutoProcess));
		}

		// 是否允许重复抽检
		Object pkValue = checkScheme.getPkValue();
		// When repeat sampling is allowed, only this scheme's libraries are searched, so tasks
		// sampled by other schemes may be drawn again. Otherwise every smart scheme library of the
		// ssc is searched, and all of their tasks are left out.
		Set<Object> extractedTaskIds = getExtractedTaskByOtherSchemes(isRepeatSample ? pkValue : null, sscId);
		// An empty set adds no condition at all instead of an empty not-in list.
		if(extractedTaskIds != null && extractedTaskIds.size()>0){
			QFilter filterExistHistoryTaskId = new QFilter("id", "not in", extractedTaskIds);
			filter.and(filterExistHistoryTaskId);
		}

		// 结束时间过滤
		if(times != null && !times.isEmpty()){
			QFilter filterCompleteTimeBegin = QFilter.of("completetime >= ? AND completetime <= ?", times.get("startdate"), times.get("enddate"));
			filter.and(filterCompleteTimeBegin);
		}
		return filter;
	}

	/**
	 * Returns the sourcetaskid of every task_task and task_taskhistory row that belongs to a
	 * matching sample library. Being a set, an id found in both tables counts once, and the set is
	 * empty when no library matches.
	 */
	private static Set<Object> getExtractedTaskByOtherSchemes(Object checkSchemeId, Object sscId){
		Set<Object> extractedTaskIds = new HashSet<>(16);
		String schemeType = "smartcheckscheme";
		// Libraries are matched by the ssc of their smart check scheme, and also by checkscheme
		// when an id is given.
		QFilter filters = new QFilter(schemeType+".ssc.id", "=", sscId);
		if(checkSchemeId != null){
			filters.and(new QFilter("checkscheme", "=", checkSchemeId));
		}
		List<Object> sampleLibraries = QueryServiceHelper.queryPrimaryKeys("task_qualitysamplelibrary", new QFilter[]{filters}, null, -1);
		if(sampleLibraries != null && !sampleLibraries.isEmpty()){
			QFilter filter = new QFilter("qualitysamplelibrary", "in", sampleLibraries);
			DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,sourcetaskid", new QFilter[]{filter});
			extractedTaskIds = tasks.stream().map(task -> task.get("sourcetaskid")).collect(Collectors.toSet());
			DynamicObjectCollection historyTasks = QueryServiceHelper.query("task_taskhistory", "id,sourcetaskid", new QFilter[]{filter});
			extractedTaskIds.addAll(historyTasks.stream().map(task -> task.get("sourcetaskid")).collect(Collectors.toSet()));
		}
		return extractedTaskIds;
	}
		
}
