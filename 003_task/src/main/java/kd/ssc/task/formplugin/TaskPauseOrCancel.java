/*
 * Pauses selected tasks, or resumes them from a pause, and records each change as a
 * task_statechange history row. changeTaskState reads each task, picks the target state, writes it
 * and any messages onto the task_task record through updateTaskState, then calls updateStateChange
 * to append a history row. On resume, the target state comes from getOldJobState, which reads back
 * the old state saved in that history when the task was paused. A resume therefore depends on the
 * pause having left a history row for the same task.
 */
package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;

public class TaskPauseOrCancel {

    private static final Log log = LogFactory.getLog(TaskSalesIndexPlugin.class);


    public void changeImageTaskState(List<Long> selectedRowIds, Map<String,Object> extendMap){

    }

    /**
     * isPending true pauses the rows and false resumes them. Rows are handled one at a time, and a
     * row that has no task_task record is skipped.
     */
    public void changeTaskState(List<Long> selectedRowIds, Map<String, Object> extendMap,boolean isPending) {
        Map<String, Object> customParams = null;
        for(Long selectedRowId:selectedRowIds) {
            // A new map for each row keeps one row's messages and states from carrying over to the
            // next.
            customParams = new HashMap<String, Object>();
            DynamicObject selectedRowData = getDataTasklist(selectedRowId);
            if (selectedRowData == null) {
                continue;
            }
            String state = (String) selectedRowData.get("state");

                // Pausing a task already in the pause state is skipped, so no second history row
                // is written. Resuming does no such check on the current state.
                if(isPending && TaskStateEnum.PAUSE.getValue().equals(state)){
                   continue;
                }

            Long billTypeId = Long.valueOf(selectedRowData.get("billtype")+"");
            Long taskTypeId = Long.valueOf(selectedRowData.get("tasktypeid")+"");
            customParams.put("selectedRowId", selectedRowId);
            customParams.put("billTypeId", billTypeId);
            customParams.put("taskTypeId", taskTypeId);
            String newTaskState = null;
            String operation=null;
            String oldJobState=null;
            // Operation "3" marks a pause and "4" a resume in the history. When pausing, the
            // current state becomes the old state, so a later resume can bring it back. Example: a
            // task in state S is paused, giving a history row with old S and new pause; resuming
            // reads S and sets the task back to it.
            if (isPending) {
                 operation = "3";
                 newTaskState = TaskStateEnum.PAUSE.getValue();
                 oldJobState=state;
            } else {
                 operation = "4";
                 newTaskState = getOldJobState(selectedRowId);
                 // Without a recorded state the task is logged and skipped, so nothing is saved
                 // to the task or the history row.
                 if (newTaskState == null) {
                     log.error("CancelPause newTaskState is null");
                     continue;
                 }
                 oldJobState=TaskStateEnum.PAUSE.getValue();
            }
            customParams.put("newJobState", newTaskState);
            customParams.put("operation", operation);
            customParams.put("oldJobState", oldJobState);
            // Messages are copied only for a non-empty extendMap, and a missing key falls back to
            // a single space. Without them, both keys stay absent from the map.
            if (extendMap != null && extendMap.size() > 0) {
                customParams.put("message", extendMap.getOrDefault("message", " "));
                customParams.put("innermsg", extendMap.getOrDefault("innermsg", " "));
            }
            updateTaskState(selectedRowId, newTaskState, customParams);
            this.updateStateChange(customParams);
        }
    }

    /**
     * Only state, innermsg and apprevalmessage are loaded. innermsg is overwritten only by a
     * non-blank value, so the single-space default leaves it unchanged. apprevalmessage is always
     * set, to null when no message was given.
     */
    private void updateTaskState(Long id, String newTaskState, Map<String, Object> customParams){
        QFilter idFilter = new QFilter("id","=", id);
        DynamicObject[] colls = BusinessDataServiceHelper.load("task_task", "state,innermsg,apprevalmessage", idFilter.toArray());
        DynamicObject taskInfo = colls[0];
        taskInfo.set("state", newTaskState);
        String innerMsg = (String)customParams.get("innermsg");
        if(StringUtils.isNotBlank(innerMsg)) {
            taskInfo.set("innermsg",customParams.get("innermsg"));
        }
        taskInfo.set("apprevalmessage",customParams.get("message"));
        SaveServiceHelper.update(taskInfo);
    }

    /**
     * All values come from customParams, apart from the operator, which is the current request's
     * user, and the time of the call.
     */
    private void updateStateChange(Map<String, Object> customParams){
        DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        Long id = Long.valueOf(customParams.get("selectedRowId")+"");
        Long billTypeId = Long.valueOf(customParams.get("billTypeId")+"");
        Long taskTypeId = Long.valueOf(customParams.get("taskTypeId")+"");
        String operation = (String)customParams.get("operation");
        String newJobState =(String) customParams.get("newJobState");
        String oldJobState = (String)customParams.get("oldJobState");
        String message = (String)customParams.get("message");
        String innermsg = (String)customParams.get("innermsg");
        Long operatorid = this.getCurrentUserID();
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        stateChangeInfo.set("operatorid", operatorid);
        stateChangeInfo.set("operation", operation);
        stateChangeInfo.set("newjobstate", newJobState);
        stateChangeInfo.set("oldjobstate", oldJobState);
        stateChangeInfo.set("changetime", changetime);
        stateChangeInfo.set("innermsg", innermsg);
        stateChangeInfo.set("message", message);
        stateChangeInfo.set("jobid", id);
        stateChangeInfo.set("tasktype", taskTypeId);
        stateChangeInfo.set("billtype", billTypeId);

        // The sequence number is the task's existing history count plus one, counted before the
        // save. Example: 2 earlier rows give operationnum 3.
        int size = getOperationSize(id);
        size++;
        stateChangeInfo.set("operationnum", size);
        SaveServiceHelper.save(new DynamicObject[]{stateChangeInfo});
    }

    private int getOperationSize(long id) {
        QFilter filter = new QFilter("jobid", "=",id);
        DynamicObjectCollection col = QueryServiceHelper.query("task_statechange", "id", filter.toArray());
        return col.size();
    }

    private Long getCurrentUserID() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return userId;
    }

    private DynamicObject getDataTasklist(Long id) {
        QFilter filter = new QFilter("id", "=",id);
        return QueryServiceHelper.queryOne("task_task", "billtype,state,subject,tasktypeid,tasklevelid", filter.toArray());
    }

    /**
     * Returns null when the task has no history rows. Otherwise it uses the old state of the row
     * with the highest operationnum. When that highest number is 0, the rows carry no usable
     * sequence, so the row with the latest changetime decides instead.
     */
    public String getOldJobState( Long Taskid ){
        QFilter jobIdFilter = new QFilter("jobid","=",Taskid);
        DynamicObjectCollection stateCollection = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum",jobIdFilter.toArray(),"operationnum desc");
        //按operationnum倒序，取最大值
        String oldjobstate = null;
        if(stateCollection.size() > 0){
            oldjobstate = (String)stateCollection.get(0).get("oldjobstate");
            int  operationnum=(Integer)stateCollection.get(0).get("operationnum");
            if(operationnum == 0){//取最后一次操作
                DynamicObjectCollection statebyChangeTime = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum",jobIdFilter.toArray(),"changetime desc");
                oldjobstate=(String)statebyChangeTime.get(0).get("oldjobstate");

            }
        }
        return oldjobstate;
    }



}
