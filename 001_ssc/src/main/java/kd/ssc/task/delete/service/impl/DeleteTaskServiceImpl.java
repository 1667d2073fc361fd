/*
 * Deletes a shared-service task by saving a cancelled history copy of it, removing the task row
 * and, in one path, reporting the deletion to the workflow as a third-party comment.
 * deleteSingleTask and deleteTaskWithoutUpdateWf both get the task from loadTask and hand it, with
 * its JSON key summary from toJson, to moveToHistory. Only deleteSingleTask goes on to
 * tellWorkflow, and only for an operator other than SYSTEM_OPERATOR. Each failing step is rethrown
 * as a KDException whose code, delete_task_0, delete_task_1 or delete_task_2, tells which step
 * failed, and whose argument is that JSON.
 */
package kd.ssc.task.delete.service.impl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.delete.service.DeleteTaskService;

/**
 * See DeleteTaskService. The history row copies every field the task and the history have in
 * common, points back to the task (sourcetaskid) and is closed as cancelled with the deletion
 * text as its opinion.
 */
public class DeleteTaskServiceImpl implements DeleteTaskService {

    private static final Log log = LogFactory.getLog(DeleteTaskServiceImpl.class);

    private static final String ENTITY_TASK = "task_task";

    private static final String ENTITY_HISTORY = "task_taskhistory";

    /** The operator of a deletion the system does on its own (process abandoned). */
    private static final long SYSTEM_OPERATOR = -2L;

    /**
     * Runs history, delete, then workflow, in that order. A delete_task_2 failure therefore comes
     * after the task is already deleted, and this method does not undo that. status only appears
     * in the log line.
     */
    @Override
    public boolean deleteSingleTask(long taskId, String newStatus, String newComment, long userId, int status)
            throws Exception {
        // A missing task gives false, not an exception.
        DynamicObject task = loadTask(taskId);
        if (task == null) {
            log.info("DeleteTaskServiceImpl: task " + taskId + " does not exist");
            return false;
        }
        // Built once, before anything changes, so every error below can carry the task's keys.
        String taskJson = toJson(task);
        moveToHistory(task, taskJson, newStatus, newComment, userId);
        // A system deletion (operator -2) has nobody to report to the workflow, so only the
        // history move happens.
        if (userId != SYSTEM_OPERATOR) {
            try {
                tellWorkflow(task, newStatus, newComment, userId);
            } catch (Exception e) {
                throw new KDException(e, new ErrorCode("delete_task_2", e.getMessage()), new Object[]{taskJson});
            }
        }
        log.info("DeleteTaskServiceImpl: task " + taskId + " deleted, status " + status);
        return true;
    }

    @Override
    public boolean deleteTaskWithoutUpdateWf(long taskId) throws Exception {
        DynamicObject task = loadTask(taskId);
        if (task == null) {
            return false;
        }
        moveToHistory(task, toJson(task), null, null, 0L);
        return true;
    }

    /**
     * Checks existence first, so an unknown id yields null here instead of reaching loadSingle.
     */
    private static DynamicObject loadTask(long taskId) {
        if (!QueryServiceHelper.exists(ENTITY_TASK, taskId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(taskId, ENTITY_TASK);
    }

    /**
     * The history row is saved before the task is deleted. A save failure (delete_task_0) leaves
     * the task untouched. A delete failure (delete_task_1) leaves both the task and its new
     * history row.
     */
    private static void moveToHistory(DynamicObject task, String taskJson, String newStatus, String newComment,
                                      long userId) {
        Object taskId = task.getPkValue();
        try {
            DynamicObject history = BusinessDataServiceHelper.newDynamicObject(ENTITY_HISTORY);
            DataEntityPropertyCollection historyProps = history.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : task.getDataEntityType().getProperties()) {
                String name = prop.getName();
                Object value = task.get(name);
                // Skips the task's own id so the history gets its own key, skips entry
                // collections, and skips any field the history entity lacks.
                if ("id".equals(name) || value instanceof DynamicObjectCollection || !historyProps.containsKey(name)) {
                    continue;
                }
                history.set(name, value);
            }
            // TaskFacadeImpl.approve finds a task's history row by this field once the task row is
            // gone.
            history.set("sourcetaskid", taskId);
            // State, pool type and completion time overwrite whatever was copied from the task.
            history.set("state", TaskStateEnum.CANCEL.getValue());
            history.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
            history.set("completetime", new Date());
            if (newComment != null) {
                history.set("apprevalmessage", newComment);
            }
            if (newStatus != null) {
                history.set("innermsg", newStatus);
            }
            // Only a real user id replaces the copied handler. With 0 (deleteTaskWithoutUpdateWf)
            // or -2 (system) the task's personid stays.
            if (userId > 0L) {
                history.set("personid", userId);
            }
            SaveServiceHelper.save(new DynamicObject[]{history});
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("delete_task_0", e.getMessage()), new Object[]{taskJson});
        }
        try {
            DeleteServiceHelper.delete(ENTITY_TASK, new QFilter[]{new QFilter("id", "=", taskId)});
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("delete_task_1", e.getMessage()), new Object[]{taskJson});
        }
    }

    /**
     * Does nothing when assignid is null, blank or "0". Otherwise the comment's id is the task id
     * and its task id is the parsed workflow task id. A non-numeric assignid throws
     * NumberFormatException, which deleteSingleTask wraps as delete_task_2.
     */
    private static void tellWorkflow(DynamicObject task, String newStatus, String newComment, long userId) {
        String assignId = task.getString("assignid");
        if (assignId == null || assignId.trim().isEmpty() || "0".equals(assignId.trim())) {
            return;
        }
        ThirdCommentInfo comment = WorkflowServiceHelper.createNewTrdComment();
        comment.setId(task.getLong("id"));
        comment.setTaskId(Long.valueOf(assignId.trim()));
        comment.setBusinesskey(task.getString("billid"));
        comment.setUserId(userId);
        comment.setAuditTime(System.currentTimeMillis());
        comment.setSourceSystem("ssc");
        comment.setResultName(newStatus);
        comment.setAuditMesssage(newComment);
        WorkflowServiceHelper.addTrdComment(comment);
    }

    /**
     * The task keys recorded with a failure: id, sscid, tasktypeid, billtype, assignid, billid,
     * billnumber.
     */
    private static String toJson(DynamicObject task) {
        // Insertion order keeps the keys in the JSON in the order listed above.
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("id", task.getPkValue());
        map.put("sscid", idOf(task.get("sscid")));
        map.put("tasktypeid", idOf(task.get("tasktypeid")));
        map.put("billtype", idOf(task.get("billtype")));
        map.put("assignid", task.get("assignid"));
        map.put("billid", task.get("billid"));
        map.put("billnumber", task.get("billnumber"));
        return SerializationUtils.toJsonString(map);
    }

    /**
     * Reduces a referenced object to its primary key so the JSON holds an id, not the whole
     * object.
     */
    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
