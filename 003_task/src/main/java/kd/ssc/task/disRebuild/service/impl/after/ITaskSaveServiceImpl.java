/*
 * Persists the task object after distribution through SaveServiceHelper, whether or not the
 * attempt succeeded, since the success flag is not read.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * 任务保存
 * 保存分配结果到任务对象中
 */
public class ITaskSaveServiceImpl implements ITaskSaveService {
    Log log = LogFactory.getLog(ITaskSaveServiceImpl.class);

    @Override
    public void saveTask(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {
        // A null type or task is only logged, and nothing is saved.
        if (null == disType || null == disTask) {
            log.error("\u5206\u914d\u7c7b\u578b\u6216\u5206\u914d\u4efb\u52a1\u4e3a\u7a7a");
            return;
        }
        // 构造保存数组
        DynamicObject[] normalTask = new DynamicObject[] {disTask};
        // 保存任务数组
        SaveServiceHelper.save(normalTask);
    }
}
