/*
 * Records one state-change log entry for a task after a distribution attempt, as a
 * task_statechange object saved through SaveServiceHelper. stateChange is the single entry point:
 * it drops failed attempts and tasks that OtherUtil reports as upload-image tasks, then picks a
 * builder by distribution type. Each builder reads the pre-distribution values from the old-value
 * map, preferring them over the task's current fields. From these it derives old and new state,
 * operator and operation id, and hands them to newSateChangeAfterDis, which only fills the object.
 * Saving happens back in stateChange, so nothing is written when a builder returns null.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * 根据不同分配类型、是否发送下游失败
 * 插入任务的一条状态变更日志数据
 */
public class IStateChangeServiceImpl implements IStateChangeService {
    Log log = LogFactory.getLog(IStateChangeServiceImpl.class);

    @Override
    public void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String, Object> disTaskOldValue) {
        // A null type or task is logged and ignored, so nothing is saved and no exception reaches
        // the caller.
        if (null == disType || null == disTask) {
            log.error("\u5206\u914d\u7c7b\u578b\u6216\u5206\u914d\u4efb\u52a1\u4e3a\u7a7a");
            return;
        }
        // 分配失败或待上传影像任务不记录日志
        if (!isSuccess || OtherUtil.isUpImageTask(disTask)) {
            return;
        }
        DynamicObject stateChangeDyObj = null;
        // 根据分配类型变更，记录到数据库
        switch (disType) {
            case AUTO_DIS:
                stateChangeDyObj = stateChangeByAutoDis(disTask, disTaskOldValue);
                break;
            case MANUAL_DIS:
                stateChangeDyObj = stateChangeByManualDis(disTask, disTaskOldValue);
                break;
            case MANUAL_GET:
                stateChangeDyObj = stateChangeByManualGet(disTask, disTaskOldValue);
                break;
            case NOPASS_DIS:
                stateChangeDyObj = stateChangeByNoPassDis(disTask, disTaskOldValue);
                break;
            // A type without a builder leaves the object null, so after the error is logged
            // nothing is saved.
            default:
                log.error("\u65e0\u6548\u5206\u914d\u7c7b\u578b:" + disType);
        }
        // Null here means an unhandled type or a null or empty old-value map, since each builder
        // returns null in that case.
        if (null != stateChangeDyObj) {
            SaveServiceHelper.save(new DynamicObject[] {stateChangeDyObj});
        }
    }

    /**
     * 返回保存任务状态变更的任务对象
     * 自动分配状态变更
     */
    private DynamicObject stateChangeByAutoDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // 无需状态变更
        if (null == disTaskOldValue || disTaskOldValue.isEmpty()) {
            // Without old values there is no prior state to record, so no log entry is created.
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");

        // 为保证获取到自动分配时分配动作执行前任务的原状态，获取当前任务的旧状态值
        if (disTaskOldValue != null) {
            // An old state in the map overrides the value from getTaskOldValue; when the map lacks
            // it, the task's current state is kept.
            Object state = disTaskOldValue.get("state");
            if (state != null) {
                oldState = (String) state;
            }
        }
        // 自动分配从【无负责人】至【待审核/待质检】
        String newState = getNewState(disTask);
        // 获取分配人
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");

        // Automatic distribution is logged with operator 0 and operation 8. The allocating person
        // comes straight from the map with no fallback to the task, so it may be null.
        return newSateChangeAfterDis(disTask, 0L, 8L, oldState, newState, null, allocatedpersonid);
    }

    /**
     * 返回保存任务状态变更的任务对象
     * 手工分配状态变更
     */
    private DynamicObject stateChangeByManualDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // 无需状态变更
        if (null == disTaskOldValue || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        String newState = null;
        // 手工分配分为处理中任务的强制分配和待分配任务的正常手工分配两种操作，状态、日志操作均有不同
        String curPoolType = (String) getTaskOldValue(disTask, disTaskOldValue, "pooltype");
        long operation = 6L;
        // 根据分配进行操作id和任务状态的变更
        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
            // 待分配任务的正常手工分配：从【待分配】至【待审核/待质检】
            operation = 6L;
            newState = getNewState(disTask);
        } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(curPoolType)) {
            // 处理中任务的强制分配——【更换负责人】：状态保持旧状态
            operation = 7L;
            // Reassigning a task already in progress keeps its state, so old and new are equal. If
            // the pool is neither to-be-distributed nor processing, operation stays 6 and the new
            // state stays null.
            newState = oldState;
        }
        // 获取分配人
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");

        // The logged operator is the user of the current request.
        return newSateChangeAfterDis(disTask, RequestContext.get().getCurrUserId(), operation, oldState, newState, null, allocatedpersonid);
    }

    /**
     * 返回保存任务状态变更的任务对象
     * 外协人手工领取任务状态变更
     */
    private DynamicObject stateChangeByManualGet(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // 无需状态变更
        if (null == disTaskOldValue || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        // 新状态为【待审核/待质检】
        String newState = getNewState(disTask);
        // Operation 14 is used for a manual pick-up, and the operator is the current request's
        // user.
        long operation = 14L;
        // 获取分配人
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");

        return newSateChangeAfterDis(disTask, RequestContext.get().getCurrUserId(), operation, oldState, newState, null, allocatedpersonid);
    }

    /**
     * 返回保存任务状态变更的任务对象
     * 发送下游失败状态变更
     */
    private DynamicObject stateChangeByNoPassDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // 无需状态变更
        if (null == disTaskOldValue || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        // 状态不变，操作人为原负责人
        String newState = oldState;
        // Operator and inner message fall back to the task's current values when the map lacks
        // them.
        Long personId = (Long) getTaskOldValue(disTask, disTaskOldValue, "personid");
        String innerMsg = (String) getTaskOldValue(disTask, disTaskOldValue, "innermsg");
        // 获取分配人
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");

        // A failed hand-off downstream is logged with operation 7 and an unchanged state, with the
        // previous person as operator.
        return newSateChangeAfterDis(disTask, personId, 7L, oldState, newState, innerMsg, allocatedpersonid);
    }

    /**
     * 根据最新任务数据，获取新状态——质检任务为待质检，非质检任务为待审核
     *
     * @param disTask，任务
     */
    private static String getNewState(DynamicObject disTask) {
        String newState = TaskStateEnum.TO_BE_AUDIT.getValue();
        // A quality-sample library id above 0 marks a quality task. For example, id 0 gives
        // TO_BE_AUDIT and id 5 gives CHECKING.
        boolean isQualityTask = disTask.getLong("qualitysamplelibrary.id") > 0;
        if (isQualityTask) {
            newState = TaskStateEnum.CHECKING.getValue();
        }
        return newState;
    }

    /**
     * 获取旧任务的指定字段值，如果传入的旧值中存在，优先使用传入的旧值，否则取新任务数据中的值
     *
     * @param disTask，新的任务对象
     * @param disTaskOldValue，旧的任务字段值Map
     * @param propertyName，要获取的值对应字段名
     */
    private Object getTaskOldValue(DynamicObject disTask, Map<String, Object> disTaskOldValue, String propertyName) {
        // Start from the task's current value, which a non-null map entry replaces. For example,
        // map {state: A} with task state B gives A, while a map without state, or with state null,
        // gives B.
        Object property = disTask.get(propertyName);
        if (disTaskOldValue != null) {
            Object propertyOld = disTaskOldValue.get(propertyName);
            if (propertyOld != null) {
                property = propertyOld;
            }
        }
        return property;
    }

    /**
     * 分配后新构造一条日志记录，这条日志记录待存入数据库
     *
     * @param disTask，新任务
     * @param operatorId，操作人id
     * @param operation，操作id
     * @param oldState，旧状态
     * @param newState，新状态
     * @param innerMsg，内部消息
     * @param person，分配人
     */
    private DynamicObject newSateChangeAfterDis(DynamicObject disTask, long operatorId, long operation, String oldState, String newState, String innerMsg, Long person) {
        // Creates an unsaved task_statechange object; persisting it is left to the caller.
        ORM orm = ORM.create();
        DynamicObject stateChangeDyObj = orm.newDynamicObject("task_statechange");
        // 任务id
        stateChangeDyObj.set("jobid", disTask.get("id"));
        // 新状态
        stateChangeDyObj.set("newjobstate", newState);
        // 旧状态
        stateChangeDyObj.set("oldjobstate", oldState);
        // 变更时间
        stateChangeDyObj.set("changetime", new Date());
        // 操作人
        stateChangeDyObj.set("operatorid", operatorId);
        // 分配人
        stateChangeDyObj.set("allocatedpersonid", person);
        // 操作类型
        stateChangeDyObj.set("operation", operation);
        // 任务类型id
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        // 单据类型
        stateChangeDyObj.set("billtype", disTask.get("billtype"));
        // 内部消息
        stateChangeDyObj.set("innermsg", innerMsg);
        return stateChangeDyObj;
    }
}
