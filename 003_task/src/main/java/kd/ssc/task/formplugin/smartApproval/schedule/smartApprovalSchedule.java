/*
 * Scheduled task that runs one smart approval model cycle through TaskDataUploadHelper, and only
 * when the setting isEnableSmartApproval is exactly "true". With the retry setting at "true", it
 * uploads with the flag true and then trains, without clearing data or initializing the model.
 * Otherwise it runs clear, init, upload with false, and train in that order. A failure is logged
 * and rethrown as a KDException.
 */
package kd.ssc.task.formplugin.smartApproval.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;

public class smartApprovalSchedule extends AbstractTask {

	private static final Log logger = LogFactory.getLog(smartApprovalSchedule.class);
    /**
     * 智能审核助手迭代计算任务
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        try {

            String isEnable = TaskDataUploadHelper.getSettingInfo("isEnableSmartApproval");
            if (!StringUtils.equals(isEnable, "true")) {
                return;
            }

            // Only the exact text "true" takes the retry branch; any other value, null included,
            // runs the full sequence.
            String retryFlag = TaskDataUploadHelper.getSettingInfo("isSmartApprovalDataTransferRetry");
            //定时任务失败重试，不需要初始化模型
        	if(StringUtils.equals(retryFlag, "true")) {

        		TaskDataUploadHelper.uploadTaskData(true);

        		//3.train
        		TaskDataUploadHelper.trainTaskData();
        		
        	}else {
        		//定时任务新增，需要初始化模型
        		//0.clear
        		TaskDataUploadHelper.clearData();
        		//1.init
        		TaskDataUploadHelper.initModel();
        		//2.upload
        		TaskDataUploadHelper.uploadTaskData(false);
        		//3.train
        		TaskDataUploadHelper.trainTaskData();
        	}
        	
        } catch (Exception e) {
            logger.error("智能审核迭代计算失败：",  e);
            throw new KDException(e, new ErrorCode("kd.ssc.task.formplugin.smartApproval.smartApprovalSchedule", e.getMessage()));
        }
    }

}
