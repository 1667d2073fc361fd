/*
 * Decides which pending dispatch tasks must be held back because the user tied to their bill has a
 * credit level with a configured wait time, and records a predicted dispatch time for each task
 * that has such a wait time. The caller hands over the pending task array and a base filter, then
 * calls prepareData. prepareData collects eligible task ids, swaps each task's creator for the
 * user found on the bill's associated object where one is configured, and joins tasks, credit
 * files and wait-time settings to fill delayTasks. match is then asked per task and answers false
 * only for non-quality tasks in delayTasks, so prepareData has to run first or every task passes.
 */
package kd.ssc.task.dis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.helper.CreditServiceHelper;
import kd.ssc.task.business.service.credit.CreditDelayService;
import kd.ssc.task.common.distime.TaskPredictDisTimeUtil;
import kd.ssc.task.common.workcalendar.CalWorkDateUtil;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

public class CreditDelayDis implements CreditDelayService {

    private static final Log log = LogFactory.getLog(CreditDelayDis.class);
    // 待分配任务集
    private DynamicObject[] unDisTaskcol = new DynamicObject[0];
    // 任务筛选条件
    private QFilter taskBaseFilter = null;
    // 延迟时效的任务
    private Set<Long> delayTasks = new HashSet<>(8);
    // 是否打印内部日志流程
    private boolean printLog;

    /**
     * 设置待派发任务
     */
    @Override
    public void setUnDisTaskCol(DynamicObject[] unDisTaskcol) {
        // The array reference is stored as given and read later by prepareData, so the caller sets
        // it before calling prepareData.
        this.unDisTaskcol = unDisTaskcol;
    }

    /**
     * 设置待派发任务过滤条件
     */
    @Override
    public void setTaskBaseFilter(QFilter taskBaseFilter) {
        // prepareData only checks this filter for null; a null filter makes it skip all work.
        this.taskBaseFilter = taskBaseFilter;
    }

    /**
     * 数据准备工作
     */
    @Override
    public void prepareData() {

        // When there are no tasks or no filter, delayTasks keeps its previous contents, which
        // start as an empty set, so match lets every non-quality task through.
        int length = unDisTaskcol.length;
        if (taskBaseFilter == null || length == 0) {
            logInfo("可能正在执行质检任务分配或待分配任务为空");
            return;
        }

        // taskIds holds the tasks to evaluate, and billIdMap maps each task id to its bill id.
        Set<Long> taskIds = new HashSet<>(length);
        Map<Long, String> billIdMap = new HashMap<>(16);

        // Starts as task id to creator id; updateAppObjUserId may later overwrite entries with the
        // associated-object user.
        Map<Long, Long> creatorIdMap = new HashMap<>(16);
        // 单据标识对应的单据id集合map
        Map<String, Set<String>> billTypeMap = new HashMap<>(16);

        // Quality tasks and tasks whose bill type's external ERP number is not "KDCC" are skipped.
        // Each remaining task feeds all three maps, and bill ids are grouped by bound bill number
        // so the associated-object lookup runs one batch per bill type.
        for (DynamicObject task : unDisTaskcol) {
            // 质检任务不查询信用信息
            boolean isQualityTask = task.getLong("qualitysamplelibrary.id") != 0;
            // 仅处理外部系统标识为KDCC的任务，其余视为外部系统任务
            boolean isExtSystemTask = !StringUtils.equals(
                    task.getString("billtype.externalerp.number"), "KDCC");
            if (isQualityTask || isExtSystemTask) {
                continue;
            }
            // 保存待派发任务id
            taskIds.add(task.getLong("id"));
            // 单据id标识
            billIdMap.put(task.getLong("id"), task.getString("billid"));
            // 预设置信用处理数据的用户id为创建人
            creatorIdMap.put(task.getLong("id"), task.getLong("creator.id"));
            // 根据单据类型分组单据id集，查询关联单据用户
            Set<String> billIdSet = billTypeMap.computeIfAbsent(task.getString("billtype.bindbill.number"),
                k -> new HashSet<>(16));
            // Tasks sharing a bill id collapse to one entry in the set.
            billIdSet.add(task.getString("billid"));
        }

        // If every task was skipped, no queries run and delayTasks keeps its previous contents.
        if (taskIds.isEmpty()) {
            return;
        }
        // 单据关联对象上指定的用户
        Map<Long, Long> allAppObjIdMap = getBillCreditAppObj(billTypeMap);
        // 校正creatorIdMap 的用户id 为对象上用户
        updateAppObjUserId(billIdMap, creatorIdMap, allAppObjIdMap);

        // The field is replaced wholesale, so tasks delayed in an earlier run but absent now are
        // no longer held.
        delayTasks = buildDelayTasksNew(taskIds, creatorIdMap);

    }

