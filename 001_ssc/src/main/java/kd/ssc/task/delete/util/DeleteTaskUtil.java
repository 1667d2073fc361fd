/*
 * Deletes shared-service tasks through DeleteTaskServiceImpl and records some failures as monitor
 * exceptions. Each public deleting method loads a localized status and comment, then passes each
 * task id to the service with an operator id and a status flag: 0 for deletion after a process
 * ends, 1 for manual deletion. When a failure is a KDException with a delete_task error code, its
 * first argument, a JSON task description, goes to saveException. saveException maps the code to a
 * scenario id and the flag to a business-attribute label before saving.
 */
package kd.ssc.task.delete.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.monitor.util.ExceptionSaveUtil;
import kd.ssc.task.delete.service.DeleteTaskService;
import kd.ssc.task.delete.service.impl.DeleteTaskServiceImpl;

public class DeleteTaskUtil {

    private static final Log log = LogFactory.getLog(DeleteTaskUtil.class);

    /**
     * Runs under operator id -2 with flag 0 and records every delete_task failure; it returns only
     * the ids the service reported as deleted.
     */
    public static Long[] deleteTaskAfterProcessAbandon(Long[] taskIds) {
        String newStatus = ResManager.loadKDString("流程废弃", "DeleteTaskUtil_0", "ssc-task-common", new Object[0]);
        String newComment = ResManager.loadKDString("当前任务未完成处理时，流程已终止，当前任务已删除", "DeleteTaskUtil_1", "ssc-task-common", new Object[0]);
        return deleteTasksForMutiParam(taskIds, newStatus, newComment, -2L, true, 0);
    }

    /**
     * Manual batch deletion with flag 1. Among delete_task failures, only delete_task_2 is
     * recorded.
     */
    public static Long[] deleteTasks(Long[] taskIds, long userId) {
        String newStatus = ResManager.loadKDString("任务删除", "DeleteTaskUtil_2", "ssc-task-common", new Object[0]);
        String newComment = ResManager.loadKDString("当前任务已人工删除", "DeleteTaskUtil_3", "ssc-task-common", new Object[0]);
        return deleteTasksForMutiParam(taskIds, newStatus, newComment, userId, false, 1);
    }


    /**
     * A delete_task_2 failure is recorded and then counted as success, returning true. Any other
     * failure is logged and rethrown.
     */
    public static boolean deleteSingleTask(long taskId, long userId) throws Exception {
        String newStatus = ResManager.loadKDString("任务删除", "DeleteTaskUtil_2", "ssc-task-common", new Object[0]);
        String newComment = ResManager.loadKDString("当前任务已人工删除", "DeleteTaskUtil_3", "ssc-task-common", new Object[0]);
        boolean deleteSuccess = false;
        try {
            deleteSuccess = new DeleteTaskServiceImpl().deleteSingleTask(taskId, newStatus, newComment,userId,1);
        } catch (Exception e) {
            if (e instanceof KDException) {
                KDException kde = (KDException) e;
                if ("delete_task_2".equals(kde.getErrorCode().getCode())) {
                    String taskStr = (((KDException) e).getArgs()[0]) + "";
                    // The argument "empty" carries no task JSON, so nothing is saved.
                    if (!"empty".equals(taskStr)) {
                        saveException(e, 1, taskStr, "delete_task_2");
                    }
                    return true;
                }
            }
            log.error("任务删除失败，任务id：" + taskId, e);
            throw e;
        }
        return deleteSuccess;
    }

    /**
     * Failures are caught per task, so later ids still run. Example: for ids {1,2,3}, if 2 throws
     * and 3 returns false, the result is {1}.
     */
    private static Long[] deleteTasksForMutiParam(Long[] taskIds, String newStatus, String newComment, long userId,boolean remeberException,int status) {
        DeleteTaskService   deleteTaskService=new DeleteTaskServiceImpl();
        List<Long> successDeleteTaskId = new ArrayList<>();
        boolean deleteSuccess = false;
        for (Long taskId : taskIds) {
            try {
                deleteSuccess = deleteTaskService.deleteSingleTask(taskId, newStatus, newComment,userId,status);
                if (deleteSuccess) {
                    successDeleteTaskId.add(taskId);
                }
            } catch (Exception e) {
                if (e instanceof KDException) {
                    KDException kde = (KDException) e;
                    ErrorCode code = kde.getErrorCode();
                    if (code != null && code.getCode().startsWith("delete_task")) {
                        String taskStr = (((KDException) e).getArgs()[0]) + "";
                        if (!"empty".equals(taskStr)) {
                            // When remeberException is true, any delete_task code is saved; when
                            // it is false, only delete_task_2 is saved.
                            if(remeberException||code.getCode().equals("delete_task_2"))
                            saveException(e, status, taskStr, code.getCode());
                        }
                    }
                }
                log.error("任务删除失败，任务id：" + taskId, e);
            }
        }
        return successDeleteTaskId.toArray(new Long[0]);
    }

    /**
     * Missing numeric keys become 0 through getLong. A missing billid becomes the text "null"
     * through string concatenation.
     */
    private static void saveException(Exception e,int status,String taskStr,String code){
        Map<String,Object> taskMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskStr, Map.class);
        // 任务id
        Long taskId = getLong(taskMap.get("id"));
        // 共享中心id
        Long sscId = getLong(taskMap.get("sscid"));
        // 任务类型id
        Long taskTypeId=getLong(taskMap.get("tasktypeid"));
        // 单据类型id
        Long billTypeId = getLong(taskMap.get("billtype"));
        // 流程id
        Long workflowId = getLong(taskMap.get("assignid"));
        // 单据id
        String billId = taskMap.get("billid")+"";
        // 单据编号
        String billNumber = (String) taskMap.get("billnumber");
        // 场景id
        Long scenarioId = getScenarioId(code);
        // 业务属性
        String bizAttribute = getBizAttribute(status);
        // The workflow id is stored as text for retry. For example, assignid 12345 gives "12345",
        // and a missing one gives "0".
        String monitorRetry = workflowId+"";
        ExceptionSaveUtil.saveMonitorException(scenarioId,taskId,sscId,billTypeId,taskTypeId,billId,billNumber,e,monitorRetry,bizAttribute);
    }

    /**
     * Converts through the string form, so the number 42 and the string "42" both give 42L.
     */
    private static Long getLong(Object o){
         return o==null?0L:Long.valueOf(o+"");

    }

    private static String getBizAttribute(int status){
        if(status==0){
            return ResManager.loadKDString("流程终止删除", "DeleteTaskUtil_4", "ssc-task-common", new Object[0]);
        }else if(status==1){
            return ResManager.loadKDString("手工删除", "DeleteTaskUtil_5", "ssc-task-common", new Object[0]);
        }else{
            return "";
        }
    }

    /**
     * Unknown or null codes give 0.
     */
    private static Long getScenarioId(String code){
        long scenarioId = 0;
        if("delete_task_0".equals(code)){
            scenarioId = 7L;
        }else if("delete_task_1".equals(code)){
            scenarioId = 6L;
        }else if("delete_task_2".equals(code)){
            scenarioId = 5L;
        }
        return scenarioId;
    }

    /**
     * Exceptions are logged and swallowed, so false means either a failure or a false result from
     * the service.
     */
    public static boolean deleteTaskWithoutUpdateWf(long taskId) {
        boolean deleteSuccess = false;
        try {
            deleteSuccess = new DeleteTaskServiceImpl().deleteTaskWithoutUpdateWf(taskId);
        } catch (Exception e) {
            log.error("共享任务删除失败，任务id: " + taskId, e);
        }
        return deleteSuccess;
    }
}
