/*
 * Computes the remaining processing time, the time already spent and an expire state code for open
 * tasks, quality-check tasks and completed history tasks, and writes those values back to the task
 * tables. There are two routes. The calRemainingTime-style entry points build a DataSet and pass
 * it to calRemainingTimeExt, which delegates to IRemainingTimeService through a plugin proxy. The
 * count methods and reCalcCompletedTime instead run parseJobData or parseCompletedJobData to fill
 * a job map and a state-change map, and getReminderTimeMap then turns those maps into
 * RemainingTimeInfo objects using a work calendar per shared service center. Calendar utilities
 * are cached in instanceMap for the life of the instance, and the updateToDB variants write
 * results in batches of 500 rows.
 */
package kd.ssc.task.common.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.service.overdue.IRemainingTimeService;
import kd.ssc.task.service.overdue.RemainingTimeServiceImpl;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

import org.apache.commons.lang3.ArrayUtils;

public class CalRemainingTime {
    private static final Log logger = LogFactory.getLog(CalRemainingTime.class);
    /**
     * Working slot for getReminderTimeMap. It is reassigned to a new object at the start of each
     * job, so each result entry gets its own instance while the field keeps the last one built.
     */
    private RemainingTimeInfo remainingTimeInfo = null;
    /**
     * Entity name of open tasks, shared by the open-task, quality-check and center start-date
     * queries.
     */
    private static final String T_TK_TASK = "task_task";
    /**
     * Caches one CalWorkDateUtil per shared service center id. Entries are never removed, so each
     * util is built once per instance, using the start date and calendar end date of the first
     * getReminderTimeMap call that needs that center. Later calls on the same CalRemainingTime
     * reuse it.
     */
    private Map<Long,CalWorkDateUtil> instanceMap = new HashMap<>();
    /**
     * 重新计算剩余时间
     *
     * @param callSource 调用来源
     */
    public void calRemainingTime(List<Long> jobIds, String callSource){
        // The try-with-resources closes the joined task DataSet after calRemainingTimeExt returns
        // or throws. The returned map is not used here.
        try (DataSet dataset = getCalculateJob(jobIds, null);){
            calRemainingTimeExt(dataset, false,callSource, null);
        }
    }

    /**
     * 重新计算剩余时间(质检待办)
     */
    public void calRemainTimeOfQuaCheckTask(List<Long> jobIds){
        // Passes true for isQuality and callSource "1", then closes the DataSet after
        // calRemainingTimeExt returns.
        DataSet quaCheckJobData = getCalculateQuaCheckJob(jobIds, null);
        if(quaCheckJobData != null){
            calRemainingTimeExt(quaCheckJobData, true, "1", null);
            quaCheckJobData.close();
        }
    }
    /**
     * 计算并写入完成时间
     * @param jobIds 待重新计算的单据id List
     */
    public void calCompletedTimeOfTaskApprove(List<Long> jobIds){
        // Same loading path as calRemainingTime, but with callSource "3".
        try (DataSet dataset = getCalculateJob(jobIds, null)) {
            calRemainingTimeExt(dataset, false, "3", null);
        }
    }
    /**
     * 操作触发，计算单据的完成时间，不需要写入数据库
     */
    public Map<Long,RemainingTimeInfo> calCompletedTimeNoDB(List<Long> jobIds){
        // Returns the merged map from calRemainingTimeExt with callSource "4". The try block
        // closes the DataSet as the method returns.
        try (DataSet dataset = getCalculateJob(jobIds, null);){
            return calRemainingTimeExt(dataset, false,"4", null);
        }
    }
    /**
     * Builds the task DataSet used by the non-quality paths. Each task row is matched to the task
     * bill child entry of its bill type and task level, which gives it that level's timeliness and
     * warntime. A non-null jobIds adds an id filter to the passed list itself, so a caller's
     * filter list grows by one entry.
     */
    private DataSet getCalculateJob(List<Long> jobIds, List<QFilter> qFilter) {

        if (qFilter == null) {
            qFilter = new ArrayList<QFilter>();
        }
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }
        ORM orm =  ORM.create();
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
        // Loads every task bill child level entry with no filter. The restriction comes from the
        // join with the task rows.
        DataSet taskBillSet = orm.queryDataSet("ssc.getCreateRule",
                "task_taskbill_child", taskBillSelectField, null);

