/*
 * Passes a successful distribution on to the workflow side and logs how long this took. notifyWf
 * skips null input, failed distributions and up-image tasks. It then sends AUTO_DIS, MANUAL_DIS
 * and NOPASS_DIS down one path and MANUAL_GET down another. Both paths run, in this order, the
 * node change, the handler and message update with a "一级审批" label, and the audit message update.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

public class INotifyWfServiceImpl implements INotifyWfService {
    Log log  =  LogFactory.getLog(INotifyWfServiceImpl.class);

    @Override
    public void notifyWf(DisTypeEnum disType, DynamicObject disTask , boolean isSuccess){
        long begin = System.currentTimeMillis();

        if(disType==null || disTask==null){
            log.error("分配类型或分配任务为空");
            return ;
        }

        if(!isSuccess || OtherUtil.isUpImageTask(disTask)){
            return;
        }

        switch (disType){
            case AUTO_DIS:
                notifyWfByAutoDis(disType,disTask);
                break;
            case MANUAL_DIS:
                notifyWfByAutoDis(disType,disTask);
                break;
            case MANUAL_GET:
                notifyWfByManualGet(disTask);
                break;
            case NOPASS_DIS:
                notifyWfByAutoDis(disType,disTask);
                break;
            default:
                log.error("无效分配类型:"+disType);
        }
        // The timing log runs only when the dispatch was reached, since the early returns above
        // write nothing. An empty assignid is logged as workflow id 0.
        long end = System.currentTimeMillis();
        long taskId = disTask.getLong("id");
        String workflowIdStr = disTask.getString("assignid");
        Long workFlowId = StringUtils.isEmpty(workflowIdStr) ? 0 : Long.parseLong(workflowIdStr);

        log.info(
                String.format("共享任务分配-通知工作流,共享任务Id：%s,工作流任务Id：%s,耗时：%s毫秒", taskId, workFlowId, end - begin));
    }


    private void notifyWfByAutoDis(DisTypeEnum disType, DynamicObject disTask ){
        // 这个不是共享任务，直接返回了
        if(disTask.getLong("qualitysamplelibrary.id") > 0){
            return;
        }

        DynamicObject[] normalTask = new DynamicObject[]{disTask};
        //执行节点变更接口
        OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(normalTask, ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin", new Object[0]));
        TaskWorkFlowUtil.updateWfAuditMsg(disTask);

    }

    private void notifyWfByManualGet(DynamicObject disTask ){

       String wfTaskId = disTask.getString("assignid");
        // Manual get notifies only when the task carries a workflow task id in assignid. Unlike
        // the other path, it does not check for a quality sample library.
        if(StringUtils.isNotEmpty(wfTaskId)){


            DynamicObject[] normalTask = new DynamicObject[]{disTask};
            //执行节点变更接口
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);
            TaskWorkFlowUtil.updatePersonAndMsgDisTask(new DynamicObject[]{disTask},ResManager.loadKDString("一级审批","TaskAdministrateListPlugin_46","ssc-task-formplugin",new Object[0]));
            TaskWorkFlowUtil.updateWfAuditMsg(disTask);

        }
    }
}
