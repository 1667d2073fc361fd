/*
 * Answers two questions for pending quality-inspection tasks. One is the task type of the history
 * task they were sampled from. The other is the person who handled that source task. prepareData
 * must run after the constructor and before the getters; it fills two maps with batch loads, and
 * the getters answer -1 for any task not in them. The type is kept only for tasks that are marked
 * for automatic processing. Their sample library must also use a check scheme or smart check
 * scheme whose dis rule is intelligent or source-bill rule.
 */
package kd.ssc.task.dis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.CheckSchemaDisParamEnum;

public class QulityJob {

	private static final Log log = LogFactory.getLog(QulityJob.class);
	
	// 待分配任务
	private DynamicObject[] unDisTaskcol = null;
	// 质检样本库实体标识
	private static final String TASK_QUALITYSAMPLELIBRARY = "task_qualitysamplelibrary";
	
	/**
	 * Ids of sample libraries that passed both the automatic-processing test and the dis rule
	 * filter.
	 */
	private Set<Long> qJobAllOrSourcelibSet = new HashSet<Long>();
	
	private static final String TASK_TASHHISTORY = "task_taskhistory";
	
	/**
	 * Pending task id mapped to the task type of its source history task.
	 */
	private Map<Long, Long> taskIdHisTaskType = new HashMap<Long, Long>();
	
	/**
	 * Source task id mapped to the person who handled it.
	 */
	private Map<Long, Long> sourceTaskPerson = new HashMap<Long, Long>();

	private boolean printLog;
	
	/**
	 * With no pending tasks there is nothing to prepare, and the source type and person lookups
	 * answer -1.
	 */
	public void prepareData(){
		if (this.unDisTaskcol == null || this.unDisTaskcol.length == 0) {
			return;
		}
		// Keys: auditQLib holds libraries of automatic-processing quality tasks, qSourceTask holds
		// source task ids of all quality tasks.
		Map<String, Set<Long>> qLibMap = buildAdtQLibs(this.unDisTaskcol);
		
		Set<Long> unDisTaskQLibAudit = qLibMap.get("auditQLib");
		Set<Long> qSourceTaskIds = qLibMap.get("qSourceTask");
		
		QFilter unDisQjobLibrary = new QFilter("id", "in", unDisTaskQLibAudit);
		
		QFilter qJobAllOrSourceSchmFilter = this.buildChkSchmAiSBFilter();
		
		// 不分配处理人任务对应的样本库参数-智能、源单规则
		DynamicObject[] atAdtQjbAiSBLibs = BusinessDataServiceHelper.load(TASK_QUALITYSAMPLELIBRARY, "", new QFilter[] { unDisQjobLibrary, qJobAllOrSourceSchmFilter });
		
		for(DynamicObject qJobAllOrSourcelib : atAdtQjbAiSBLibs){
			this.qJobAllOrSourcelibSet.add(qJobAllOrSourcelib.getLong("id"));
		}
		// 不进行分配处理人的源任务
		Set<Long> undisSourceIds = new HashSet<Long>();
		
		// Maps a source task id back to the index of its pending task; when two tasks share one
		// source task the later index replaces the earlier, so only that task gets a type.
		Map<Long, Integer> unDsTskJbIdIndexMap = new HashMap<Long, Integer>();
		//将符合不分配参数的待分配任务的源任务id放入undisSourceIds set中
		int unDisTaskcolLenth = unDisTaskcol.length;
		for(int index = 0; index < unDisTaskcolLenth; index++){
			DynamicObject unDisTask = unDisTaskcol[index];
			if(this.qJobAllOrSourcelibSet.contains(unDisTask.getLong("qualitysamplelibrary.id"))){
				undisSourceIds.add(unDisTask.getLong("sourcetaskid"));
				unDsTskJbIdIndexMap.put(unDisTask.getLong("sourcetaskid"), index);
			}
		}		
		// The history ids loaded here are the source task ids, so each loaded row points back
		// through the index map.
		QFilter atAdtQjbScTkFilter = new QFilter("id", "in", undisSourceIds);
		//根据源任务id查询任务类型
		DynamicObject[] qJobAllOrSourceHisTasks = BusinessDataServiceHelper.load(TASK_TASHHISTORY, "id,tasktypeid", new QFilter[] { atAdtQjbScTkFilter });
		//根据undsTskJobIdIndexMap中记录的下标记录符合参数值的任务的id和历史表的任务类型
		for(DynamicObject qJobAllOrSourceHisTask : qJobAllOrSourceHisTasks){
			Long hisTaskId = qJobAllOrSourceHisTask.getLong("id");
			Integer unDisTaskIndex = unDsTskJbIdIndexMap.get(hisTaskId);
			if (unDisTaskIndex != null) {
				long unDisTaskID = unDisTaskcol[unDisTaskIndex].getLong("id"); 
				long unDisTaskIDSourceType = qJobAllOrSourceHisTask.getLong("tasktypeid.id");
				this.taskIdHisTaskType.put(unDisTaskID, unDisTaskIDSourceType);
			}			
		}
		// Loaded for every quality task, whether or not it passed the library filter.
		DynamicObject[] sourceTasks = BusinessDataServiceHelper.load(TASK_TASHHISTORY, "id,personid", new QFilter[] { new QFilter("id", "in", qSourceTaskIds)});
		
		for(DynamicObject task : sourceTasks){
			sourceTaskPerson.put(task.getLong("id"), task.getLong("personid.id"));
		}
	}
	
