package kd.ssc.task.delete.service;

/**
 * Deletes shared-service tasks: the task is kept in the task history as cancelled, removed from
 * the task list, and its workflow node is told why.
 */
public interface DeleteTaskService {

    /**
     * Deletes one task; status 0 means the process was terminated, 1 a manual deletion. False when
     * the task does not exist. Failures are KDExceptions coded delete_task_0 (keeping the history
     * failed), delete_task_1 (removing the task failed) or delete_task_2 (the task is deleted but
     * its workflow node could not be told), whose first argument is the task as JSON.
     */
    boolean deleteSingleTask(long taskId, String newStatus, String newComment, long userId, int status) throws Exception;

    /**
     * Deletes one task, keeping its history, without telling the workflow.
     */
    boolean deleteTaskWithoutUpdateWf(long taskId) throws Exception;
}
