/*
 * Shows a progress-bar dialog for a batch task allocation. It runs the allocation on a background
 * worker and returns a summary to the parent view. afterBindData reads the custom parameters and
 * starts the bar. The bar then calls onProgress repeatedly. The first call finds no "taskid" in
 * the page cache, so it creates one and submits a NsynTaskAllocationProcess to the shared pool.
 * Later calls use that id to read the worker's static status methods. They stop the bar when the
 * status is completed, interrupted or finished, and close the dialog; only completion returns JSON
 * data to the parent.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.ssc.task.formplugin.nsynprocess.NsynTaskAllocationProcess;

/**
 * 批量分配功能-分配进度条
 *
 */
public class TaskAllocationProcessFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /*
     *  显示进度条的一些说明
     *  进度条只是显示一个动态进度条效果，实际执行情况以服务端执行情况为准
     *  服务端把执行状态放在缓存中，在progressEvent的进度条回调方法中 去读取缓存
     *  然后进度条 动态显示进度情况
     */

    // 传递参数
    private Long userId;
    /**
     * Read from the "usergroup" custom parameter and handed to the worker together with the other
     * parameters.
     */
    private Long userGroup;
    private List<Long> taskIds;
    /**
     * Read from the "batchcount" custom parameter, which must hold an Integer.
     */
    private int batchCounts;

    // 线程池
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("TaskAllocationPool", 2);
    //日志 
    private static final Log log = LogFactory.getLog(TaskAllocationProcessFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on "progressbarap" is what routes the bar's callbacks to
        // onProgress once start() runs.
        super.registerListener(e);

        //listen to progress bar
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);

    }

    /**
     * 进度条页面加载完成后执行的方法
     *  此处 启动progressBar 以触发进度监听事件 去显示实时进度条情况
     */
    @Override
    public void afterBindData(EventObject e) {
        // onProgress reads these parameters again before submitting the worker, so the worker gets
        // the values from that call.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        userId = this.getUserId(parameter);
        taskIds = this.getTaskIds(parameter);
        batchCounts = this.getBatchCounts(parameter);
        userGroup = this.getUserGroup(parameter);

        start();
    }
    /**
     * 进度条事件监听：首次回调时启动后台分配线程，之后读取执行状态并更新进度
     * @param progressEvent 进度事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The page cache holds the id between callbacks; a blank value marks the first callback,
        // when no worker has been submitted yet.
        String taskId = this.getTaskId();
        if (StringUtils.isBlank(taskId)) {
        	
            //Generate and save task ID
            taskId = DBServiceHelper.genStringId();
            // The id is cached before the worker is submitted, so the next callback takes the
            // polling branch instead of submitting a second worker.
            setTaskId(taskId);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            userId = this.getUserId(parameter);
            taskIds = this.getTaskIds(parameter);
            batchCounts = this.getBatchCounts(parameter);
            userGroup = this.getUserGroup(parameter);
            // get parent view
            IFormView parentView = this.getParentView();
            //Generate and submit tasks
            NsynTaskAllocationProcess executer = new NsynTaskAllocationProcess(taskId, userId, taskIds, batchCounts, parentView,userGroup);
            // The pool is static and has two threads, so every dialog instance shares it.
            threadPool.execute(executer);
        } else {
        	
            //Get the execution status of the current task
            boolean completed = NsynTaskAllocationProcess.isCompleted(taskId);
            // The checks below go in order: completed wins over interruption, and interruption
            // wins over a plain finish.
            boolean finished = NsynTaskAllocationProcess.isFinished(taskId);
            boolean isInteruption = NsynTaskAllocationProcess.isInteruption(taskId);
            ProgressBar bar = this.getControl("progressbarap");
            if (completed) {
                // 获取 所有的 任务id  
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // Read again so complete() can take the total count from the size of the parameter
                // list.
                taskIds=this.getTaskIds(parameter);
                complete(taskId);
                bar.stop();
            } else if (isInteruption) {
                // An interruption shows a message and closes the dialog without returning data to
                // the parent.
                this.getView().showSuccessNotification(ResManager.loadKDString("批量分配失败，详情请联系管理员", "TaskAllocationProcessFormPlugin_2", "ssc-task-formplugin", new Object[0]));
                this.getView().close();
                bar.stop();
            } else if (finished) {
                // Finished but not completed closes quietly, and the parent receives no data.
                this.getView().close();
                bar.stop();
            } else {
                // While the work is still running, the bar shows the worker's progress, and its
                // tip replaces the label only when the tip is not blank.
                int progress = NsynTaskAllocationProcess.getProgress(taskId);
                String tip = NsynTaskAllocationProcess.getProgressTip(taskId);
                //Show progress bar progress
                progressEvent.setProgress(progress);
                if (StringUtils.isNotBlank(tip)) {
                    this.setProgressTip(tip);
                }
            }
        }
    }

    private void start() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
        setProgressTip(ResManager.loadKDString("待处理的数据比较多，正在分批...", "TaskAllocationProcessFormPlugin_0", "ssc-task-formplugin", new Object[0]));
    }

    /**
     * 操作完成
     * @param taskId 进度任务id
     */
    private void complete(String taskId) {
        String errorMsgStr = NsynTaskAllocationProcess.getErrorMsg(taskId);
        // The worker's accumulated error text is copied into a builder so its last character can
        // be dropped below.
        StringBuilder errorMsg = new StringBuilder(errorMsgStr);
        Map<String, Object> returnDataMap = new HashMap<>();
        // Failures are derived as total minus successes. For example, 10 ids with 7 successes give
        // 3 failures.
        int totalTaskCount = taskIds.size(); //获取任务总数
        int totalSuccessCount = NsynTaskAllocationProcess.getSuccessCount(taskId);
        returnDataMap.put("totalTaskCount", totalTaskCount);
        returnDataMap.put("totalSuccessCount", totalSuccessCount);
        String digest = createTipDigest(totalTaskCount, totalSuccessCount);
        returnDataMap.put("digest", digest);
        if (StringUtils.isNotBlank(errorMsg)) {
        	
            // Drops the final character of the accumulated message before it is returned under
            // "errorMsg".
            errorMsg.deleteCharAt(errorMsg.length() - 1);
            returnDataMap.put("errorMsg", errorMsg.toString());
        }
        String jsonString = JSON.toJSONString(returnDataMap);
        log.info(jsonString);
        // The parent receives a JSON string with "totalTaskCount", "totalSuccessCount", "digest"
        // and, when there are errors, "errorMsg".
        this.getView().returnDataToParent(jsonString);
        this.getView().close();
    }

    private void setProgressTip(String tip) {
        Label lblTip = this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    /**
     * 分配 被分配人id
     */
    private Long getUserId(FormShowParameter parameter) {
        // Concatenating with "" turns any parameter type into text. A missing parameter becomes
        // "null", and Long.valueOf rejects it with a NumberFormatException.
        return Long.valueOf(parameter.getCustomParam("userid") + "");
    }

    
    private Long getUserGroup(FormShowParameter parameter) {
        return Long.valueOf(parameter.getCustomParam("usergroup") + "");
    }
    /**
     *  获取参数中的 taskids
     */
    private List<Long> getTaskIds(FormShowParameter parameter) {
        // A blank or missing "taskids" yields an empty list, so the total count in complete()
        // would be 0.
        String taskIdJason = (String) parameter.getCustomParam("taskids");
        List<Long> taskIds = new ArrayList();
        if (StringUtils.isNotBlank(taskIdJason)) {
            taskIds = (List<Long>) SerializationUtils.fromJsonString(taskIdJason, List.class);
        }
        return taskIds;
    }

    private int getBatchCounts(FormShowParameter parameter) {
        // A missing "batchcount" makes intValue() throw a NullPointerException.
        return ((Integer) parameter.getCustomParam("batchcount")).intValue();
    }

    private IFormView getParentView() {
        return this.getView().getParentView();
    }

    private String getTaskId() {
        // The "taskid" entry is the only state that links one onProgress callback to the next.
        return this.getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("taskid", taskId);
    }

    /**
     * 创建提示信息
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        String digest = ResManager.loadKDString("共%1$s条任务，分配成功%2$s条，失败%3$s条。", "UserWorkLoadFormPlugin_13", "ssc-task-formplugin", new Object[0]);
        // The three placeholders are filled with the total, the successes and their difference.
        // For example, 10 and 7 give the counts 10, 7 and 3.
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

}
