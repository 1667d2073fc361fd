/*
 * Pauses and un-pauses quality-check tasks and reports the outcome on a form. qualityCancelPending
 * loads the given tasks, moves each paused one back to its active state, records the cancellation
 * and saves it. It returns a map with totalTaskCount, totalSuccessCount, digest and errorMsg.
 * qualityPauseAction and qualityCancelPauseAction read a map with those keys and show either a
 * notification for a single task or a confirm box for several. isPause and isCancelPause classify
 * task states.
 */
package kd.ssc.task.formplugin.quality;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

public class QualityApprovalPendingHelper {

    /**
     * Both counts are unboxed, so a map missing either one throws NullPointerException. A single
     * task gets either the error text as a tip, falling back to a default failure text when
     * errorMsg is empty, or a success toast. More tasks get an OK-only confirm showing digest and
     * errorMsg, with no callback.
     */
    public static void qualityPauseAction(IFormView formView, Map<String, Object> dataMap) {
        Integer totalTaskCount = (Integer) dataMap.get("totalTaskCount");
        Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
        String digest = (String) dataMap.get("digest");
        String errorMsg = (String) dataMap.get("errorMsg");
        if (totalTaskCount == 1) {
            // 单条数据的情况，要么提示成功，要么提示错误原因
            if (totalSuccessCount == 0) {
                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = ResManager.loadKDString("暂挂失败。","QualityApprovalPendingHelper_0","ssc-task-formplugin");
                }
                formView.showTipNotification(errorMsg);
            } else {
                formView.showSuccessNotification(ResManager.loadKDString("暂挂成功。","QualityApprovalPendingHelper_1","ssc-task-formplugin"));
            }
        } else {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(8);
            btnNameMaps.put(MessageBoxResult.OK.getValue(), ResManager.loadKDString("我知道了","QualityApprovalPendingHelper_2","ssc-task-formplugin"));
            formView.showConfirm(digest, errorMsg, MessageBoxOptions.OK, ConfirmTypes.Save, null, btnNameMaps);
        }
    }

    /**
     * True only for CHECKING, RECTIFYING and REVIEW, the states that have paused counterparts;
     * null or any other state gives false.
     */
    public static boolean isPause(String state) {
        return TaskStateEnum.CHECKING.getValue().equals(state) || TaskStateEnum.RECTIFYING.getValue().equals(state) || TaskStateEnum.REVIEW.getValue().equals(state);
    }

    /**
     * 是否是取消暂挂操作
     */
    public static boolean isCancelPause(String state) {
        // Matches the paused counterparts of the states in isPause, and null gives false.
        return TaskStateEnum.PAUSE_CHECKING.getValue().equals(state) || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state) || TaskStateEnum.PAUSE_REVIEW.getValue().equals(state);
    }


    /**
     * 取消暂挂代办
     */
    public static Map<String, Object> qualityCancelPending(List<Long> taskIds) {
        Map<String, Object> returnData = new HashMap<String, Object>(15);
        // Counts the requested ids, not the loaded rows, so an id with no task counts as failed in
        // the digest but adds no line to errorMsg. For example, 3 ids with one missing, one
        // PAUSE_REVIEW and one CHECKING give a total of 3, 1 success and 1 error line.
        Integer totalTaskCount = taskIds.size();
        Integer totalSuccessCount = 0;
        StringBuilder errorMsg = new StringBuilder();

        QFilter idFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task", "id,billnumber,state,pendingopinion", new QFilter[]{idFilter});
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                long taskId = task.getLong("id");
                String state = task.getString("state");
                String billNumber = task.getString("billnumber");
                // A task that is not paused is left unchanged and adds one error line naming its
                // bill number.
                if (!isCancelPause(state)) {
                    String result = String.format(ResManager.loadKDString("%s：请选择质检暂挂、整改暂挂、复核暂挂的质检任务。","QualityApprovalPendingHelper_3","ssc-task-formplugin"), billNumber);
                    errorMsg.append(result).append("\n");
                } else {
                    // Each paused state goes back to its active one: PAUSE_CHECKING to CHECKING,
                    // PAUSE_RECTIFYING to RECTIFYING, and PAUSE_REVIEW to REVIEW.
                    if (TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)) {
                        task.set("state", TaskStateEnum.CHECKING.getValue());
                    } else if (TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
                        task.set("state", TaskStateEnum.RECTIFYING.getValue());
                    } else if (TaskStateEnum.PAUSE_REVIEW.getValue().equals(state)) {
                        task.set("state", TaskStateEnum.REVIEW.getValue());
                    }
                    // 保存取消暂挂记录
                    long currUserId = RequestContext.get().getCurrUserId();
                    // The cancel record is written before the task is saved, and each task is
                    // saved on its own, so tasks handled before an exception keep their changes.
                    TaskQcPendingRecordHelper.savePendingCancelRecord(taskId, currUserId);
                    SaveServiceHelper.save(new DynamicObject[]{task});
                    ++totalSuccessCount;
                }
            }
        }
        returnData.put("totalTaskCount", totalTaskCount);
        returnData.put("totalSuccessCount", totalSuccessCount);
        returnData.put("digest", createTipDigest(totalTaskCount, totalSuccessCount));
        returnData.put("errorMsg", errorMsg.toString());
        return returnData;
    }

    /**
     * Fills the three placeholders with the total, the successes and the total minus successes;
     * for example, 5 and 3 give 5, 3 and 2.
     */
    private static String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        String digest = ResManager.loadKDString("共%1$s条任务，取消暂挂成功%2$s条，失败%3$s条。","QualityApprovalPendingHelper_4","ssc-task-formplugin");
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }


    /**
     * 取消暂挂完成后事件
     */
    public static void qualityCancelPauseAction(IFormView formView, Map<String, Object> dataMap) {
        // Uses the same display rules as qualityPauseAction but with cancel texts, for the map
        // returned by qualityCancelPending; the confirm button reuses text key
        // QualityApprovalPendingHelper_2.
        Integer totalTaskCount = (Integer) dataMap.get("totalTaskCount");
        Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
        String digest = (String) dataMap.get("digest");
        String errorMsg = (String) dataMap.get("errorMsg");
        if (totalTaskCount == 1) {
            // 单据的情况，要么提示成功，要么提示错误原因
            if (totalSuccessCount == 0) {
                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = ResManager.loadKDString("取消暂挂失败。","QualityApprovalPendingHelper_5","ssc-task-formplugin");
                }
                formView.showTipNotification(errorMsg);
            } else {
                formView.showSuccessNotification(ResManager.loadKDString("取消暂挂成功。","QualityApprovalPendingHelper_6","ssc-task-formplugin"));
            }
        } else {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(8);
            btnNameMaps.put(MessageBoxResult.OK.getValue(),ResManager.loadKDString("我知道了","QualityApprovalPendingHelper_2","ssc-task-formplugin"));
            formView.showConfirm(digest, errorMsg, MessageBoxOptions.OK, ConfirmTypes.Save, null, btnNameMaps);
        }

    }
}
