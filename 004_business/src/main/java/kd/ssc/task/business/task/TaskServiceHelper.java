/*
 * Pauses or resumes "task_task" records, either one task by id or every matching task of a bill,
 * and reports the outcome as a map with success, code and message keys. Both public paths check
 * the current state, change the state and opinion fields on the loaded object, and then, inside
 * one transaction, update the task and write a "task_statechange" row holding the old state, the
 * new state and a running operation number. On resume, the state to return to is read back from
 * the newest of those change rows through getOldJobState.
 */
package kd.ssc.task.business.task;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPauseResultEnum;
import kd.ssc.enums.TaskStateEnum;

public class TaskServiceHelper {

    private static final Log log = LogFactory.getLog(TaskServiceHelper.class);

    /**
     * Operation codes stored in the change record's "operation" field: pause writes "3" and resume
     * writes "4". CODE_FAILED is the result code used only when saving throws.
     */
    private static final String OP_PAUSE = "3";
    private static final String OP_CANCEL_PAUSE = "4";
    private static final String CODE_FAILED = "1";
    /**
     * The only operate values accepted by both public methods; any other value gets
     * UNKNOW_OPERATE.
     */
    private static final String OPERATE_PAUSE = "pause";
    private static final String OPERATE_CANCELPAUSE = "cancelPause";

