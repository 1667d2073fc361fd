/*
 * Form plugin that, after the "donothing_test" operation, builds one third-party approval comment
 * for the current record and sends it through WorkflowServiceHelper.addTrdComment. The comment
 * carries a fixed Consent/approve result, source "third", the current time and the current user.
 * The user then sees a tip notification.
 */
package kd.ssc.task.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 测试用插件：执行操作时导入一条第三方审批数据
 */
public class ThirdDataTest extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperateKey().equals("donothing_test")){
            ThirdCommentInfo thirdCommentInfo = WorkflowServiceHelper.createNewTrdComment();

            // The cast unboxes the model's id and needs it to be a Long. A null id throws
            // NullPointerException here, before anything is sent.
            long businessKey = (long) getModel().getValue("id");


            // Only the business key links this comment to a record; unlike the scheduled transfer,
            // no id or task id is set.
            thirdCommentInfo.setBusinesskey(String.valueOf(businessKey));
            thirdCommentInfo.setSourceSystem("third");
            // The localized pattern has its %s replaced by the record id, so the audit message
            // names the record it was created from.
            thirdCommentInfo.setAuditMesssage(String.format(ResManager.loadKDString("审批意见%s","ThirdDataTest_3","ssc-task-formplugin",new Object[0]),businessKey));
            thirdCommentInfo.setAuditTime(System.currentTimeMillis());
            thirdCommentInfo.setSubactivityName(ResManager.loadKDString("第三方数据导入","ThirdDataTest_2","ssc-task-formplugin",new Object[0]));

            thirdCommentInfo.setUserId(RequestContext.get().getCurrUserId());

            thirdCommentInfo.setResultNumber("Consent");
            thirdCommentInfo.setDecisiontype("approve");
            thirdCommentInfo.setResultName(ResManager.loadKDString("测试通过","ThirdDataTest_1","ssc-task-formplugin",new Object[0]));

            WorkflowServiceHelper.addTrdComment(thirdCommentInfo);
            this.getView().showTipNotification(ResManager.loadKDString("第三方数据已导入","ThirdDataTest_0","ssc-task-formplugin",new Object[0]));
        }
    }

}
