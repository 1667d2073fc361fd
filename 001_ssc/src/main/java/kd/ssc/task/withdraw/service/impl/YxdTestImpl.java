/*
 * Handles a withdraw for a bill in a shared-service node by deleting the shared task tied to both
 * the bill and the workflow task. withdraw looks up the task_task row matching the bill id and
 * assign id. It returns true when none exists; otherwise it returns the outcome of deleting that
 * task through DeleteTaskUtil without updating the workflow.
 */
package kd.ssc.task.withdraw.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.fi.ssc.extpoint.task.withdraw.service.InDealTaskWithdrawService;
import kd.ssc.task.delete.util.DeleteTaskUtil;

public class YxdTestImpl implements InDealTaskWithdrawService {
    @Override
    public boolean withdraw(String billId, String wfTaskId) {
        return test(billId,wfTaskId);
    }

    /**
     * 撤回单据时，删除与该单据及工作流任务对应的共享任务
     */
    private boolean test(String billId,String wfTaskId){
        long taskId = getTaskByBillIdAndAssiginId(billId,wfTaskId);
        // Zero is the lookup's marker for no matching task, so there is nothing to delete and the
        // withdraw succeeds.
        if(taskId==0){
            return true;
        }
        return DeleteTaskUtil.deleteTaskWithoutUpdateWf(taskId);
    }

    /**
     * Matches a task by bill id alone and takes its assignid, parsed as a long, as the workflow
     * task id. Only after the task delete returns true does it remove the wf_trdhicomment rows for
     * that id.
     */
    private boolean demo(String billId){
        //获取到关联的taskId
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("billid","=",billId);
        DynamicObject task = QueryServiceHelper.queryOne("task_task","id,assignid",qFilters);
        if(task==null){
            return true;
        }
        long taskId = task.getLong("id");
        long wfTaskId = Long.parseLong(task.getString("assignid"));
        //删除任务
        if (DeleteTaskUtil.deleteTaskWithoutUpdateWf(taskId)) {
            //删除工作流中该任务对应的记录
            QFilter[] wfQFilters = {new QFilter("taskid","=",wfTaskId)};
            DeleteServiceHelper.delete("wf_trdhicomment",wfQFilters);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Both the billid and assignid filters must match; the single row's id is returned as a long,
     * or 0 when no row is found.
     */
    private long getTaskByBillIdAndAssiginId(String billId, String wfTaskId) {
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("billid","=",billId);
        qFilters[1] = new QFilter("assignid","=",wfTaskId);
        DynamicObject task = QueryServiceHelper.queryOne("task_task","id",qFilters);
        if(task==null){
            return 0;
        }
        return task.getLong("id");
    }
}