    /**
     * 单条操作暂挂或者取消暂挂
     *
     * @param taskId 任务ID
     * @param operate 操作类型
     * @param reason 暂挂原因或者取消暂挂信息
     * @return Map<String, Object> 暂挂或者取消暂挂结果
     */
    public static Map<String, Object> updateTaskSuspendedStateByTaskId(Long taskId,String operate, String reason) {
        // Every return path fills success, code and message, through buildResult or directly in
        // the save-failure branch.
        Map<String, Object> resultMap = new HashMap<>(2);
        // 查询任务单信息
        DynamicObject task = null;
        // A load exception is only logged, so the caller gets TASK_NOT_FOUND below instead of an
        // exception.
        try {
            task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        } catch (Exception e) {
            log.error(taskId + "的任务查询异常：" + e.getMessage());
        }
        if (task == null) {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);
            return resultMap;
        }
        String state = task.getString("state");
        // A task that references a quality sample library is answered with TASK_NOT_FOUND as well,
        // so quality tasks are never paused or resumed here.
        boolean isQualityTask = task.getDynamicObject("qualitysamplelibrary") != null;
        if (isQualityTask) {
            log.info(taskId + "为质检任务");
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);
            return resultMap;
        }
        if (OPERATE_PAUSE.equals(operate)) {
            // The reason check comes before the state checks, so a pause with an empty reason
            // fails even when the task is already paused.
            if (StringUtils.isEmpty(reason)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.NO_PAUSE_REASON);
                return resultMap;
            }
            // Already paused counts as success with ALREADY_TARGET_STATE; nothing is saved and no
            // change record is written.
            if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                log.info(taskId + "已经是暂挂状态");
                buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.ALREADY_TARGET_STATE);
                return resultMap;
            }
            // Only tasks waiting for audit or waiting for a reupload of images can be paused; any
            // other state gets STATE_ERROR.
            if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.STATE_ERROR);
                return resultMap;
            }
            // The reason goes into both fields; resume later clears apprevalmessage but keeps
            // pendingopinion unless a new reason replaces it.
            task.set("apprevalmessage", reason);
            task.set("pendingopinion", reason);
            task.set("state", TaskStateEnum.PAUSE.getValue());
        } else if (OPERATE_CANCELPAUSE.equals(operate)) {
            // Resuming a task that is not paused is reported as success with ALREADY_TARGET_STATE,
            // without a save.
            if (!TaskStateEnum.PAUSE.getValue().equals(state)) {
                buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.ALREADY_TARGET_STATE);
                return resultMap;
            }
            // getOldJobState returns null when the task has no change record, and that value is
            // set on the task as is.
            String originState = getOldJobState(taskId);
            task.set("state", originState);
            if (StringUtils.isNotEmpty(reason)) {
                task.set("pendingopinion", reason);
            }
            task.set("apprevalmessage", null);
        } else {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.UNKNOW_OPERATE);
            return resultMap;
        }
        // The task update and its change record share this transaction handle, so markRollback in
        // the catch undoes both together.
        try (TXHandle h = TX.requiresNew("updateTask")) {
            try {
                SaveServiceHelper.update(task);
                // For a pause the old state is the one read before the change; for a resume it is
                // always the paused value, since only paused tasks get this far.
                insertStateChangeRecord(task, OPERATE_PAUSE.equals(operate) ? state : TaskStateEnum.PAUSE.getValue(),
                    OPERATE_PAUSE.equals(operate) ? OP_PAUSE : OP_CANCEL_PAUSE);
            } catch (Exception saveEx) {
                log.error(saveEx.getMessage(), saveEx);
                h.markRollback();
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", CODE_FAILED);
                // %s formats the caught exception itself, through its toString, into the localized
                // message.
                resultMap.put("message", String.format(ResManager.loadKDString(
                        "暂挂或取消暂挂异常：%s", "TaskServiceHelper_0", "ssc-task-business", new Object[0]), saveEx));
                return resultMap;
            }
        }
        buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.SUCCESS);
        return resultMap;
    }

    /**
     * 单据维度暂挂或者取消暂挂
     *
     * @param billType 单据类型
     * @param billId 单据ID
     * @param operate 操作类型
     * @param reason 暂挂原因或者取消暂挂信息
     * @return Map<String, Object> 暂挂或者取消暂挂结果
     */
    public static Map<String, Object> updateTaskSuspendedStateByBill(String billType, String billId, String operate, String reason) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // Holds only the tasks that are actually changed, each mapped to its state before the
        // change; only these are saved and recorded.
        Map<DynamicObject, String> taskOldStateMap = new HashMap<>(2);
        DynamicObject[] taskInfos = getTaskInfoByFilter(billType, billId);
        // getTaskInfoByFilter already drops quality tasks and keeps only pool type "1", so
        // TASK_NOT_FOUND also covers bills whose tasks are all excluded.
        if (taskInfos == null || taskInfos.length == 0) {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);
            return resultMap;
        }
        // 暂挂
        if (OPERATE_PAUSE.equals(operate)) {
            // An empty reason rejects the whole batch before any task's state is examined.
            if (StringUtils.isEmpty(reason)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.NO_PAUSE_REASON);
                return resultMap;
            }
            for (DynamicObject task : taskInfos) {
                String state = task.getString("state");
                // Paused tasks are only logged, and tasks in other states are skipped without a
                // message, so the batch can report SUCCESS while changing nothing.
                if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                    log.info(task.getLong("id") + "已经是暂挂状态了");
                } else if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    task.set("apprevalmessage", reason);
                    task.set("pendingopinion", reason);
                    task.set("state", TaskStateEnum.PAUSE.getValue());
                    taskOldStateMap.put(task, state);
                }
            }
        } else if (OPERATE_CANCELPAUSE.equals(operate)) {
            // 取消暂挂
            for (DynamicObject task : taskInfos) {
                String state = task.getString("state");
                if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                    Long taskId = task.getLong("id");
                    // The previous state is looked up separately for each paused task, one query
                    // or two per task.
                    String originState = getOldJobState(taskId);
                    task.set("state", originState);
                    if (StringUtils.isNotEmpty(reason)) {
                        task.set("pendingopinion", reason);
                    }
                    task.set("apprevalmessage", null);
                    // Stores the paused value as the old state for the change record.
                    taskOldStateMap.put(task, state);
                }
            }
        } else {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.UNKNOW_OPERATE);
            return resultMap;
        }
        // operate is known to be one of the two valid values here, so the code is "3" for pause
        // and "4" for resume.
        String operation = OPERATE_PAUSE.equals(operate) ? OP_PAUSE : OP_CANCEL_PAUSE;
        // When no task changed, no transaction is opened and the method still returns SUCCESS.
        if (taskOldStateMap.size() > 0) {
            try (TXHandle h = TX.requiresNew("batchUpdateTask")) {
                try {
                    // All tasks are saved in one transaction: if any save or record insert throws,
                    // the earlier ones are rolled back too. Iteration order follows the HashMap,
                    // not the order of the loaded array.
                    for (Map.Entry<DynamicObject, String> entry : taskOldStateMap.entrySet()) {
                        DynamicObject task = entry.getKey();
                        String state = entry.getValue();
                        SaveServiceHelper.update(task);
                        insertStateChangeRecord(task, state, operation);
                    }
                } catch (Exception saveEx) {
                    log.error(saveEx.getMessage(), saveEx);
                    h.markRollback();
                    resultMap.put("success", Boolean.FALSE);
                    resultMap.put("code", CODE_FAILED);
                    resultMap.put("message", String.format(ResManager.loadKDString(
                            "暂挂或取消暂挂异常：%s", "TaskServiceHelper_0", "ssc-task-business", new Object[0]), saveEx));
                    return resultMap;
                }
            }
        }
        buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.SUCCESS);
        return resultMap;
    }

    /**
     * 记录任务状态信息
     *
     * @param task 任务
     * @param oldState 老的状态
     * @param operation 操作
     */
    private static void insertStateChangeRecord(DynamicObject task, String oldState, String operation) {
        // Must run after the task's fields are set, because the new state and message are read
        // back from the task.
        DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeInfo.set("operatorid", RequestContext.get().getCurrUserId());
        stateChangeInfo.set("operation", operation);
        stateChangeInfo.set("newjobstate", task.getString("state"));
        stateChangeInfo.set("oldjobstate", oldState);
        stateChangeInfo.set("changetime", new Timestamp(System.currentTimeMillis()));
        stateChangeInfo.set("message", task.getString("pendingopinion"));
        stateChangeInfo.set("jobid", task.get("id"));
        // Task type and bill type are stored as ids, read through the tasktypeid and billtype
        // references.
        stateChangeInfo.set("tasktype", task.getLong("tasktypeid.id"));
        stateChangeInfo.set("billtype", task.getLong("billtype.id"));
        // The operation number is the task's existing record count plus one; with two earlier
        // records this row gets 3.
        int operationNum = getOperationSize(task.getLong("id"));
        operationNum++;
        stateChangeInfo.set("operationnum", operationNum);
        SaveServiceHelper.save(new DynamicObject[] {stateChangeInfo});
    }

    /**
     * 查询当前任务状态变更记录条数
     *
     * @param id 任务ID
     * @return int 状态变更记录条数
     */
    private static int getOperationSize(long id) {
        // Counts all change rows for the job id, with no filter on operation type.
        QFilter filter = new QFilter("jobid", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query("task_statechange", "id", filter.toArray());
        return col.size();
    }

    /**
     * 根据任务JobId查找原先状态信息
     *
     * @param taskId 任务ID
     * @return String 原始状态值
     */
    public static String getOldJobState(Long taskId) {
        QFilter jobIdFilter = new QFilter("jobid", "=", taskId);
        DynamicObjectCollection stateCollection = QueryServiceHelper.query("task_statechange",
            "id,oldjobstate,operationnum", jobIdFilter.toArray(), "operationnum desc");
        String oldjobstate = null;
        if (stateCollection.size() > 0) {
            oldjobstate = (String)stateCollection.get(0).get("oldjobstate");
            int operationnum = (Integer)stateCollection.get(0).get("operationnum");
            // 无操作序号时按变更时间取最近一条
            if (operationnum == 0) {
                DynamicObjectCollection statebyChangeTime = QueryServiceHelper.query("task_statechange",
                    "id,oldjobstate,operationnum", jobIdFilter.toArray(), "changetime desc");
                oldjobstate = (String)statebyChangeTime.get(0).get("oldjobstate");
            }
        }
        return oldjobstate;
    }

    /**
     * 根据单据类型、单据ID查找池类型为1的非质检任务信息
     *
     * @param billType 单据类型
     * @param billId 单据ID
     * @return DynamicObject[] 任务信息集合
     */
    private static DynamicObject[] getTaskInfoByFilter(String billType, String billId) {
        // The four filters are combined with AND: bill type matched by its bound bill number, the
        // bill id, no quality sample library (stored as 0), and pool type "1".
        QFilter billTypeFilter = new QFilter("billtype.bindbill.number", "=", billType);
        QFilter billNoFilter = new QFilter("billid", "=", billId);
        QFilter notQuality = new QFilter("qualitysamplelibrary", "=", 0);
        QFilter poolTypeFilter = new QFilter("pooltype", "=", "1");
        // Loads only the fields this class reads or writes, including the state and both opinion
        // fields.
        return BusinessDataServiceHelper.load("task_task",
            "id,tasktypeid,billtype.id,state,qualitysamplelibrary,apprevalmessage,pendingopinion",
            new QFilter[] {billTypeFilter, billNoFilter, notQuality, poolTypeFilter});
    }

    private static void buildResult(Map<String, Object> resultMap, Boolean result,
        TaskPauseResultEnum taskPauseResultEnum) {
        // The code and message come from the enum's value and name, so callers can test either
        // success or code.
        resultMap.put("success", result);
        resultMap.put("code", taskPauseResultEnum.getValue());
        resultMap.put("message", taskPauseResultEnum.getName());
    }
}
