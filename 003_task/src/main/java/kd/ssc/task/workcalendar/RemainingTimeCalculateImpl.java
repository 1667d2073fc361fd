/*
 * Computes, for each task, the work time used and the time remaining against its time limit, and
 * writes the result to t_tk_task as an expiry state of "1" (within limit), "3" (inside the warning
 * window) or "2" (past the limit). getCalculateJob or getCalculateQuaCheckJob builds a DataSet
 * with each task's receive time, shared center, limit, warning time and latest priority change.
 * parseJobData turns that DataSet into SimpleJob objects plus each job's state-change records.
 * getReminderTimeMap measures time on a WorkDateUtil calendar cached per shared center and
 * subtracts paused intervals. updateToDB or updateToDB2 then writes the results in batches of 500.
 */
package kd.ssc.task.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

public class RemainingTimeCalculateImpl implements RemainingTimeCalculate {

	private static final Log logger = LogFactory.getLog(RemainingTimeCalculateImpl.class);

	/**
	 * Reassigned for every job inside getReminderTimeMap, so the instance field holds only the
	 * last job's result; the method writes through instance state rather than a local variable.
	 */
	private RemainingTimeInfo remainingTimeInfo = null;

	private static final String T_TK_TASK = "task_task";

	/**
	 * Work calendars keyed by shared-center id, built on first use and never cleared. A calendar's
	 * end date is fixed when it is built, and later calls on the same instance reuse it.
	 */
	private Map<Long, WorkDateUtil> instanceMap = new HashMap<>();

	@Override
	public void calRemainingTime(List<Long> jobIds) {
		// A null filter list means only the id filter applies; the results go to FRestTime and
		// FExpireState through calRemainingTime(DataSet).
		DataSet dataset = getCalculateJob(jobIds,null);
				
		calRemainingTime(dataset);
	}
	
	@Override
	public void calRemainTimeOfQuaCheckTask(List<Long> jobIds) {
	    // Quality-check tasks take their limit and warning time from the check scheme and have no
	    // priority-change time, so their remaining time always counts from the receive time.
	    DataSet quaCheckJobData = getCalculateQuaCheckJob(jobIds,null);
	    
	    Map<Long, RemainingTimeInfo> remainingTimeInfo = calRemainingTime(quaCheckJobData);
	    
	    // The full per-task result map, including expiry states, is handed on after the database
	    // update has run.
	    QualityCheckSchemeUtil.changeQualitySampleLib(remainingTimeInfo);
	}

	/**
	 * 计算需要计算剩余时间的任务
	 * @param filters
	 */
	@Override
	public void calRemainingTimeWithQFilter(List<QFilter> filters) {

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

		long begin = System.currentTimeMillis();
		// With jobIds null, only the caller's filters restrict the tasks; the list is not
		// extended.
		DataSet dataset = getCalculateJob(null,filters);
		parseJobData(jobId_simpleJob,jobId_simpleJobStaTimList,dataset);
		Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);
		long end = System.currentTimeMillis();
		logger.info(String.format("计算过程耗时：begin:%s == end:%s  == total time:%s",begin,end,(end-begin)));