        String taskSelectField = "id,receivetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,billtype.entryentity.childpkid childpkid,firstreceivetime";
        // Keeps only task rows whose task type equals the bill type entry's child task type, so
        // each task keeps only the entry rows that configure its own type.
        DataSet taskSet = orm.queryDataSet("ssc.getCalculateJob", T_TK_TASK, taskSelectField,
                qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");

        // Joins the entry's childpkid against the bill child id, then keeps rows whose task level
        // equals the entry priority. Example: a task at level L with entries for priorities L and
        // M keeps only the L row, so its timeliness and warntime come from the L entry.
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet)
                .on("childpkid", "id")
                .select(new String[] {"id","receivetime","tasklevelid.id","sscid","firstreceivetime"},
                        new String[] {"priority","timeliness","warntime"}).finish()
                .filter("tasklevelid.id = priority");
        return taskSetJoinTaskBillSet;
    }
    /**
     * 获取计算质检单据所需多个信息字段
     *
     * @param jobIds 质检单据id
     */
    private DataSet getCalculateQuaCheckJob(List<Long> jobIds, List<QFilter> qFilter){
        // The quality-judge filter is added only together with the id filter. A null jobIds
        // queries every task that the given filters select.
        if (qFilter == null) {
            qFilter = new ArrayList<>();
        }
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
            qFilter.add(new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue()));
        }
        String algoKey = "RemainingTimeCalculateImpl.getCalculateQualityJob()";
        // Reads the duration and warning time of both the ordinary check scheme and the smart
        // check scheme. parseJobData picks the smart pair when issmart is true.
        String selectFields = "id,receivetime,sscid," +
                "qualitysamplelibrary.issmart issmart," +
                "qualitysamplelibrary.checkscheme.taskduration as timeliness," +
                "qualitysamplelibrary.checkscheme.warningtime warntime," +
                "qualitysamplelibrary.smartcheckscheme.taskduration as smarttimeliness," +
                "qualitysamplelibrary.smartcheckscheme.warningtime smartwarntime";
        DataSet taskData = QueryServiceHelper.queryDataSet(algoKey, T_TK_TASK,selectFields,
                qFilter.toArray(new QFilter[qFilter.size()]),null);
        return taskData.addNullField("changetime");
    }

    /**
     * 重新计算任务剩余时间的扩展方法
     *
     * @param taskData 所需的任务ID，预期工时，预警工时，任务级别，服务单ID
     * @param isQuality 是否是质检
     */
    public Map<Long, RemainingTimeInfo> calRemainingTimeExt(DataSet taskData, boolean isQuality,
                                                            String callSource,Map<String,Object> paramMap) {
        // The default implementation is wrapped by PluginProxy under the extension name given
        // here. callReplaceIfPresent returns a list of result maps rather than a single map.
        IRemainingTimeService remainingTimeService = new RemainingTimeServiceImpl();
        PluginProxy<IRemainingTimeService> pluginProxy = PluginProxy.create(remainingTimeService, IRemainingTimeService.class,
                "kd.ssc.task.common.workcalendar.CalRemainingTime.calRemainingTimeExt");
        Map<Long, RemainingTimeInfo> remainingTimeInfoMap = new HashMap<>(8);
        List<Map<Long, RemainingTimeInfo>> remainingTimeInfoMapList = pluginProxy.callReplaceIfPresent(service -> service.calRemainingTime(taskData, isQuality, callSource, paramMap));
        // Null and empty maps are skipped, and the rest are merged with putAll. When two maps hold
        // the same task id, the later one in the list wins. An empty list yields an empty map.
        if (CollectionUtils.isNotEmpty(remainingTimeInfoMapList)) {
            for (Map<Long, RemainingTimeInfo> map : remainingTimeInfoMapList) {
                if (map != null && map.size() > 0) {
                    remainingTimeInfoMap.putAll(map);
                }
            }
        }
        return remainingTimeInfoMap;
    }



    /**
     * Computes a RemainingTimeInfo for each job from its SimpleJob and its state-change list. A
     * job is left out of the result when its center's calendar cannot be built, when its
     * taskduration is null, or when any step of the calculation throws. The error is logged and
     * the loop moves on to the next job.
     */
    public Map<Long, RemainingTimeInfo> getReminderTimeMap(Map<Long, SimpleJob> jobId_simpleJob,
                                                           Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList) {
        Map<Long, RemainingTimeInfo> jobId_reminderTime = new HashMap<>(16);
        if (jobId_simpleJob == null || jobId_simpleJob.isEmpty()) {
            return jobId_reminderTime;
        }
        Collection<SimpleJob> values = jobId_simpleJob.values();
        // Calendar end date: the current time when any job is still open (no complete time),
        // otherwise the latest complete time among the jobs. This way one calendar per center
        // spans every job's interval.
        Date calWorkDateUtilEndTime = values.isEmpty() || values.stream().anyMatch(p -> p.getCompleteTime() == null) ? new Date()
                : values.stream().max(Comparator.comparing(SimpleJob::getCompleteTime))
                    .map(SimpleJob::getCompleteTime).orElseGet(() -> new Timestamp(System.currentTimeMillis()));
        for(Map.Entry<Long, SimpleJob> entry : jobId_simpleJob.entrySet()){
            remainingTimeInfo = new RemainingTimeInfo();
            long jobId = entry.getKey();
            SimpleJob simpleJob = entry.getValue();
            List<SimpleJobStateTime> simpleJobStateTimes = jobId_simpleJobStateChangeList.get(jobId);
            // An open job is measured up to now, and a completed job up to its complete time.
            Date endDate = (simpleJob.getCompleteTime() == null) ? new Date() : simpleJob.getCompleteTime();
            // 获取该工单对应服务工作时间
            CalWorkDateUtil util = null;
            try {
                util = instanceMap.get(simpleJob.getShareCenterId());
                if(util == null){
                    // The calendar starts at the earliest receive time among the center's
                    // processing-pool tasks, or null when there are none, and ends at
                    // calWorkDateUtilEndTime.
                    Date startDate = getStartDateOfSSC(simpleJob.getShareCenterId());
                    // 初始化Calcutil工具类
                    util = CalWorkDateUtil.getInstance(simpleJob.getShareCenterId(), startDate, calWorkDateUtilEndTime, "ssc");
                    instanceMap.put(simpleJob.getShareCenterId(),util);
                }
            } catch (Exception e) {
                logger.error("初始化共享中心出错！任务ID" + jobId + "==错误信息：" + Arrays.toString(e.getStackTrace()));
            }
            // Reached when construction threw; the job gets no entry in the result.
            if (util == null) {
                continue;
            }
            try {
                BigDecimal taskDuration = simpleJob.getTaskduration();
                if (taskDuration == null) {
                    continue;
                }
                // Scales the duration by 60 into the unit the code subtracts calWorkTime results
                // from, truncating toward zero. Example: a taskduration of 0.125 gives 7.5, which
                // is stored as 7.
                long limitTime = (long) (taskDuration.doubleValue() * 60);
                // The time charged to the job is the work time from receive time to endDate, minus
                // the work time spent in paused or rescan intervals.
                long costTime_rec = util.calWorkTime(simpleJob, simpleJob.getReceiveTime(), endDate);
                long stateChangeCost = getStateChangeCost(simpleJob, simpleJobStateTimes, util);
                long allCostTime = costTime_rec - stateChangeCost;
                // Charged time is floored at 1, so remainTime is at most limitTime - 1 even when
                // pauses cover the whole interval.
                if(allCostTime < 1){
                    allCostTime = 1;
                }
                // 剩余处理时长
                long remainTime = limitTime - allCostTime;
                // Converts back by dividing by 60 to two decimals, rounding HALF_UP. Example:
                // taskduration 8 gives limitTime 480. A receive-to-end work time of 500 and a
                // pause cost of 30 give allCostTime 470 and remainTime 10, so the reminder time is
                // 0.17 and costWorkTime is 8 - 0.17 = 7.83. An overrun of 20 gives -0.33.
                remainingTimeInfo.setReminderTime(new BigDecimal(remainTime).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP));
                remainingTimeInfo.setCostWorkTime(taskDuration.subtract(remainingTimeInfo.getReminderTime()));
                Timestamp firstreceiveTime = simpleJob.getFirstreceiveTime();
                // The first-receive cost uses the same pause deduction and floor of 1, but is
                // measured from firstreceivetime. It stays unset when that time is null.
                if(firstreceiveTime != null){
                    long costTime_firstRec = util.calWorkTime(simpleJob, firstreceiveTime, endDate);
                    long firstAllCostTime = costTime_firstRec - stateChangeCost;
                    if(firstAllCostTime < 1){
                        firstAllCostTime = 1;
                    }
                    remainingTimeInfo.setFirstCostWorkTime(
                            new BigDecimal(firstAllCostTime).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP)
                    );
                }
                BigDecimal tipLimit = simpleJob.getTipLimit();
                // 设置剩余时间
                BigDecimal remainTime2 = remainingTimeInfo.getReminderTime();
                // Expire state codes: "2" when the reminder time is zero or below, "3" when it is
                // positive but below tipLimit, and "1" otherwise or when tipLimit is null.
                // Example: a reminder of 0.17 with tipLimit 1 gives "3"; a reminder of 0 gives "2"
                // whatever tipLimit is.
                String expireState;
                if (remainTime2.compareTo(new BigDecimal("0")) <= 0) {
                    // 小于0、等于0, 都算超时
                    expireState = "2";
                } else {
                    if(tipLimit == null){
                        expireState = "1";
                    } else {
                        if(remainTime2.compareTo(tipLimit) < 0) {
                            expireState = "3";
                        } else {
                            expireState = "1";
                        }
                    }
                }
                remainingTimeInfo.setExpireState(expireState);
            } catch (Exception e) {
                // A failure drops only this job; earlier and later jobs still go into the map.
                logger.error("任务:" + jobId + "计算剩余时间时出错==错误信息：" + e.getCause(),e);
                continue;
            }
            // Only reached when every step above succeeded.
            jobId_reminderTime.put(jobId, remainingTimeInfo);
        }

        return jobId_reminderTime;
    }

    /**
     * 获取优先级变更后的状态流转
     * */
    private List<SimpleJobStateTime> getJobStateAfterPriChange (List<SimpleJobStateTime> listSimpleJobStateTime,
                                                                Timestamp priChangeTime  ) {
        // Returns, in list order, the records whose change time is strictly after priChangeTime; a
        // record at exactly that time is excluded. The input list is not modified.
        List<SimpleJobStateTime> list = new ArrayList<>(10);
        listSimpleJobStateTime.forEach(jobState -> {
            if (jobState.getChangeTime().after(priChangeTime)) {
                list.add(jobState);
            }
        });
        return list;
    }

    /**
     * Finds the earliest receive time among the given center's processing-pool tasks that have a
     * receive time: the query sorts by receivetime and keeps one row. Returns null when the center
     * has no such task, and that null is passed on to CalWorkDateUtil.getInstance.
     */
    private Date getStartDateOfSSC(Long sscId) {
        Date startDate = null;
        QFilter filter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        filter.and(new QFilter("sscid", "=", sscId));
        filter.and(QFilter.isNotNull("receivetime"));
        DynamicObjectCollection list = QueryServiceHelper.query(T_TK_TASK, "id,receivetime", new QFilter[] { filter },
            "receivetime", 1);
        if(!list.isEmpty()){
            startDate = ((DynamicObject)list.get(0)).getDate("receivetime");
        }
        return startDate;
    }

    /**
     * Sums the work time the job spent in interrupting states. The list is sorted by change time
     * in place, so the caller's list is reordered. Each consecutive pair of records is checked by
     * getOneCost. If the last record leaves the job in a pause variant or in rescan, the work time
     * from that change until the current time is added as well. Null or empty lists give 0.
     */
    private long getStateChangeCost(SimpleJob simpleJob, List<SimpleJobStateTime> listSimpleJobStateTime,
                                   CalWorkDateUtil util) {

        if (listSimpleJobStateTime == null || listSimpleJobStateTime.isEmpty()) {
            return 0;
        }
        listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime::getChangeTime));
        long stateChangeCost = 0;
        int len = listSimpleJobStateTime.size();
        // The loop stops at len - 1 so each record is paired with its successor. A single record
        // only takes part in the trailing check below.
        for (int i = 0; i < len - 1; i++) {
            stateChangeCost +=getOneCost(simpleJob, listSimpleJobStateTime.get(i),listSimpleJobStateTime.get(i + 1),util);
        }
        SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
        String newJobState = simpleJobState.getNewJobState();
        if(TaskStateEnum.PAUSE.getValue().equals(newJobState) || TaskStateEnum.PAUSE_CHECKING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_REVIEW.getValue().equals(newJobState)
                || TaskStateEnum.RESCAN.getValue().equals(newJobState)){
            stateChangeCost += util.calWorkTime(simpleJob,simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()));
        }

        return stateChangeCost;
    }

    /**
     * Returns the work time between two consecutive records only when they form an interruption:
     * the first record moves into PAUSE or RESCAN and the next moves out of that same state. A
     * pause counts when it returns to its origin (TO_BE_AUDIT or REUPLOAD_IMAGE), or when a
     * PAUSE-to-PAUSE record is followed by a move to TO_BE_AUDIT. A rescan counts when it ends in
     * TO_BE_AUDIT or REUPLOAD_IMAGE, except that a rescan entered from REUPLOAD_IMAGE counts only
     * back to REUPLOAD_IMAGE. Any other pair returns 0.
     */
    private long getOneCost(SimpleJob simpleJob, SimpleJobStateTime stateObj,
                            SimpleJobStateTime nextStateObj, CalWorkDateUtil util) {
        long costTime = 0;
        String oldState = stateObj.getOldJobState();
        String newState = stateObj.getNewJobState();
        String oldNextState = nextStateObj.getOldJobState();
        String newNextState = nextStateObj.getNewJobState();
        boolean condition1 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState)
                && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState)
                && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition2 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState)
                && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState)
                && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition3 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState)
                && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState)
                && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition4 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState)
                && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState)
                && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition5 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState)
                && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState)
                && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition6 = TaskStateEnum.PAUSE.getValue().equals(oldState)
                && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState)
                && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition7 = TaskStateEnum.RESCAN.getValue().equals(oldState)
                && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState)
                && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition8 = TaskStateEnum.RESCAN.getValue().equals(oldState)
                && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState)
                && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);

        if (condition1 || condition2 || condition3 || condition4 || condition5 ||
                condition6 || condition7 || condition8) {
            // Example: TO_BE_AUDIT to PAUSE at t1 followed by PAUSE to TO_BE_AUDIT at t2 yields
            // the calWorkTime between t1 and t2 on the job's calendar.
            costTime = util.calWorkTime(simpleJob, stateObj.getChangeTime(), nextStateObj.getChangeTime());
        }
        return costTime;
    }

    // 耗时相关字段值更新到数据库中
    public void updateToDB(Map<Long, RemainingTimeInfo> remainingTime) {
        // The map must not be null; an empty map writes nothing.
        if (remainingTime.isEmpty()) {
            return;
        }

        // Writes only the reminder time and the expire state; this variant does not store cost
        // work times.
        String sql = "update t_tk_task set FRestTime=?,FExpireState=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        remainingTime.entrySet().forEach(entry ->{
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            params.add(new Object[] { remainingTimeInfo.getReminderTime(),remainingTimeInfo.getExpireState(), jobId });

            // Every 500 rows, the batch runs in its own new transaction. A failure marks that
            // transaction for rollback and is swallowed, so those 500 rows stay unchanged while
            // later batches still run.
            if (params.size() % 500 == 0) {
                // 进行批量更新处理
                try (TXHandle batchTx = TX.requiresNew()) {
                    try {
                        DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    } catch (Throwable throwable) {
                        batchTx.markRollback();
                    }
                }
                // Cleared whether or not the batch succeeded, so failed rows are not retried.
                params.clear();
            }
        });
        // Leftover rows (fewer than 500) run in a separate new transaction with the same
        // rollback-and-continue handling. For example, 1,234 rows give batches of 500, 500 and
        // 234.
        if (params.size() > 0) {
            // 进行事务批量更新处理
            TXHandle h = TX.requiresNew();
            try {
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
            } catch (Throwable e) {
                h.markRollback();
            } finally {
                h.close();
            }
        }

    }

    /**
     * Fills jobId_simpleJob from the task DataSet, then fills jobId_simpleJobStateChangeList from
     * the task_statechange records of those tasks. The job map is filled first because the
     * state-change pass looks up each job to filter records by its receive time.
     */
    public void parseJobData(Map<Long, SimpleJob> jobId_simpleJob,
            Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData, boolean isQuality) {
        List<Long> idList = new ArrayList<>(10);
        RowMeta rowMeta = jobData.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        // 解析基本信息
        jobData.forEach(dataRow -> {
            long jobId = dataRow.getLong("id");
            Timestamp receiveTime1 = dataRow.getTimestamp("receivetime");
            Timestamp firstreceivetime = null;
            BigDecimal taskduration = dataRow.getBigDecimal("timeliness");
            BigDecimal tipLimit = dataRow.getBigDecimal("warntime");
            // The && order matters: issmart is read only for quality rows, since the non-quality
            // DataSet does not select that field. A smart sample swaps in the smart scheme's
            // duration and warning time.
            if(isQuality && dataRow.getBoolean("issmart")){
                taskduration = dataRow.getBigDecimal("smarttimeliness");
                tipLimit = dataRow.getBigDecimal("smartwarntime");
            }
            // firstreceivetime is read only for non-quality data and only when the DataSet has
            // that column. Otherwise it stays null, and getReminderTimeMap skips the first-cost
            // value.
            if(!isQuality && ArrayUtils.contains(fieldNames,"firstreceivetime")){
                firstreceivetime = dataRow.getTimestamp("firstreceivetime");
            }
            long sscId = dataRow.getLong("sscid");
            // A duplicate id in the DataSet replaces the earlier SimpleJob but is added to idList
            // again.
            jobId_simpleJob.put(jobId, new SimpleJob(receiveTime1, tipLimit, taskduration, sscId,firstreceivetime));
            idList.add(jobId);
        });
        // With no task rows, the state-change query is skipped and both maps stay as they were
        // passed in.
        if (jobId_simpleJob.isEmpty()) {
            return;
        }
        // 进行状态耗时读取
        logger.info("任务数：" + idList.size());
        DynamicObjectCollection jobStatusChangeData = getJobStatusChangeData(idList);
        SimpleJob simpleJob = null;
        // Rows come ordered by jobid and then changetime, so all records of one job arrive
        // together. simpleJob is refreshed only when a job's list is first created, and it then
        // serves that job's remaining rows.
        for (DynamicObject row : jobStatusChangeData) {
            Long job_id = row.getLong("jobid");
            List<SimpleJobStateTime> list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }
            // simpleJob is null for a job id that has no SimpleJob, so such ids end up with an
            // empty list.
            if (simpleJob != null) {
                Timestamp receiveTime = simpleJob.getReceiveTime();
                Date stateChangeTime = row.getDate("changetime");
                // Records dated before the receive time, or with either time null, are dropped. A
                // record at exactly the receive time is kept.
                if (receiveTime != null && stateChangeTime != null && receiveTime.getTime() <= stateChangeTime.getTime()) {
                    String oldStatus = row.getString("oldjobstate");
                    String newStatus = row.getString("newjobstate");
                    list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
                }
            }

        }
    }

    /**
     * 解析历史任务数据
     */
    public void parseCompletedJobData(Map<Long, SimpleJob> jobId_simpleJob,
                             Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData){
        // Same two-pass parsing as parseJobData, but for history rows. completetime and
        // firstreceivetime are read unconditionally, and the state records come from
        // task_statechangehis ordered by jobid and changetime. The complete time makes
        // getReminderTimeMap measure each job up to its completion rather than up to now.
        List<Long> idList = new ArrayList<>(10);
        // 解析基本信息
        jobData.forEach(dataRow -> {
            long jobId = dataRow.getLong("id");
            Timestamp receiveTime1 = dataRow.getTimestamp("receivetime");
            Timestamp completetime = dataRow.getTimestamp("completetime");
            Timestamp firstreceivetime = dataRow.getTimestamp("firstreceivetime");
            BigDecimal taskduration = dataRow.getBigDecimal("timeliness");
            BigDecimal tipLimit = dataRow.getBigDecimal("warntime");

            long sscId = dataRow.getLong("sscid");
            jobId_simpleJob.put(jobId,
                            new SimpleJob(receiveTime1, completetime, tipLimit, taskduration, sscId,firstreceivetime));
            idList.add(jobId);
        });

        if (jobId_simpleJob.isEmpty()) {
            return;
        }

        // 进行状态耗时读取
        logger.info("历史任务数：" + idList.size());
        QFilter filter = new QFilter("jobid", "in", idList);
        DynamicObjectCollection hisStateChangeData = QueryServiceHelper.query("ssc.getHisStateChangeData",
                "task_statechangehis", "jobid,oldjobstate,newjobstate,changetime", new QFilter[] {filter},
                "jobid,changetime");
        SimpleJob simpleJob = null;
        for (DynamicObject row : hisStateChangeData) {
            Long job_id = row.getLong("jobid");
            List<SimpleJobStateTime> list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }
            if (simpleJob != null) {
                Timestamp receiveTime = simpleJob.getReceiveTime();
                Date stateChangeTime = row.getDate("changetime");
                // Requires both the receive time and the change time to be non-null. Records
                // before the receive time are dropped, and one at the same instant is kept.
                if (receiveTime.getTime() <= stateChangeTime.getTime()) {
                    String oldStatus = row.getString("oldjobstate");
                    String newStatus = row.getString("newjobstate");
                    list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
                }
            }
        }
    }

    /**
     * 获取指定jobId对应的状态变更数据
     * @param jobId
     *               ids
     */
    private DynamicObjectCollection getJobStatusChangeData(List<Long> jobId) {
        // Orders by jobid and changetime, which the grouping loop in parseJobData relies on.
        QFilter filter = new QFilter("jobid", "in", jobId);
        String selectField = "jobid,oldjobstate,newjobstate,changetime";
        String orderby = "jobid,changetime";
        return QueryServiceHelper.query("ssc.getJobStatusChangeData", "task_statechange", selectField,
                new QFilter[] {filter}, orderby);
    }

    /**
     * 耗时相关字段值更新到数据库中
     */
    public void updateToDB2(Map<Long, RemainingTimeInfo> remainingTime) {
        // Writes the reminder time, expire state and cost work time to t_tk_task, and the
        // first-receive cost to t_tk_task_q, with one parameter row per task for each statement.
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }

        String sql = "update t_tk_task set FRestTime=?,FExpireState=?,FCostWaitTime=? where fid=?";
        String qsql = "update t_tk_task_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            Object[] param = { remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(),
                    remainingTimeInfo.getCostWorkTime(), jobId };
            // The first cost is passed as getFirstCostWorkTime returns it, including for jobs
            // where getReminderTimeMap never set it.
            Object[] qparam = { remainingTimeInfo.getFirstCostWorkTime(), jobId };
            params.add(param);
            qparams.add(qparam);
            // Full 500-row batches run directly rather than inside a TX.requiresNew handle, and an
            // exception from them is not caught here.
            if (params.size() % 500 == 0) {
                // 进行批量更新处理
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        // The remainder runs both statements in one new transaction, so a failure in either rolls
        // back both for these rows, and the error is swallowed.
        if (params.size() > 0) {
            // 进行事务批量更新处理
            TXHandle h = TX.requiresNew();
            try {
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
            } catch (Throwable e) {
                h.markRollback();
            } finally {
                h.close();
            }
        }

    }

    /**
     * 统计超时任务
     */
    public List<Long> countExpiredJob(List<QFilter> filters, String expireState, boolean isQuality) {
        // Returns the ids of tasks matching the filters whose computed expire state equals
        // expireState ("1", "2" or "3" as set in getReminderTimeMap). Tasks that
        // getReminderTimeMap skips never appear.
        List<Long> ids = new ArrayList<>(10);

        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList = new HashMap<>(16);
        // jobIds is null, so the filters list is used as given. For quality tasks, that also means
        // no quality-judge filter is added.
        DataSet dateset = isQuality ? getCalculateQuaCheckJob(null, filters) : getCalculateJob(null, filters);
        parseJobData(jobId_simpleJob, jobId_simpleJobStateChangeList, dateset,isQuality);
        Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStateChangeList);
        remainingTime.forEach((jobId, remainingTimeInfo) -> {
            if (expireState.equals(remainingTimeInfo.getExpireState())) {
                ids.add(jobId);
            }
        });

        // Closed after parsing has consumed it.
        if(dateset!=null){
            dateset.close();
        }
        return ids;
    }

    /**
     * 统计超时任务(包括超时任务和未超时任务)
     *
     * @param isQuality 是否是质检单据
     */
    public Map<String, List<Long>> countExpiredJob(List<QFilter> filters, boolean isQuality) {
        // Splits the computed tasks into "OutOfDate" for state "2" and "InOfDate" for any other
        // state, which includes the warning state "3". Skipped tasks are in neither list, and both
        // keys are always present.
        Map<String, List<Long>> map = new HashMap<>(16);
        List<Long> OutOfDate = new ArrayList<>(10); //查询过期的ID list
        List<Long> InOfDate = new ArrayList<>(10); // 未超时ID list
        Map<Long,List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>(16);
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);

        DataSet dateset = isQuality ? getCalculateQuaCheckJob(null, filters) : getCalculateJob(null, filters); //得到需要重算任务的数据集合
        parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset,isQuality);
        Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);
        remainingTime.forEach((jobId, remainingTimeInfo) -> {
            if("2".equals(remainingTimeInfo.getExpireState())) {
                OutOfDate.add(jobId);
            }else {
                InOfDate.add(jobId);
            }
        });

        map.put("OutOfDate",OutOfDate);
        map.put("InOfDate",InOfDate);
        if(dateset!=null){
            dateset.close();
        }

        return map;
    }

    /**
     * 重新计算历史任务的操作耗时
     */
    public void reCalcCompletedTime(List<Long> jobIds){
        // Recomputes completed tasks from task_taskhistory and writes the results to the history
        // tables. The DataSet is closed in finally even when parsing or writing fails. A null
        // jobIds applies no id filter.
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();

        DataSet dataset =  getCompletedJob(jobIds, null);
        try {
            if(dataset != null){
                parseCompletedJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dataset);
                Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob,jobId_simpleJobStaTimList);
                updateToDB4CompletedTask(remainingTime);
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }



    }
    /**
     * 获取需要重算的历史任务的数据集合
     */
    private DataSet getCompletedJob(List<Long> jobIds, List<QFilter> qFilter) {
        // Mirrors getCalculateJob over task_taskhistory and also selects completetime, so
        // parseCompletedJobData can read it.
        if (qFilter == null) {
            qFilter = new ArrayList<QFilter>();
        }
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }
        ORM orm =  ORM.create();
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";

        DataSet taskBillSet = orm.queryDataSet("ssc.getCompletedJob",
                "task_taskbill_child", taskBillSelectField, null);
        String taskSelectField = "id,receivetime,completetime,"
                + "tasklevelid.id,tasktypeid.id,sscid,"
                + "billtype.entryentity.tasktype childtasktype,"
                + "billtype.entryentity.childpkid childpkid,firstreceivetime";

        DataSet taskSet = orm.queryDataSet("ssc.getCompletedJob", "task_taskhistory", taskSelectField,
                qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");

        // Same join and priority filter as getCalculateJob, with completetime carried into the
        // output columns.
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet)
                .on("childpkid", "id")
                .select(new String[] {"id","receivetime","completetime","tasklevelid.id","sscid","firstreceivetime"},
                        new String[] {"priority","timeliness","warntime"}).finish()
                .filter("tasklevelid.id = priority");
        return taskSetJoinTaskBillSet;
    }

    /**
     * 历史任务耗时相关字段值更新到数据库中（t_tk_taskhistory、t_tk_taskhistory_q）
     */
    private void updateToDB4CompletedTask(Map<Long, RemainingTimeInfo> remainingTime) {
        // Same batching as updateToDB2, but against t_tk_taskhistory and t_tk_taskhistory_q. Full
        // 500-row batches run directly, and exceptions from them propagate. The remainder runs in
        // a new transaction that rolls back and swallows a failure.
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }
        String sql = "update t_tk_taskhistory set FRestTime=?,FExpireState=?,FCostWaitTime=? where fid=?";
        String qsql = "update t_tk_taskhistory_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            Object[] param = { remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(),
                    remainingTimeInfo.getCostWorkTime(), jobId };
            Object[] qparam = { remainingTimeInfo.getFirstCostWorkTime(), jobId };
            params.add(param);
            qparams.add(qparam);
            if (params.size() % 500 == 0) {
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        if (params.size() > 0) {
            // 进行事务批量更新处理
            TXHandle h = TX.requiresNew();
            try {
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
            } catch (Throwable e) {
                h.markRollback();
            } finally {
                h.close();
            }
        }

    }

}
