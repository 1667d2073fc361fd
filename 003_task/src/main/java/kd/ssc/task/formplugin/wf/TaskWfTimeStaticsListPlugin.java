/*
 * List plugin that runs a compensation pass over the workflow approval time statistics. After the
 * compensate operation it opens the task_wf_compensate form as a modal with callback id
 * compensateDate. When that form closes with a date, the date goes into a parameter map under key
 * date and is passed to TaskWfTimeServiceImpl.statisticsWfTime, and then a success notification is
 * shown.
 */
package kd.ssc.task.formplugin.wf;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ssc.task.service.wf.impl.TaskWfTimeServiceImpl;

/**
 * 流程审批时长统计列表
 */
public class TaskWfTimeStaticsListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if("compensate".equals(key)){
            FormShowParameter show = new FormShowParameter();
            show.setFormId("task_wf_compensate");
            show.getOpenStyle().setShowType(ShowType.Modal);
            // This action id must match the one checked in closedCallBack, or the returned date is
            // ignored.
            CloseCallBack close = new CloseCallBack(this, "compensateDate");
            show.setCloseCallBack(close);
            this.getView().showForm(show);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the dialog without a date gives null return data, so no statistics run and no
        // notification appears.
        if("compensateDate".equals(closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()){
            Date date = (Date)closedCallBackEvent.getReturnData();
            Map<String, Date> param = new HashMap<>();
            param.put("date",date);
            new TaskWfTimeServiceImpl().statisticsWfTime(param);
            this.getView().showSuccessNotification(ResManager.loadKDString("补偿统计成功！","TaskWfTimeStaticsListPlugin_0","ssc-task-formplugin"));
        }
    }
}