		begin = System.currentTimeMillis();
		updateToDB(remainingTime);
		end = System.currentTimeMillis();
		logger.info(String.format("update方法：begin:%s == end:%s  == total time:%s",begin,end,(end-begin)));
	}

	@Override
	public void calCompletedTime(List<Long> jobIds){

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();
		// Same computation as getRemainingTime, but updateToDB2 stores the expiry state and the
		// used time (FCostWaitTime) instead of the remaining time.
		DataSet dateset = getCalculateJob(jobIds,null);
		parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset);
		Map<Long, RemainingTimeInfo> remainingTime=getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);
		//更新已完成时间到数据库
		updateToDB2(remainingTime);

	}

	/**
	 * 通过ID列表获取任务时间信息
	 */
	@Override
	public Map<Long, RemainingTimeInfo> getRemainingTime(List<Long> jobIds) {

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

		// Read-only: the map is computed and returned without writing to the database. Jobs
		// skipped during calculation have no entry.
		DataSet dateset = getCalculateJob(jobIds,null);
		parseJobData(jobId_simpleJob,jobId_simpleJobStaTimList,dateset);

		Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);

		return remainingTime;
	}

	/**
	 * 统计超期任务
	 */
	@Override
	public Map<String, List<Long>> countExpiredJob(List<QFilter> filters){


		Map<String, List<Long>> map = new HashMap<>();
		List<Long> OutOfDate = new ArrayList<>();
		List<Long> InOfDate = new ArrayList<>();

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

		DataSet dateset = getCalculateJob(null,filters);

		parseJobData(jobId_simpleJob,jobId_simpleJobStaTimList,dateset);

		Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);

		// Only expiry state "2" counts as overdue; "1" and "3" both go to InOfDate. Jobs dropped
		// by getReminderTimeMap (no shared center, no calendar, calculation error) appear in
		// neither list.
		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();

			if (remainingTimeInfo.getExpireState().equals("2")) { //超期任务
				OutOfDate.add(jobId);
			} else {
				InOfDate.add(jobId);
			}
		}

		map.put("OutOfDate",OutOfDate);
		map.put("InOfDate",InOfDate);

		return map;
	}

	/**
	 * 获取某一状态的超期任务
	 */
	@Override
	public List<Long> countExpiredJob(List<QFilter> filters,String expireState) {

		List<Long> ids = new ArrayList<>();

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

		DataSet dateset = getCalculateJob(null,filters);

		parseJobData(jobId_simpleJob,jobId_simpleJobStaTimList,dateset);

		Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);

		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();

			// expireState must be non-null, since equals is called on it. Every entry in the map
			// has a state, because a job is only stored after its state is set.
			if (expireState.equals(remainingTimeInfo.getExpireState())){
				ids.add(jobId);
			}
		}

		return ids;
	}


	/**
	 * 获取需要计算的数据
	 */
	private DataSet getCalculateJob(List<Long> jobIds,List<QFilter> qfilter) {

		if(qfilter==null){
			qfilter = new ArrayList<>();
		}

		// When the caller passes a filter list together with ids, the id filter is appended to the
		// caller's own list.
		if(jobIds != null) {
			QFilter fjobId = new QFilter("id", "in", jobIds);
			qfilter.add(fjobId);
		}
		QFilter[] filter = qfilter.toArray(new QFilter[0]);

		ORM orm = ORM.create();

		String selectField1 = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
		// Unfiltered read of every level entry of the task bill configuration: priority, time
		// limit (timeliness) and warning time per level.
		DataSet dataSet1= orm.queryDataSet("ssc.getCreateRule", "task_taskbill_child",selectField1,null);

		//获取任务对象
		String selectField="id,receivetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,billtype.entryentity.childpkid childpkid";
		// Each task is expanded by the rows of its bill type's entries. The filter keeps only
		// entries whose task type equals the task's own type.
		DataSet dataSet2 = orm.queryDataSet("ssc.getCalculateJob","task_task",selectField,filter)
				.filter("tasktypeid.id = childtasktype");
		// Joins the matching config entry, then keeps the row whose priority equals the task's
		// level. The result gives the limit and warning time for that level.
		DataSet dataSet = dataSet2.join(dataSet1).on("childpkid","id")
				.select(new String[]{"id","receivetime","tasklevelid.id","sscid"}, new String[]{"priority","timeliness","warntime"})
				.finish().filter("tasklevelid.id = priority");

		//获取任务优先级改变时间
		String selectfield2="job,changetime";
		// One row per job, holding its latest priority-change time.
		DataSet dataSet_pri =orm.queryDataSet("ssc.getJobPriorityChange","task_prioritychangerecord",selectfield2,null)
				.groupBy(new String[]{"job"})
				.max("changetime").finish();

		// The left join keeps tasks that never changed priority; their changetime is null, which
		// sends getReminderTimeMap down the receive-time branch.
		DataSet resultSet = dataSet.join(dataSet_pri, JoinType.LEFT).on("id", "job")
				.select(new String[]{"id", "receivetime","sscid", "timeliness", "warntime"}, new String[]{"changetime"})
				.finish();
		return resultSet;
	}

	/**
	 * 获取需要计算的质检任务（不考虑优先级变更，变更时间字段置空）
	 */
	private DataSet getCalculateQuaCheckJob(List<Long> jobIds,List<QFilter> qfilter) {
	    if(qfilter==null){
            qfilter = new ArrayList<>();
        }
        // The quality-check type filter is added only together with an id list.
        if(jobIds != null) {
            QFilter fjobId = new QFilter("id", "in", jobIds);
            QFilter qualityFil= new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
            qfilter.add(fjobId);
            qfilter.add(qualityFil);
        }
        String algoKey = "RemainingTimeCalculateImpl.getCalculateQualityJob()";
        // The check-scheme fields are aliased to timeliness and warntime so parseJobData can read
        // them under the same column names as ordinary tasks.
        String selectFields = 
                "id,receivetime,sscid,"
                + "qualitysamplelibrary.checkscheme.taskduration as timeliness,"
                + "qualitysamplelibrary.checkscheme.warningtime warntime";
        DataSet taskData = QueryServiceHelper.queryDataSet(
                    algoKey, T_TK_TASK, 
                    selectFields, 
                    qfilter.toArray(new QFilter[qfilter.size()]), null);
        
        // parseJobData reads a changetime column, so an all-null one is added to match the shape
        // of getCalculateJob's result.
        return taskData.addNullField("changetime");
	}

	/**
	 * 根据数据组装model，计算剩余时间和预期状态，并更新到数据库
	 * @param taskPrepareData 待计算的任务数据
	 * @return 返回结构Map形式：key:taskid，value:剩余时间信息
	 */
	private Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskPrepareData) {

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

		parseJobData(jobId_simpleJob,jobId_simpleJobStaTimList,taskPrepareData);
		// Jobs that fail or are skipped are left out of the map, so their database rows are not
		// touched.
		Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);

		updateToDB(remainingTime);
		return remainingTime;
	}

	/**
	 * 计算剩余时间
	 */
	private Map<Long, RemainingTimeInfo> getReminderTimeMap(Map<Long, SimpleJob> jobId_simpleJob,
			Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList) {
		Map<Long, RemainingTimeInfo> jobId_reminderTime = new HashMap<>(16);
		if (jobId_simpleJob != null && !jobId_simpleJob.isEmpty()) {
			// 遍历
			for (Map.Entry<Long, SimpleJob> entry : jobId_simpleJob.entrySet()) {
				remainingTimeInfo = new RemainingTimeInfo();
				
				long jobId = entry.getKey();
				SimpleJob simpleJob = entry.getValue();
				// May be null when the job has no state-change records; getStateChangeCost then
				// returns 0.
				List<SimpleJobStateTime> listSimpleJobStateTime = jobId_simpleJobStaTimList.get(jobId);
				
				WorkDateUtil util = null;
				// A zero shared-center id means no calendar can be chosen, so the job gets no
				// result.
				if(simpleJob.getShareCenterId()==0L) {
					logger.info("该任务没有设置共享中心组织,继续下条任务计算！任务ID："+jobId);
					continue;
				}
				try {
					//按共享中心缓存工作日历（取最早接收的任务的接收时间作为开始时间）
					util = instanceMap.get(simpleJob.getShareCenterId());
					if(util==null) {
						Date startDate = getStartDate(simpleJob.getShareCenterId());
						util = WorkDateUtil.getInstance(simpleJob.getShareCenterId(),startDate,new Date(System.currentTimeMillis()));
						instanceMap.put(simpleJob.getShareCenterId(), util);
					}
				}catch(Exception e) {
					logger.info("初始化共享中心出错！任务ID"+jobId+"==错误信息："+Arrays.toString(e.getStackTrace()));
				}
				
				// If calendar building threw, the job is skipped after the log entry.
				if(util==null) {
					continue;
				}
				long costTime_rec = 0;//自接收至今未去掉暂停改派补派时长
				long limitTime = 0;//限制时长
				long remainTime = 0;//剩余时长
				long allCostTime = 0;//已用时长
				try {
					// A null limit counts as 0 hours, so any used time makes the remaining time
					// negative and the job overdue. Example: 8 hours becomes 28,800,000 ms.
					limitTime = hourToMillisecond(simpleJob.getTaskduration() == null ? 0 : simpleJob.getTaskduration().doubleValue());
					//判断该单子改变等级后的状态改变记录实体计算产出
					if (simpleJob.getChangeTime() != null) {
						List<SimpleJobStateTime> simpleJobStateFromChange = getSimpleJobStateFromChange(listSimpleJobStateTime, simpleJob.getChangeTime());
						long costTime_pro = util.calWorkTime(simpleJob.getChangeTime(), new Date(System.currentTimeMillis()),0);//改变等级到目前未去掉暂停改派补派时长
						long stateChangeCost = getStateChangeCost(simpleJobStateFromChange,util);
						costTime_rec = util.calWorkTime(simpleJob.getReceiveTime(), new Date(System.currentTimeMillis()),0);//接收到目前未去掉暂停改派补派时长
						long allStateChangeCost = getStateChangeCost(listSimpleJobStateTime,util);
						long costTime = costTime_pro - stateChangeCost;//已用时间
						remainTime = limitTime - costTime;//剩余时间
						allCostTime = costTime_rec - allStateChangeCost;//得出受理到目前的已用时间
					} else {//未大于任何一个等级的情况
						// Example: 10 calendar work hours since receipt, 3 of them paused, limit 8
						// → used 7 h, remaining 1 h.
						costTime_rec = util.calWorkTime(simpleJob.getReceiveTime(), new Date(System.currentTimeMillis()),0);//接受到现在减去暂停等经过的时间
						long stateChangeCost = getStateChangeCost(listSimpleJobStateTime,util); //得出在暂停中的时间与已完成做对比得出真实已用时间
						allCostTime = costTime_rec - stateChangeCost;
						remainTime = limitTime - allCostTime;
					}
					//已用时间至少为36秒
					if(allCostTime<(1000L*60*60/100)) {
						allCostTime = 1000*60*60/100;
					}
					// Converted to hours and rounded to two places, half up. For example,
					// 5,400,000 ms gives 1.50.
					remainingTimeInfo.setReminderTime(BigDecimal.valueOf(millisecondToHour(remainTime)).setScale(2,RoundingMode.HALF_UP));//剩余时间小时
					remainingTimeInfo.setCostWorkTime(BigDecimal.valueOf(millisecondToHour(allCostTime)).setScale(2,RoundingMode.HALF_UP));//已用时间小时（共享中心工作日历）
					
					//预期计算
					BigDecimal tipLimit = simpleJob.getTipLimit();
					BigDecimal remainTime2 = remainingTimeInfo.getReminderTime();//剩余
					String expireState = null;
					// Compares the rounded value. A remainder of 10 seconds (about 0.0028 h)
					// rounds to 0.00 and already counts as overdue.
					if (remainTime2.compareTo(new BigDecimal("0")) <= 0) {
						expireState = "2";// 已经超期了
					} else if (tipLimit != null && remainTime2.compareTo(tipLimit) < 0) {//剩余时间小于预警时长
						expireState = "3";// 即将超期了
					} else {
						expireState = "1";// 未到预期
					}
					remainingTimeInfo.setExpireState(expireState);
				}catch(Exception e) {
					// A failing job is logged and left out of the result, so its stored values
					// stay as they were.
					logger.error("任务:"+jobId+"计算剩余时间时出错==错误信息："+e.getCause(),e);
					continue;
				}
				jobId_reminderTime.put(jobId, remainingTimeInfo);
			}
		}
		return jobId_reminderTime;
	}

	private List<SimpleJobStateTime> getSimpleJobStateFromChange(List<SimpleJobStateTime> listSimpleJobStateTime,
			Timestamp priChangeTime) {
		List<SimpleJobStateTime> list = new ArrayList<>();
		if (listSimpleJobStateTime == null) {
			return list;
		}
		// Keeps only records strictly after the priority change; a record at exactly the same
		// instant is excluded.
		for (SimpleJobStateTime s : listSimpleJobStateTime) {
			Timestamp time = s.getChangeTime();
			if (time.after(priChangeTime)) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * 取最早接收的任务的接收时间作为工作日历计算的开始时间
	 */
	private Date getStartDate(Long sscId) {
		// Start of every work calendar: the receive time of one task_task row, matching pool type
		// 1 and state 0, 1, 2 or 7.
		Date startDate = null;
		QFilter fjobtype = new QFilter("pooltype", "=", "1");
		QFilter fjobstate1 = new QFilter("state", "=", "1");
		QFilter fjobstate2 = new QFilter("state", "=", "7");
		QFilter fjobstate3 = new QFilter("state", "=", "0");
		QFilter fjobstate4 = new QFilter("state", "=", "2");
		QFilter f = QFilter.and(fjobstate1.or(fjobstate2).or(fjobstate3).or(fjobstate4), fjobtype);
		QFilter fdate = QFilter.isNotNull("receivetime");
		QFilter[] filter = new QFilter[] { f,fdate};
		String selectField = "id,receivetime";
		// Ordered by receivetime and limited to one row, so the loop sees at most the earliest
		// row. With no rows, null is returned.
		DataSet dataSet = ORM.create().queryDataSet("ssc.getStartDate", "task_task", selectField, filter,"receivetime",1);
		try {
			for(Row row:dataSet) {
				startDate = row.getDate("receivetime");
			}
			
		}finally {
			if(dataSet != null) {
				dataSet.close();
			}
		}
		return startDate;
	}

	/**
	 * 计算状态变更中不计入已用时间的时长
	 * @param listSimpleJobStateTime 状态变更记录
	 * @return 不计入的时长（毫秒）
	 */
	private long getStateChangeCost(List<SimpleJobStateTime> listSimpleJobStateTime, WorkDateUtil util) {
		if(listSimpleJobStateTime==null || listSimpleJobStateTime.size() == 0) {
			return 0;
		}
		//根据状态变更时间进行排序
		listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime::getChangeTime));
		//遍历相邻的两条状态变更记录，累计其间的时长
		long stateChangeCost = 0;
		int len = listSimpleJobStateTime.size();
		// Adds each adjacent pair that forms a leave-and-return pause. Example: [1→0 at t1, 0→1 at
		// t2, 1→2 at t3] adds work(t1,t2); the pair (0→1, 1→2) adds 0.
		for (int i = 0; i < len-1; i++) {
			stateChangeCost += getOneCost(listSimpleJobStateTime.get(i),listSimpleJobStateTime.get(i+1),util);
		}
		//判断最后一个点，当前仍处于状态0或2时计入至今的时长
		SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size()-1);
		// A job whose last record moved into state 0 or 2 is still paused, so work time from that
		// change until now is also excluded. In the example above, work(t3, now) is added.
		if(simpleJobState.getNewJobState().equals("0") || simpleJobState.getNewJobState().equals("2")) {
			stateChangeCost+=util.calWorkTime(simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()),0);
		}
		return stateChangeCost;
	}

	/**
	 * Returns the calendar work time between two consecutive records only when the first enters a
	 * paused state and the next leaves that same state by one of the listed transitions; any other
	 * pair contributes 0.
	 */
	private long getOneCost(SimpleJobStateTime state, SimpleJobStateTime nextstate, WorkDateUtil util) {
		//1/7-->0，0-->1/7
		if ((state.getOldJobState().equals("1") || state.getOldJobState().equals("7"))
				&& state.getNewJobState().equals("0")
				&& nextstate.getOldJobState().equals("0")
				&& (nextstate.getNewJobState().equals("1") || nextstate.getNewJobState().equals("7"))) {
			long costTime = util.calWorkTime(state.getChangeTime(), nextstate.getChangeTime(),0);
			return costTime;
		//1/7-->2，2-->1/9
		}else if ((state.getOldJobState().equals("1") || state.getOldJobState().equals("7"))
				&& state.getNewJobState().equals("2")
				&& nextstate.getOldJobState().equals("2")
				&& (nextstate.getNewJobState().equals("1") || nextstate.getNewJobState().equals("9"))) {
			long costTime = util.calWorkTime(state.getChangeTime(), nextstate.getChangeTime(),0);
			return costTime;
		}
		return 0;
	}
	
	private long hourToMillisecond(double hour) {
		// The cast truncates toward zero, e.g. 1.5 h → 5,400,000 ms.
		return (long) (hour * 3600 * 1000);
	}

	private double millisecondToHour(long millisecond) {
		return millisecond * 1.00 / (60 * 60 * 1000);
	}

	/**
	 * Writes FRestTime and FExpireState per task id, 500 rows per batch.
	 */
	public void updateToDB(Map<Long, RemainingTimeInfo> remainingTime) {

		if (remainingTime == null || remainingTime.isEmpty()) {
			return;
		}

		String sql = "update t_tk_task set FRestTime=?,FExpireState=? where fid=?";
		List<Object[]> params = new ArrayList<>(10);
		DBRoute ssc = DBRoute.of("ssc");

		// 遍历
		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();

			Object[] param = new Object[] { remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(), jobId };
			params.add(param);

			if (params.size() % 500 == 0) {
				// Each batch runs in its own new transaction. A failing batch is rolled back and
				// its exception swallowed, while the other batches still commit.
				try (TXHandle h = TX.requiresNew();) {
					try {
						DB.executeBatch(ssc, sql, params);
					} catch (Throwable e) {
						h.markRollback();
					}
				}
				params.clear();
			}
		}

		// Flushes the last batch of fewer than 500 rows, with the same transaction handling.
		if (params.size() > 0) {
			try (TXHandle h = TX.requiresNew();) {
				try {
					DB.executeBatch(ssc, sql, params);
				} catch (Throwable e) {
					h.markRollback();
				}
			}
		}
	}

	/**
	 * 数据组装,准备需要的数据
	 * @param jobId_simpleJob 任务集合
	 * @param jobId_simpleJobStaTimList 状态时间集合
	 * @param job_data 子单数据
	 */
	private void parseJobData( Map<Long, SimpleJob> jobId_simpleJob, Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList, DataSet job_data) {
		try {
			// 组装任务集合
			SimpleJob simpleJob = null;
			List<Long> idList = new ArrayList<>();
			// A task id that appears on several rows keeps only its last row's values.
			for (Row row : job_data) {
				long jobId = row.getLong("id");
				Timestamp receiveTime = row.getTimestamp("receivetime");
				BigDecimal taskduration = row.getBigDecimal("timeliness");//限制时长
				BigDecimal tipLimit = row.getBigDecimal("warntime");//预警时长
				long centerId = row.getLong("sscid");
				Timestamp priorityChangeTime = row.getTimestamp("changetime");
				simpleJob = new SimpleJob(receiveTime, tipLimit, taskduration, priorityChangeTime,centerId);
				jobId_simpleJob.put(jobId, simpleJob);
				idList.add(jobId);
			}

			// An empty DataSet ends here; job_data is still closed by the finally block.
			if( jobId_simpleJob == null || jobId_simpleJob.size() == 0) {
				return;
			}

			// 由任务ID获取集合
			logger.info("任务数："+idList.size());
			try (DataSet jobStatusChangeData = this.getJobStatusChangeData(idList)) {
				// 组装状态时间集合（数据按任务ID排序，遇到新的任务ID时新建集合）
				SimpleJobStateTime simpleJobStateTime = null;
				List<SimpleJobStateTime> list = new ArrayList<>();
				SimpleJob jobTemp = null;
				Set<Long> set = new HashSet<>();
				// Relies on rows being ordered by jobid. The set marks the first row of each job
				// and starts its list; rows of one job interleaved with another's would land in
				// the wrong list.
				for (Row row : jobStatusChangeData) {
					Long job_id = row.getLong("jobid");
					if (set.add(job_id)) {
						jobTemp = jobId_simpleJob.get(job_id);
						list = new ArrayList<>();
						jobId_simpleJobStaTimList.put(job_id, list);
					}
					// Rows for ids missing from jobId_simpleJob are ignored, though an empty list
					// is still stored for them.
					if (jobTemp != null) {
						Timestamp timetemp = jobTemp.getReceiveTime();
						Timestamp changeTime = row.getTimestamp("changetime");
						// Records before the current receive time belong to earlier handling and
						// are not counted.
						if (changeTime.before(timetemp)) {
							continue;
						}
						String oldStatus = row.getString("oldjobstate");
						String newStatus = row.getString("newjobstate");
						simpleJobStateTime = new SimpleJobStateTime(changeTime, oldStatus, newStatus);
						list.add(simpleJobStateTime);
					}
				}
			}
		} finally {
			job_data.close();
		}
	}

	/**
	 * 获取任务状态变更数据
	 * @param jobId 任务id
	 * @return 状态变更集合
	 */
	private DataSet getJobStatusChangeData(List<Long> jobId) {
		QFilter fjobid = new QFilter("jobid", "in", jobId);
		QFilter[] filter = new QFilter[] { fjobid};
		String selectField = "jobid,oldjobstate,newjobstate,changetime";
		// The jobid ordering is what parseJobData's grouping depends on; the changetime ordering
		// gives each list in time order.
		String orderby = "jobid,changetime";
		DataSet dataSet = ORM.create().queryDataSet("ssc.getJobStatusChangeData", "task_statechange", selectField, filter,orderby);
		return dataSet;
	}

	
	private void updateToDB2(Map<Long, RemainingTimeInfo> remainingTime) {
		
		if(remainingTime==null||remainingTime.isEmpty()) {
			return;
		}
		
		// Stores the expiry state and the used work time (FCostWaitTime); the remaining time is
		// not written here.
		String sql = "update t_tk_task set FExpireState=?,FCostWaitTime=? where fid=?";
		
		List<Object[]> params=new ArrayList<>(10);
		
		remainingTime.entrySet().iterator();

		DBRoute ssc = DBRoute.of("ssc");

		// 遍历
		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();

			Object[] param = new Object[] { remainingTimeInfo.getExpireState(), remainingTimeInfo.getCostWorkTime(), jobId };
			params.add(param);

			// Full 500-row batches run directly in the caller's transaction context. Only the
			// final partial batch below gets a new transaction with rollback on failure.
			if (params.size() % 500 == 0) {
				DB.executeBatch(ssc, sql, params);
				params.clear();
			}
		}

		if (params.size() > 0) {
			try (TXHandle h = TX.requiresNew();) {
				try {
					DB.executeBatch(ssc, sql, params);
				} catch (Throwable e) {
					h.markRollback();
				}
			}
		}
	}

}
