/*
 * Base class for credit-setting form plugins: on initialize it reads the "sscid" custom show
 * parameter into a protected field that subclasses use to scope their queries and saves. When the
 * parameter is empty, it shows an error notification on the parent view, or on its own view if
 * there is no parent. afterSaveOperation and afterUpdateStatus are meant to be called by
 * subclasses after they save or change status. Each writes an operation log and notifies the
 * parent view, and each clears the model's changed flag, so data the code itself wrote does not
 * count as an unsaved user edit.
 */
package kd.ssc.task.formplugin.credit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.LogBuildUtil;

/**
 * description: 信用抽象界面插件
 */
public class CreditAbstractFormPlugin extends AbstractFormPlugin {

    /**
     * Id of the shared center taken from the "sscid" show parameter; it stays null when that
     * parameter is empty, and subclasses turn it into a Long with Long.valueOf when building
     * filters and records.
     */
    protected String sscid;

    @Override
    public void initialize() {
        super.initialize();

        FormShowParameter showParam = getView().getFormShowParameter();
        String sscid = (String) showParam.getCustomParam("sscid");
        if (StringUtils.isNotEmpty(sscid)) {
            this.sscid = sscid;
        } else {
            String errorInfo = ResManager.loadKDString("获取共享中心异常，请联系管理员",
                    "CreditCommonRuleFormPlugin_2", "ssc-task-formplugin");
            // With a parent view, the error is shown there, and sendFormAction pushes the parent's
            // pending actions to the client so the notification appears.
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                this.getView().showErrorNotification(errorInfo);
            } else {
                parentView.showErrorNotification(errorInfo);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    public void afterSaveOperation(OperationResult opResult, String formId, IFormView parentView) {
        // On success a log entry and a success notice are produced, both using the same resource
        // text; on failure only the result's message is shown, with no log entry and the changed
        // flag left as it is.
        if (opResult.isSuccess()) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            AppLogInfo logInfo = LogBuildUtil.buildLogInfo(getView(), ResManager
                    .loadKDString("保存成功。", "CreditLevelListPlugin_6", "ssc-task-formplugin"), null, formId, ResManager
                    .loadKDString("保存", "CreditLevelListPlugin_7", "ssc-task-formplugin"));
            logService.addLog(logInfo);

            parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "CreditLevelListPlugin_6", "ssc-task-formplugin"));
            this.getModel().setDataChanged(false);
        } else {
            parentView.showTipNotification(opResult.getMessage());
        }
    }
    
    /**
     * 更新状态成功时处理
     * @param opVal
     * @param formId
     * @param parentView
     */
    public void afterUpdateStatus(String opVal, String formId, IFormView parentView) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        String opName = "";
        String msg = "";
        // "0" selects the disable texts; any other value, including null, selects the enable
        // texts.
        if ("0".equals(opVal)) {
            opName = ResManager.loadKDString("禁用", "CreditCommonRuleFormPlugin_10", "ssc-task-formplugin");
            msg = ResManager.loadKDString("禁用成功。", "CreditCommonRuleFormPlugin_8", "ssc-task-formplugin");
        } else {
            opName = ResManager.loadKDString("启用", "CreditCommonRuleFormPlugin_11", "ssc-task-formplugin");
            msg = ResManager.loadKDString("启用成功。", "CreditCommonRuleFormPlugin_9", "ssc-task-formplugin");
        }
        AppLogInfo logInfo = LogBuildUtil.buildLogInfo(getView(), msg , null, formId, opName);
        logService.addLog(logInfo);

        parentView.showSuccessNotification(msg);
        // Clearing the changed flag here stops the status values just written by code from being
        // treated as a pending edit.
        this.getModel().setDataChanged(false);
    }

}