    /**
     * 将任务的信用用户校正为关联对象上指定的用户
     *
     * @param billIdMap 任务id - 单据id
     * @param creatorIdMap 任务id - 用户id
     * @param allAppObjIdMap 单据id - 关联对象上的用户id
     */
    private void updateAppObjUserId(Map<Long, String> billIdMap, Map<Long, Long> creatorIdMap,
        Map<Long, Long> allAppObjIdMap) {
        // Only values of existing keys are replaced, which is not a structural change, so
        // iterating keySet while calling put is permitted for HashMap.
        for (Long taskId : creatorIdMap.keySet()) {
            String billId = billIdMap.get(taskId);
            long billIdL;
            try {
                // Task bill ids are strings but the lookup map is keyed by long, so a non-numeric
                // bill id is logged and its task keeps the creator.
                billIdL = Long.parseLong(billId);
            } catch (final NumberFormatException ex) {
                log.error("transfer billId error,only support long type billId:" + billId);
                continue;
            }
            Long appObjUserId = allAppObjIdMap.get(billIdL);
            // A missing entry or -1 keeps the creator. For example, task 10 with bill "500" and
            // lookup {500: 77} becomes user 77, while {500: -1} leaves the creator in place.
            if (appObjUserId == null || appObjUserId == -1L) {
                continue;
            }
            creatorIdMap.put(taskId, appObjUserId);
        }
    }

