/*
 * Handles the confirm button of a list where the user picks quality-check pending reasons, and
 * puts on hold the tasks passed in by the opening form. On click it reads the selected reason ids
 * and loads the tasks named by the "taskIds" custom parameter. For each task in a state the helper
 * accepts, it moves the task to the matching paused state, saves a pending record with the chosen
 * reasons, and saves the task. Skipped tasks add a line to an error message. The counts, a summary
 * and the errors go back to the parent form, and then this view closes.
 */
package kd.ssc.task.formplugin.quality;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

public class QualityApprovalPendingListPlugin extends AbstractListPlugin {

    /**
     * Registers btnok so that its clicks reach the click handler below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //通过addClickListeners添加按钮的点击事件的监听。
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //判断点击事件是由哪个控件触发的
        Button button = (Button) evt.getSource();
        //通过控件的key获取
        String key = button.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //执行相关业务代码。
        if ("btnok".equalsIgnoreCase(key)) {
            //返回数据给父窗体
            Map<String, Object> returnData = new HashMap<>(15);
            // 得到选中的行
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // The primary keys of the selected rows are the pending reason ids; an empty selection
            // shows a tip and returns before any task is touched, so the dialog stays open.
            Object[] selectPendingIds = selectedRows.getPrimaryKeyValues();
            if(selectPendingIds == null || selectPendingIds.length == 0){
                // 提示用户选择暂挂原因
                this.getView().showTipNotification(ResManager.loadKDString("请选择质检暂挂原因。", "QualityApprovalPendingListPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // The total comes from the size of the parameter list, not from the loaded rows, so an
            // id that loads no task counts as a failure in the digest but gets no error line.
            List<Long> taskIds = (List<Long>)showParameter.getCustomParam("taskIds");
            Integer totalTaskCount = taskIds.size();
            Integer totalSuccessCount = 0;

            StringBuilder errorMsg = new StringBuilder();
            QFilter idFilter = new QFilter("id", "in", taskIds);
            // Only the fields read or written below are loaded.
            DynamicObject[]  taskDos = BusinessDataServiceHelper.load("task_task", "id,billnumber,state,pendingopinion",
                    new QFilter[]{idFilter});
            if(taskDos != null && taskDos.length > 0){
                for(DynamicObject task : taskDos){
                    long taskId = task.getLong("id");
                    String state = task.getString("state");
                    String billNumber = task.getString("billnumber");
                    // A task whose state the helper rejects is reported by bill number and
                    // skipped, with nothing saved for it.
                    if(!QualityApprovalPendingHelper.isPause(state)){
                        String result = String.format(ResManager.loadKDString("%s：请选择待质检、待整改、待复核的质检任务。", "QualityApprovalPendingListPlugin_1", "ssc-task-formplugin"), billNumber);
                        errorMsg.append(result).append("\n");
                        continue;
                    }
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Each branch below sets the record operation and the new task state as a
                    // pair: CHECKING goes to PAUSE_CHECKING, RECTIFYING to PAUSE_RECTIFYING, and
                    // REVIEW to PAUSE_REVIEW.
                    QcPendingRecordOperationEnum operation = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                    if (TaskStateEnum.CHECKING.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                        // 将质检任务状态置为 暂挂_质检中
                        task.set("state", TaskStateEnum.PAUSE_CHECKING.getValue());
                    } else if (TaskStateEnum.RECTIFYING.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_RECTIFYING;
                        // 将质检任务状态置为 暂挂_整改中
                        task.set("state", TaskStateEnum.PAUSE_RECTIFYING.getValue());

                    }  else if (TaskStateEnum.REVIEW.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_REVIEW;
                        // 将质检任务状态置为 暂挂_复核中
                        task.set("state", TaskStateEnum.PAUSE_REVIEW.getValue());
                    }
                    // The same reason id list is rebuilt for every task, and each key is cast to
                    // Long.
                    List<Long> pendingIdList = Arrays.stream(selectPendingIds).map(Long.class::cast).collect(Collectors.toList());
                    // 存放质检暂挂处理对象数据
                    TaskQcPendingRecordHelper.savePendingRecord(taskId, currUserId, operation, pendingIdList);
                    // 更新质检任务 状态
                    SaveServiceHelper.save(new DynamicObject[]{ task });
                    // A task counts as a success only after both the record save and the task save
                    // have returned.
                    totalSuccessCount++;
                }
            }
            // These four keys are what the parent form receives from returnDataToParent.
            returnData.put("totalTaskCount", totalTaskCount);
            returnData.put("totalSuccessCount", totalSuccessCount);
            returnData.put("digest", createTipDigest(totalTaskCount, totalSuccessCount));
            returnData.put("errorMsg", errorMsg.toString());

            // Data is handed to the parent before the view closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 创建提示信息摘要
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount){
        // The failed count is derived as total minus success, so 5 tasks with 3 paused gives the
        // arguments 5, 3 and 2 for the three placeholders.
        String digest = ResManager.loadKDString("共%1$s条任务，暂挂成功%2$s条，失败%3$s条。","QualityApprovalPendingListPlugin_2", "ssc-task-formplugin");
        digest = String.format(digest, totalTaskCount,totalSuccessCount,totalTaskCount-totalSuccessCount);
        return digest;
    }
}