	public QulityJob(DynamicObject[] unDisTaskcol){
		this.unDisTaskcol = unDisTaskcol;
	}
	
	/**
	 * 返回val值
	 * -1:待分配任务的源任务的历史任务表见中无此记录
	 */
	public long getQjobSourceType(DynamicObject task) {
		long id = -1;
		id = task.getLong("id");
		//根据任务id得到源任务的任务类型
		Long hisTaskType = this.taskIdHisTaskType.get(id);
		if (hisTaskType == null) {
			return -1;
		}
		return hisTaskType;
	}
	
	public long getQjobSourcePerson(DynamicObject task){
		long id = task.getLong("sourcetaskid");
		Long person = this.sourceTaskPerson.get(id);
		if(person == null){
			person = -1L;
		}
		return person;
	}
	
	/**
	 * 1.查询所有待分配任务中质检任务的样本库参数为自动审批的源任务ID
	 * 2.得到自动审批的质检样本库
	 * @param unDisTasks
	 * @return
	 */
	private Map<String, Set<Long>> buildAdtQLibs(DynamicObject[] unDisTasks) {
		Set<Long> unDisTaskQLibAudit = new HashSet<Long>(16);
		Set<Long> qSourceTask = new HashSet<Long>(16);
		Map<String, Set<Long>> qLibMap = new HashMap<String, Set<Long>>(2);
		// 如果任务为空
		if (unDisTasks == null || unDisTasks.length == 0) {
			logInfo("待分配任务为null或空");
			return qLibMap;
		}
		// A task with no sample library gives id 0 and is left out of both sets.
		for (DynamicObject unTask : unDisTasks) {
			Long sLib = unTask.getLong("qualitysamplelibrary.id");
			if (isAutoAdtQJb(unTask)) {
				unDisTaskQLibAudit.add(sLib);				
			}
			if (sLib > 0) {
				qSourceTask.add(unTask.getLong("sourcetaskid"));
			}
		}
		qLibMap.put("auditQLib", unDisTaskQLibAudit);
		qLibMap.put("qSourceTask", qSourceTask);
		return qLibMap;
	}
	
	/**
	 * 质检样本库参数不进行处理人分配的过滤参数
	 * 智能、源单规则
	 * @return
	 */
	private QFilter buildChkSchmAiSBFilter() {
		Set<String> chkSchmAiSBSet = new HashSet<String>();
		chkSchmAiSBSet.add(CheckSchemaDisParamEnum.INTELLIGENT.getCode());
		chkSchmAiSBSet.add(CheckSchemaDisParamEnum.SOURCEBILLRULE.getCode());
		// The or makes a library pass when either of its two schemes has one of the two dis rules.
		QFilter chkSchmAiSBFilter = new  QFilter("checkscheme.disrule", "in", chkSchmAiSBSet);
		chkSchmAiSBFilter.or(new QFilter("smartcheckscheme.disrule", "in", chkSchmAiSBSet));
		
		return chkSchmAiSBFilter;
	}
	
	/**
	 * 首先判断待分配任务的自动审批字段是否为true  --true
	 * 然后判断待分配任务的样本库是否为空  --false
	 * @param job
	 * @return
	 */
	public boolean isAutoAdtQJb(DynamicObject job)
	{
		boolean result = false;
		String billNumber = job.getString("billnumber");
		logInfo("当前待分配任务单据编号:" + billNumber + ";");
		boolean isOriJobAD = job.getBoolean("autoprocess");
		logInfo("待分配任务自动审批标志为：" + isOriJobAD);
		boolean isQulityJob = job.getLong("qualitysamplelibrary.id")>0L;
		logInfo("待分配质检样本库为：" + isQulityJob);
		// True only for an automatic-processing task with a sample library id above 0.
		if (isOriJobAD && isQulityJob)
		{
			result = true;
		}
		return result;
	}
	
	private void logInfo(String msg){
		if(printLog){
			log.error(msg);
		}
	}
	
	public void setPrintLog(boolean printLog){
		this.printLog = printLog;
	}
}