    /**
     * 获取单据上设置的关联单据的用户
     *
     * @param billTypeMap 单据标识对应的单据id集合
     */
    private Map<Long, Long> getBillCreditAppObj(final Map<String, Set<String>> billTypeMap) {
        // 所有启用了信用功能并设置了关联单据的单据类型,key:billType;value:appobj
        Map<String, String> creditAppObjMap = CreditServiceHelper.queryAllEnableCreditAppObj();
        Map<Long, Long> allAppObjIdMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : billTypeMap.entrySet()) {
            // Only bill types that map to a non-empty associated object are queried; others
            // contribute nothing and keep their creators.
            String appObj = creditAppObjMap.get(entry.getKey());
            if (StringUtils.isNotEmpty(appObj)) {
                Set<String> billIds = entry.getValue();
                // key - billId, value - userId
                Map<Long, Long> appObjIdMap = CreditServiceHelper.batchQueryAppObjIds(entry.getKey(), billIds, appObj);
                // If two bill types return the same bill id, the later entry overwrites the
                // earlier one.
                allAppObjIdMap.putAll(appObjIdMap);
            }
        }
        return allAppObjIdMap;
    }

    /**
     * <p>判断现有待分配任务中哪些需要信用延迟分配，并保存预计分配时间</p>
     * <p>使用Algo数据集关联构建</p>
     *
     * @param taskIds 待分配任务id集
     * @param userIdMap 待分配任务creator/指定的用户 map
     */
    private Set<Long> buildDelayTasksNew(Set<Long> taskIds, Map<Long, Long> userIdMap) {
        // Tasks are left-joined to the task-to-user data set on task id, then to credit files
        // whose status is not D, keeping only rows with a credit level. They are then joined to
        // enabled wait-time settings on both credit level and bill type, keeping only waittime >
        // 0. A task with no credit file or no positive matching wait time is never delayed and
        // gets no predicted time.
        Set<Long> delayTasks = new HashSet<>(16);

        // Each of the three queries appends its own suffix to this key.
        String algoKey = CreditDelayDis.class + ".buildCreditFilter()";

        // 任务的查询字段
        String selFields_0 = "id,sscid,billtype,creator,taskcreatetime,imageuploadtime";
        // 个人信用档案查询字段
        String selFields_1 = "user,creditlevel";
        // 信用等级等待时间配置查询字段
        String selFields_2 = "creditlevel,billtype.FBasedataId billtype,waittime,timeunit";

        // 任务
        QFilter taskIdFil = new QFilter("id", "in", taskIds);
        // 信用规则启用
        QFilter enableFil = new QFilter("enable", "=", '1');
        // 任务的信用用户
        QFilter userIdFil = new QFilter("user", "in", userIdMap.values());
        // 信用档案状态不为D
        QFilter statusFil = new QFilter("status", "!=", 'D');


        // 构建一个taskId - userId 的数据集
        DataSet userIdDataSet = buildUserIdDataSet(userIdMap);
        // 任务查询
        try (DataSet disTask = QueryServiceHelper.queryDataSet(algoKey + "_1", "task_task", selFields_0,
            new QFilter[] {taskIdFil}, "taskcreatetime asc")) {
            // 个人信用分查询
            try (DataSet creditFiles = QueryServiceHelper.queryDataSet(algoKey + "_2", "task_creditfiles", selFields_1,
                new QFilter[] {userIdFil, statusFil}, null)) {
                // 延迟信息输入表查询
                try (DataSet creditApp = QueryServiceHelper.queryDataSet(algoKey + "_3", "task_creditappwaittime",
                    selFields_2, new QFilter[] {enableFil}, null)) {
                    // 多表关联，获取最终待查询的数据集
                    // 1、加工任务、及指定人员id
                    try (DataSet appObjDataSet = disTask.leftJoin(userIdDataSet).on("id", "taskid")
                        .select(new String[] {"id", "sscid", "billtype", "taskcreatetime", "imageuploadtime"},
                            new String[] {"userid"})
                        .finish()) {
                        // 2、连接个人信用信息
                        try (DataSet dataSet = appObjDataSet.leftJoin(creditFiles).on("userid", "user")
                            .select(new String[] {"id", "sscid", "billtype", "taskcreatetime", "imageuploadtime"},
                                new String[] {"creditlevel", "user"})
                            .finish().filter("creditlevel is not null")) {
                            // 3、按信用等级和单据类型关联延迟信用输入信息表
                            try (DataSet prepareDataSet = dataSet.leftJoin(creditApp).on("creditlevel", "creditlevel")
                                .on("billtype", "billtype")
                                .select(
                                    new String[] {"id", "sscid", "billtype", "user", "taskcreatetime", "imageuploadtime",
                                        "creditlevel"}, new String[] {"waittime", "timeunit"})
                                .finish().filter("waittime > 0")) {
                                // The user data set is not in a try-with-resources header, so it
                                // is closed here once the join chain has been built.
                                userIdDataSet.close();
                                Date now = new Date();
                                // minCreateTime comes from the first row read and becomes the
                                // start of every work-calendar window built below.
                                Date minCreateTime = null;
                                // One calendar helper is kept per shared-service center and built
                                // lazily. Each covers minCreateTime through one year after now.
                                Map<Long, CalWorkDateUtil> workDates = new HashMap<>(4);

                                // Predicted times are buffered and written in batches of 1000.
                                Map<Long, Date> predictDisTimeMap = new HashMap<>(16);

                                for (Row row : prepareDataSet) {
                                    Date createTime = row.getDate("taskcreatetime");
                                    long sscId = row.getLong("sscid");
                                    String unit = row.getString("timeunit");
                                    BigDecimal waitTime = row.getBigDecimal("waittime");

                                    if (minCreateTime == null) {
                                        minCreateTime = createTime;
                                    }

                                    Date imaUplTime = row.getDate("imageuploadtime");
                                    // Waiting counts from the later of creation and image upload.
                                    // For example, a task created at 09:00 and uploaded at 10:30
                                    // starts at 10:30, while an upload at 08:00 leaves 09:00.
                                    Date toDoDisTime = createTime;
                                    if (imaUplTime != null && imaUplTime.after(createTime)) {
                                        toDoDisTime = imaUplTime;
                                    }

                                    CalWorkDateUtil workDate = workDates.get(sscId);
                                    if (workDate == null) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(now);
                                        calendar.add(Calendar.YEAR, 1);
                                        workDate = CalWorkDateUtil.getInstance(sscId, minCreateTime, calendar.getTime(),
                                            "ssc");
                                        workDates.put(sscId, workDate);
                                    }

                                    List<DailyWorkPeriod> dailyWorkPeriods = workDate
                                        .getDailyWorkPeriods(new SimpleJob(sscId));

                                    int waitMin;
                                    switch (unit) {
                                        // 2-分钟
                                        case "2":
                                            waitMin = waitTime.intValue();
                                            break;
                                        // 4-小时
                                        case "4":
                                            waitMin = waitTime.multiply(BigDecimal.valueOf(60)).intValue();
                                            break;
                                        // 6-按工作日历换算
                                        case "6":
                                            waitMin = workDate.getWorkMinutesOfSomeDay(dailyWorkPeriods, toDoDisTime,
                                                waitTime.intValue());
                                            break;
                                        default:
                                            // An unrecognised unit skips the row, so that task is
                                            // neither delayed nor given a predicted time.
                                            continue;
                                    }
                                    // 从任务创建或影像上传（取较晚者）到现在为止的工作时间
                                    long workTime = workDate.calWorkTime(new SimpleJob(sscId), toDoDisTime, now);

                                    // A task is delayed while the work minutes elapsed are fewer
                                    // than the wait. With waitMin 90, 60 elapsed minutes delays
                                    // the task, while 90 elapsed minutes releases it.
                                    if (workTime < waitMin) {
                                        delayTasks.add(row.getLong("id"));
                                    }
                                    Date predictDisTime = workDate.getNextWorkTime(dailyWorkPeriods, toDoDisTime, waitMin);
                                    predictDisTimeMap.put(row.getLong("id"), predictDisTime);
                                    // The buffer is flushed and cleared at exactly 1000 entries so
                                    // it never grows past that size.
                                    if (predictDisTimeMap.size() == 1000) {
                                        TaskPredictDisTimeUtil.setPredictDisTime(predictDisTimeMap);
                                        predictDisTimeMap.clear();
                                    }
                                }
                                // Writes whatever remains after the last full batch.
                                if (predictDisTimeMap.size() > 0) {
                                    TaskPredictDisTimeUtil.setPredictDisTime(predictDisTimeMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        return delayTasks;
    }

    /**
     * 构建一个taskId - userId 的数据集
     *
     * @param userIdMap
     *            任务id - 用户id 的map
     */
    private DataSet buildUserIdDataSet(Map<Long, Long> userIdMap) {
        // The field names taskid and userid are the join keys used against the task query's id
        // column and the credit files' user column.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("taskid", DateType.LongType),
            new Field("userid", DateType.LongType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        for (Map.Entry<Long, Long> entry : userIdMap.entrySet()) {
            dataSetBuilder.append(new Object[] {entry.getKey(), entry.getValue()});
        }
        // The caller owns the returned data set and must close it.
        return dataSetBuilder.build();
    }

    /**
     * 获取信用文件查询条件
     */
    private List<QFilter> getCreditFilesFilters(QFilter taskBaseFilter) {

        // Creator ids are collected in chunks of 1000. Each chunk becomes a "user in" filter, and
        // the chunks are OR-combined, so the list ends up with at most one filter.
        List<QFilter> qFilters = new ArrayList<>();
        String algoKey = CreditDelayDis.class + ".getCreditFilesFilters()";

        Set<Long> userIds = new HashSet<>(8);
        QFilter userFil = null;
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_task", "creator", new QFilter[] {taskBaseFilter}, null)) {

            for (Row row : dSet) {
                userIds.add(row.getLong("creator"));
                if (userIds.size() == 1000) {
                    QFilter tempFil = new QFilter("user", "in", userIds);
                    userFil = ((userFil == null) ? tempFil : userFil.or(tempFil));
                    userIds = new HashSet<>(8);
                }
            }
        }
        if (userIds.size() > 0) {
            QFilter tempFil = new QFilter("user", "in", userIds);
            userFil = ((userFil == null) ? tempFil : userFil.or(tempFil));
            qFilters.add(userFil);
        }

        return qFilters;
    }

    /**
     * 判断指定工单是否可以分配
     * 
     * @param task
     *            工单
     * @return 是否可以分配
     */
    @Override
    public boolean match(DynamicObject task) {

        boolean matchResult = false;
        long taskId = task.getLong("id");
        // Quality tasks are always allowed, regardless of credit.
        boolean isQulityTask = task.getLong("qualitysamplelibrary.id") > 0;
        if (isQulityTask) {
            matchResult = true;
            logInfo("质检任务分配不受信用影响");
        } else {
            // Any task not in delayTasks passes, including those skipped during prepareData.
            matchResult = !delayTasks.contains(taskId);
            logInfo(matchResult ? "不需要信用延迟分配：taskId = " + taskId : "信用延迟分配：taskId = " + taskId);
        }
        return matchResult;
    }

    /**
     * 设置当前插件是否打印日志
     * 
     * @param printLog
     *            是否打印日志，true打印，false否
     */
    @Override
    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    /**
     * @param msg
     *            日志信息
     */
    private void logInfo(String msg) {
        // Messages appear only when printLog is true, and they are written at error level.
        if (printLog) {
            log.error(msg);
        }
    }
}
