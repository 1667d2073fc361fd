/*
 * Runs the copy of a personal work calendar setting to other user groups as a background task and
 * shows its progress in a dialog. After data binding the progress bar starts. Its first progress
 * tick creates a task id, starts SscWorkCalendarUserSyncProcess on a thread pool with the form's
 * custom parameters, and keeps the id in the page cache. Later ticks read that task's progress and
 * interruption flag from the process's shared cache, then close the dialog on completion, failure
 * or error and notify the parent view. The cancel button asks for confirmation before setting the
 * interruption flag.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 个人工作日历 - 同步到其它用户组
 */
public class SscWorkCalendarUserSyncFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Filled from the form's custom parameters by iniFormParameter and passed unchanged to the
     * background process; this class reads them nowhere else.
     */
    private String sscId;
    private Map<String, Object> panelData;
    private String offFlag;
    private String overFlag;
    private List<Long> userIds;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        iniFormParameter(parameter);
        // Starting the bar is what produces onProgress ticks, so the task itself is launched on
        // the first tick rather than here.
        start();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
        bar.addProgressListener(this);
        addClickListeners(new String[]{"btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        if("btncancel".equals(c.getKey())){
            // Nothing stops here; the sync is halted in confirmCallBack, and only if the user
            // answers Yes to this prompt.
            getView().showConfirm(ResManager.loadKDString("您确认要终止同步其他用户组吗？", "SscWorkCalendarUserSyncFormPlugin_1", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CANCEL"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if ("CANCEL".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
                // Stopping the bar ends polling; the interruption flag stops the background sync
                // before its next user group.
                SscWorkCalendarUserSyncProcess.setInterruption(getTaskId(), true);
                bar.stop();
                getView().close();
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        ProgressBar bar = (ProgressBar) view.getControl("progressbarap");

        try {
            String taskId = getTaskId();
            // A blank id in the page cache means no task has been launched for this page yet;
            // later ticks find the id stored below and only poll.
            if (StringUtils.isBlank(taskId)) {
                taskId = DBServiceHelper.genStringId();
                // Parameters are read again here so the process gets the values passed when the
                // dialog was opened.
                FormShowParameter parameter = view.getFormShowParameter();
                //初始化数据
                iniFormParameter(parameter);

                SscWorkCalendarUserSyncProcess execute = new SscWorkCalendarUserSyncProcess(taskId, sscId, panelData, offFlag, overFlag, userIds);
                ThreadService.execute(execute, TaskType.SSC_SYNC_OTHER_GROUP);
                // The launching tick reports no progress and returns; polling starts with the next
                // tick.
                setTaskId(taskId);
                return;
            }
            int progress = SscWorkCalendarUserSyncProcess.getProgress(taskId);
            // The flag is set either by the cancel confirmation or by the process when its run
            // throws.
            boolean interruption = SscWorkCalendarUserSyncProcess.isInterruption(taskId);
            if (interruption) {
                // An interrupted task never writes 100, so this branch is the only one that closes
                // the dialog in that case.
                parentView.showTipNotification(ResManager.loadKDString("同步失败。", "SscWorkCalendarUserSyncFormPlugin_0", "fi-dhc-formplugin", new Object[0]));
                view.sendFormAction(parentView);
                bar.stop();
                view.close();
            } else {
                e.setProgress(progress);
                // The process writes 100 only after every user group has been handled, so this is
                // the success path; lower values only move the bar.
                if (progress == 100) {
                    bar.stop();
                    // Tells the parent to reload its data once this dialog sends its action back
                    // and closes.
                    parentView.setReturnData("refreshData");
                    parentView.showSuccessNotification(ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin", new Object[0]));
                    view.sendFormAction(parentView);
                    view.close();
                }
            }
        } catch (Exception ex) {
            // Any exception while launching or polling, such as a non-numeric progress value, ends
            // the dialog and shows its message on the parent.
            parentView.showErrMessage(String.format(ResManager.loadKDString("同步其他用户组报错信息:%s", "SscWorkCalendarUserSyncFormPlugin_2", "ssc-task-formplugin", new Object[0]), ex.getMessage()), "");
            view.sendFormAction(parentView);
            bar.stop();
            view.close();
        }
    }

    private void iniFormParameter(FormShowParameter parameter) {
        sscId = (String) parameter.getCustomParam("sscId");
        offFlag = (String) parameter.getCustomParam("offFlag");
        overFlag = (String) parameter.getCustomParam("overFlag");
        userIds = (List<Long>) parameter.getCustomParam("userIds");
        panelData = (Map<String, Object>) parameter.getCustomParam("panelData");
    }

    private void start(){
        ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
        bar.start();
    }

    private String getTaskId() {
        // Kept in the page cache so the id survives between the separate progress requests of this
        // page.
        return (String) getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        getPageCache().put("taskid", taskId);
    }

}
