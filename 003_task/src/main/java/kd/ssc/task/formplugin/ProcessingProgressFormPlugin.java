/*
 * Shows a progress bar while a batch audit runs in the background, then reports the outcome to the
 * opening view. afterBindData reads the custom parameters and starts the bar. On the first
 * progress tick no taskid is cached yet, so onProgress generates one, submits an
 * NsynTaskAuditProcess built from the parameters to a shared pool and caches the id. Later ticks
 * poll that process by id. When it has ended, the form returns opResult completed, interrupted or
 * finished to the parent and closes. Otherwise it updates the bar and the tip label.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.ssc.task.formplugin.nsynprocess.NsynTaskAuditProcess;

public class ProcessingProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * These fields are filled from the show parameter by iniFormParameter and handed unchanged to
     * the background process.
     */
    private int batchCount;

    private String opkey;

    private List<Long> pkIds;

    private List<Long> taskIds;

    private List<Object> decisionItemIds;

    private String opinion;

    private String innerMsg;

    /**
     * The pool is static, so every instance of this form shares one pool of two threads, and at
     * most two audits from it run at once.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("TaskAuditPool", 2);

    private static final String OP_RESULT = "opResult";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        iniFormParameter(parameter);

        start();
    }


    private void iniFormParameter(FormShowParameter parameter) {

        batchCount = getBatchCount(parameter);
        pkIds = getPkIds(parameter);
        opkey = getOpKey(parameter);
        opinion = getOpinion(parameter);
        innerMsg = getInnerMsg(parameter);

        taskIds = getTaskIds(parameter);
        decisionItemIds = getDecisionItemIds(parameter);
    }

    @Override
    public void onProgress(ProgressEvent event) {

        // The task id lives in the page cache rather than a field. A missing id marks the first
        // tick, and later ticks use the cached id to find the running process.
        String taskId = getTaskId();

        if (StringUtils.isBlank(taskId)) {

            taskId = DBServiceHelper.genStringId();

            FormShowParameter parameter = this.getView().getFormShowParameter();
            iniFormParameter(parameter);
            IFormView parentView = getParentView();

            NsynTaskAuditProcess executer = new NsynTaskAuditProcess(taskId, batchCount, opkey, pkIds, taskIds
                    , decisionItemIds, opinion, innerMsg, parentView);
            // 将任务提交到线程池
            threadPool.execute(executer);

            // The id is cached after submission so the next tick polls the process instead of
            // starting a second audit.
            setTaskId(taskId);

        } else {

            boolean completed = NsynTaskAuditProcess.isCompleted(taskId);
            boolean finished = NsynTaskAuditProcess.isFinished(taskId);
            boolean isInteruption = NsynTaskAuditProcess.isInteruption(taskId);

            Map<String, Object> returnData = new HashMap<>(1);

            ProgressBar bar = (ProgressBar) this.getControl("progressbarap");

            // The checks run in this order, so a process reporting both completed and finished is
            // handled as completed. Each ending branch returns a result, closes the view and stops
            // the bar.
            if (completed) {
                complete();
                bar.stop();
            } else if (isInteruption) {
                // Interruption shows the user a failure message before returning opResult
                // interrupted.
                this.getView().showSuccessNotification(ResManager.loadKDString("批量审批失败，详情请联系管理员", "ProcessingProgressFormPlugin_1",
                        "ssc-task-formplugin", new Object[0]));
                returnData.put(OP_RESULT, "interrupted");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                bar.stop();
            } else if (finished) {
                // Unlike completed, finished returns its result without any notification.
                returnData.put(OP_RESULT, "finished");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                bar.stop();
            } else {
                // While the process is still running, the bar takes the process's progress value.
                // The tip label changes only for a non-blank tip, so otherwise the previous text
                // stays.
                int progress = NsynTaskAuditProcess.getProgress(taskId);
                String tip = NsynTaskAuditProcess.getProgressTip(taskId);
                event.setProgress(progress);
                if (StringUtils.isNotBlank(tip)) {
                    setProgressTip(tip);
                }
            }

        }

    }

    private void complete() {

        this.getView().showSuccessNotification(ResManager.loadKDString("批量审批完成", "ProcessingProgressFormPlugin_0",
                "ssc-task-formplugin", new Object[0]));
        Map<String, Object> returnData = new HashMap<>(1);
        returnData.put(OP_RESULT, "completed");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private String getTaskId() {
        return this.getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("taskid", taskId);
    }

    private void start() {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        // Starting the bar begins the onProgress ticks. The tip tells the user the data is being
        // split into batches until the process supplies its own tip.
        bar.start();

        setProgressTip(ResManager.loadKDString("待处理的数据比较多，正在分批...", "ProcessingProgressFormPlugin_2",
                "ssc-task-formplugin", new Object[0]));
    }

    private String getOpKey(FormShowParameter parameter) {
        return (String) parameter.getCustomParam("opkey");
    }

    private String getOpinion(FormShowParameter parameter) {
        return (String) parameter.getCustomParam("opinion");
    }

    private String getInnerMsg(FormShowParameter parameter) {
        return (String) parameter.getCustomParam("innerMsg");
    }

    private List<Long> getPkIds(FormShowParameter parameter) {

        // pkIds arrives as a JSON array string. A missing or blank value gives an empty list.
        // Otherwise the parsed list is returned. getTaskIds and getDecisionItemIds follow the same
        // rule for their parameters.
        String str = (String) parameter.getCustomParam("pkIds");
        List<Long> pkids = new ArrayList<>();

        if (StringUtils.isNotBlank(str)) {
            pkids = (List) SerializationUtils.fromJsonString(str, List.class);
        }

        return pkids;
    }

    private List<Long> getTaskIds(FormShowParameter parameter) {
        String str = (String) parameter.getCustomParam("taskIds");
        List<Long> taskids = new ArrayList<>();

        if (StringUtils.isNotBlank(str)) {
            taskids = (List) SerializationUtils.fromJsonString(str, List.class);
        }

        return taskids;
    }

    private List<Object> getDecisionItemIds(FormShowParameter parameter) {
        String str = (String) parameter.getCustomParam("decisionitemids");
        List<Object> decisionItemIds = new ArrayList<>();
        if (StringUtils.isNotBlank(str)) {
            decisionItemIds = (List) SerializationUtils.fromJsonString(str, List.class);
        }

        return decisionItemIds;
    }

    private int getBatchCount(FormShowParameter parameter) {
        // batchcount must be present as an Integer, because the cast result is unboxed to int. A
        // missing value throws NullPointerException.
        return (Integer) parameter.getCustomParam("batchcount");
    }

    private void setProgressTip(String tip) {
        Label lblTip = (Label) this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    private IFormView getParentView() {
        return this.getView().getParentView();
    }
}
