/*
 * Withdraws shared-service tasks and hands them to a handler again. taskWithdraw and canWithdraw
 * each wrap a default service in a PluginProxy registered under a named extension point, call it
 * through callReplaceIfPresent, and use the first boolean returned. taskWithdrawBySSC reads a
 * task-history row and withdraws its workflow task by the stored assign id. It then deletes the
 * comments tied to that id, creates a new task and passes it to disApprovalTask4GivenUser with the
 * original person and group. That method checks the task, changes its state according to its pool
 * type, saves the task and a state-change record, then clears priority records and refreshes
 * handlers, node info and messages.
 */
package kd.ssc.task.withdraw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.sdk.fi.ssc.extpoint.task.withdraw.service.InDealTaskWithdrawService;
import kd.sdk.fi.ssc.extpoint.task.withdraw.service.TaskWithdrawService;
import kd.ssc.enums.Source;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.create.helper.CreateTaskHelper;
import kd.ssc.task.helper.MessageHelper;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;
import kd.ssc.task.withdraw.service.impl.InDealTaskWithdrawServiceImpl;
import kd.ssc.task.withdraw.service.impl.TaskWithdrawServiceImpl;

public class TaskWithdrawUtil {
    private static final Log log = LogFactory.getLog(TaskWithdrawUtil.class);

    /**
     * Returns false when the proxy yields null or an empty list, and also when anything throws;
     * the exception is only logged, so callers cannot tell a failure from a refusal.
     */
    public static boolean taskWithdraw(String billId, String wfTaskId) {
        boolean result = false;
        try {
            InDealTaskWithdrawService inDealTaskWithdrawService = new InDealTaskWithdrawServiceImpl();
            @SuppressWarnings("unchecked")
            PluginProxy<InDealTaskWithdrawService> pluginProxy = PluginProxy.create(inDealTaskWithdrawService, InDealTaskWithdrawService.class, "kd.sdk.fi.ssc.extpoint.task.withdraw.service.InDealTaskWithdrawService.withdrawExt");
            // Only the first element of the result list is used, even when the proxy returns more
            // than one.
            List<Boolean> results = pluginProxy.callReplaceIfPresent((InDealTaskWithdrawService service) -> service.withdraw(billId, wfTaskId));
            if (results != null && !results.isEmpty()) {
                result = results.get(0).booleanValue();
            }
        } catch (Exception e) {
            log.error("共享任务撤回失败", e);
        }
        return result;
    }


    /**
     * The order of steps matters: the workflow task is withdrawn and its comments are deleted
     * under the assign id before the replacement task is created, and only that new task is
     * assigned. A missing history row throws KDBizException; every other failure propagates as an
     * exception, so a true result means all steps ran.
     */
    public static boolean taskWithdrawBySSC(long taskId) throws Exception {
        // 0.根据待办获取领用id，任务id
        QFilter[] priFilter = {new QFilter("id", "=", taskId)};
        String selectFields = "assignid,personid,usergroup,billid";
        DynamicObject task = QueryServiceHelper.queryOne("task_taskhistory", selectFields, priFilter);
        // 是否存在
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("所选任务不存在，请刷新任务列表", "TaskWithdrawUtil_0", "ssc-task-common"));
        }

        // 获取领用ID
        Long wfTaskId = task.getLong("assignid");
        // 1.撤回获取领用id的任物
        WorkflowServiceHelper.withdrawTaskByTaskId(wfTaskId, RequestContext.get().getCurrUserId());
        // 2.删除审批记录taskid = 领用id的审批记录
        deleteWfTrdComment(wfTaskId);
        // 3.创建新的sscTask
        CreateTaskHelper.isLegitimateInput(taskId, wfTaskId);
        // From here on the new task id is used, not the history id passed in.
        long newTaskId = CreateTaskHelper.createTaskByWithdrawZxjt(taskId, wfTaskId);
        // 4.调用财务云平台任务分配。
        Long userId = task.getLong("personid");
        Long groupId = task.getLong("usergroup");
        disApprovalTask4GivenUser(newTaskId, groupId, userId);
        WorkflowServiceHelper.findTaskById(wfTaskId);
        return true;

    }

    /**
     * Unlike taskWithdraw, an exception is logged together with billId and then rethrown rather
     * than turned into false; an empty or null result still gives false.
     */
    public static boolean canWithdraw(String billId, String entityNumber, long workFlowId) {
        boolean result = false;
        try {
            TaskWithdrawService taskWithdrawService = new TaskWithdrawServiceImpl();
            @SuppressWarnings("unchecked")
            PluginProxy<TaskWithdrawService> proxy = PluginProxy.create(taskWithdrawService, TaskWithdrawService.class, "kd.sdk.fi.ssc.extpoint.task.withdraw.service.TaskWithdrawService.withdrawExt");
            List<Boolean> results = proxy.callReplaceIfPresent((TaskWithdrawService service) -> service.canWithdraw(billId, entityNumber, workFlowId));
            if (results != null && !results.isEmpty()) {
                result = results.get(0).booleanValue();
            }
            return result;
        } catch (Exception e) {
            log.error("判断共享任务是否可以撤回功能异常, billId: " + billId, e);
            throw e;
        }
    }

    /**
     * 删除wf_trdhicomment中taskid = "领用id"的记录
     */
    private static void deleteWfTrdComment(long wfTaskId) {
        // Removes every wf_trdhicomment row whose taskid equals the workflow task id, not just the
        // latest one.
        QFilter[] qFilters = new QFilter[]{new QFilter("taskid", "=", wfTaskId)};
        DeleteServiceHelper.delete("wf_trdhicomment", qFilters);
    }


    /**
     * 重新流程分配任务
     */
    public static boolean disApprovalTask4GivenUser(Long taskId, Long groupId, Long userId) throws Exception {
        // validateInput either returns true or throws KDBizException for a null or zero id.
        if (!validateInput(taskId, groupId, userId)) {
            return false;
        }
        QFilter[] taskIdFilters = new QFilter[]{new QFilter("id", "=", taskId)};
        String selectFields = "id,personid,usergroup,pooltype,tasktypeid,billtype,billtype.externalerp.number,billid,"
                + "source,state,receivetime,bizdata_tag,assignid,subject,qualitysamplelibrary.id,qualitystate,orignalperson,autoprocess,sscid";
        // Any field read or set on disTask below must be in this select list for the load and the
        // later save to include it.
        DynamicObject disTask = BusinessDataServiceHelper.loadSingle("task_task", selectFields, taskIdFilters);
        //3.根据取出的任务对象，检验当前选中的任务是否允许分配
        String msg = "";
        // A positive quality-sample library id marks a quality-check task, and such tasks are
        // refused.
        if (disTask.getLong("qualitysamplelibrary.id") > 0) {
            msg = ResManager.loadKDString("不允许分配质检任务", "", "");
            ErrorCode code = new ErrorCode("dis_error_quality", msg);
            throw new KDBizException(code);
        }
        // Only tasks that isKdccTask accepts may be assigned; the rest are refused with the same
        // error code as quality tasks.
        if (!isKdccTask(disTask)) {
            msg = ResManager.loadKDString("该任务由异构系统创建，不允许分配", "", "");
            ErrorCode code = new ErrorCode("dis_error_quality", msg);
            throw new KDBizException(code);
        }
        //4.根据取出的任务对象，获取当前任务的任务池状态，
        // 待分配：单据状态设为待审核，记录变更记录
        // 处理中：记录变更记录
        String curPoolType = disTask.getString("pooltype");
        List<DynamicObject> stateChangeDynObjs = new ArrayList<>(16);
        Date now = new Date();
        // A task waiting for assignment is moved to the to-be-audited state and logged with
        // operation "6". A task already being processed keeps its state and is logged with
        // operation "7". Any other pool type throws.
        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
            setState4DisTask(disTask, now, stateChangeDynObjs, userId);
        } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(curPoolType)) {
            setState4RedisTask(disTask, now, stateChangeDynObjs, userId);
        } else {
            msg = ResManager.loadKDString("当前任务状态无法被分配", "", "");
            ErrorCode code = new ErrorCode("dis_error_type", msg);
            throw new KDBizException(code);
        }
        // 6.更新id=taskId的任务信息，personid&usergroup& pooltype修改为 待处理中
        disTask.set("personid", userId);
        disTask.set("usergroup", groupId);
        disTask.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        disTask.set("receivetime", now);
        // Marks the task for automatic processing when the target group is flagged as robots.
        disTask.set("autoprocess", isRobotGroup(groupId));
        // The task is saved first, then its state-change records in a second call.
        SaveServiceHelper.save(new DynamicObject[]{disTask});
        SaveServiceHelper.save((DynamicObject[]) stateChangeDynObjs.toArray(new DynamicObject[0]));
        //8.将最近的调整优先级的记录删除 --task_prioritychangerecord
        deletePriorityLog(Collections.singletonList(taskId));
        //更新任务处理人及消息
        addTaskCommon(disTask);
        //分配后更新节点信息
        ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDist(new DynamicObject[]{disTask});
        //待办
        MessageHelper.sendMessage(new DynamicObject[]{disTask});
        return true;
    }

    private static void addTaskCommon(DynamicObject disTask) {
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(new DynamicObject[]{disTask}, ResManager.loadKDString("一级审批", "", ""));
    }

    private static void deletePriorityLog(List<Long> taskIds) {
        QFilter[] taskIdFilters = new QFilter[]{new QFilter("job", "in", taskIds)};
        DeleteServiceHelper.delete("task_prioritychangerecord", taskIdFilters);
    }

    /**
     * Old and new state in the record are the same value, because a reassignment while processing
     * does not change the state.
     */
    private static void setState4RedisTask(DynamicObject disTask, Date now, List<DynamicObject> stateChangeDynObjs, Long userId) {
        String curState = disTask.getString("state");


        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"), curState,
                curState, now, "7", disTask.getLong("tasktypeid.id"), disTask.getLong("billtype.id"), userId);

        stateChangeDynObjs.add(stateChangeObj);
    }

    private static boolean validateInput(Long taskId, Long groupId, Long userId) {
        String msg = "";
        if (taskId == null || taskId == 0L) {
            msg = ResManager.loadKDString("入参有误，任务id为空", "", "");
            ErrorCode code = new ErrorCode("dis_error_input", msg);
            throw new KDBizException(code);
        } else if (groupId == null || groupId == 0L) {
            msg = ResManager.loadKDString("入参有误，用户组id为空", "", "");
            ErrorCode code = new ErrorCode("dis_error_input", msg);
            throw new KDBizException(code);
        } else if (userId == null || userId == 0L) {
            msg = ResManager.loadKDString("入参有误，用户id为空", "", "");
            ErrorCode code = new ErrorCode("dis_error_input", msg);
            throw new KDBizException(code);
        }
        return true;
    }

    /**
     * The current state is read before it is overwritten, so the record holds both the old and the
     * new value.
     */
    private static void setState4DisTask(DynamicObject disTask, Date now, List<DynamicObject> stateChangeDynObjs, Long userId) {
        //集成财务云信息平台进行变更 -- 变为待审批
        //1.1 给单据状态（state）赋值成-待审核
        String curState = disTask.getString("state");
        disTask.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());

        //1.2 构建动态对象 -- 记录状态变更记录
        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"), disTask.getString("state"),
                curState, now, "6", disTask.getLong("tasktypeid.id"), disTask.getLong("billtype.id"), userId);

        stateChangeDynObjs.add(stateChangeObj);
    }

    /**
     * Builds a task_statechange object that has not been saved; the caller collects it and saves
     * it.
     */
    private static DynamicObject createTaskStateChangeDynObj(Long taskId, String newJobState, String oldJobState, Date changeTime,
                                                             String operation, Long tasktype_id, Long billtype_id, Long userId) {
        DynamicObject stateChangeDynObj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeDynObj.set("jobid", taskId);
        stateChangeDynObj.set("newjobstate", newJobState);
        stateChangeDynObj.set("oldjobstate", oldJobState);
        stateChangeDynObj.set("changetime", changeTime);
        stateChangeDynObj.set("operatorid_id", userId);
        stateChangeDynObj.set("operation", operation);
        stateChangeDynObj.set("tasktype_id", tasktype_id);
        stateChangeDynObj.set("billtype_id", billtype_id);
        return stateChangeDynObj;
    }

    /**
     * True only when source is the string form of either the WorkFlow or the ParTask value and the
     * bill type's external system number equals "KDCC" ignoring case. For example, a
     * WorkFlow-sourced task with number "kdcc" passes, while the same task with any other number
     * is refused.
     */
    private static boolean isKdccTask(DynamicObject disTask) {
        String source = disTask.getString("source");
        String extendNum = disTask.getString("billtype.externalerp.number");
        return (source.equals(Integer.toString(Source.WorkFlow.getValue())) || source.equals(Integer.toString(Source.ParTask.getValue())))
                && "KDCC".equalsIgnoreCase(extendNum);
    }

    /**
     * Loads the user group by id with only the isrobots field and returns that flag.
     */
    private static boolean isRobotGroup(Long userGroupId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userGroupId, "task_usergroup", "isrobots");
        return dynamicObject.getBoolean("isrobots");
    }
}
