/*
 * Drives a dialog for picking a target shared-service center to copy common approval opinions to.
 * The sscid picker lists only centers the current user holds data permission on, and excludes the
 * source center passed in by the opener. Confirming logs the action, requires a target, and asks
 * the user to confirm. On Yes, the chosen center id goes back to the parent with a certainCopy
 * flag, and the dialog closes on either answer.
 */
package kd.ssc.task.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.common.LogBuildUtil;

public class ChooseTargetSSCFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void initialize() {
        super.initialize();
        // Toolbar item clicks reach itemClick, and picker openings on sscid reach beforeF7Select.
        addItemClickListeners("toolbarap");
        BasedataEdit ssc = this.getControl("sscid");
        ssc.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String fieldName = edit.getKey();
        // Only the sscid field gets the extra filters; any other picker opens unchanged.
        if (StringUtils.equals("sscid", fieldName)) {
            this.addSscOrgPermFilter(e);
        }
    }

    /**
     * 为共享中心选择添加数据权限过滤，并排除原共享中心
     *
     * @param   e
     */
    private void addSscOrgPermFilter(BeforeF7SelectEvent e) {
        // 先处理应用权限，获得所有具有共享中心的数据权限
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = Long.valueOf(requestContext.getUserId());
        // Permission is checked for the current user against the ssc app and the task_appropinions
        // entity, with a fixed permission item id.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "ssc", "task_appropinions", "47150e89000000ac");
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Filters are appended to the picker's own list filter list, so they are added to whatever
        // filters it already holds.
        final List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        // 兼容具有全部数据权限的操作
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();
        // A user with all-org permission gets no id restriction; otherwise, only the ids in the
        // permitted org list are offered.
        if (!isAllPerssion) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
        // 将原共享中心排除
        Object sscidTmp = this.getView().getFormShowParameter().getCustomParam("sscid");
        if (sscidTmp != null) {
            // The source center id may arrive as any type, so it is turned into a string and
            // parsed as a Long.
            QFilter nqFilter = new QFilter("id", "!=", Long.valueOf(sscidTmp + ""));
            qFilters.add(nqFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if ("barcancel".equals(itemKey)) {// 取消按钮
            view.close();
        } else if ("barcertain".equals(itemKey)) {
            // The log entry is written before the empty check, so a confirm click without a target
            // still records an operation.
            this.addOperationLog();
            // 为空调整后台判断做个提示
            if (view.getModel().getValue("sscid") == null) {
                view.showTipNotification(ResManager.loadKDString("请选择目标共享中心。","ChooseTargetSSCFormPlugin_2","ssc-task-formplugin"));
                return;
            }
            String confirmTips = ResManager.loadKDString("确认是否复制当前全部常用审批意见并覆盖至目标共享中心","ChooseTargetSSCFormPlugin_1","ssc-task-formplugin");
            // The CBK_CONFIRM id ties the user's answer back to confirmCallBack.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CBK_CONFIRM, this);
            view.showConfirm(confirmTips, MessageBoxOptions.OKCancel, confirmCallBack);
        }
    }

    /**
     * Callback id shared by showConfirm in itemClick and the check in confirmCallBack.
     */
    private static final String CBK_CONFIRM = "confirm";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if (StringUtils.equals(key, CBK_CONFIRM)) {
            MessageBoxResult result = evt.getResult();
            // Any answer other than Yes just closes the dialog without returning data.
            if (MessageBoxResult.Yes == result) {
                // 回传数据给父界面做处理
                Map<String, Object> rtnData = new HashMap<>(2);
                rtnData.put("certainCopy", Boolean.TRUE);
                // The cast relies on sscid still being set, which itemClick checked before opening
                // the confirm box.
                Object sscidTmp = ((DynamicObject) this.getModel().getValue("sscid")).getPkValue();
                // Data goes to the parent only when the primary key is a Long; otherwise the
                // dialog still closes and the parent receives nothing.
                if (sscidTmp instanceof Long) {
                    rtnData.put("sscid", sscidTmp);
                    this.getView().returnDataToParent(rtnData);
                }
            }
            // 关闭当前页面
            this.getView().close();
        }
    }

    /**
     * 添加操作日志
     */
    private void addOperationLog() {
        // Builds the log entry for the current view with a localized description, the
        // ssc_calendar_multiplex entity key and a localized operation name; the null argument is
        // passed through as is.
        AppLogInfo logInfo = LogBuildUtil.buildLogInfo(
                this.getView(),
                ResManager.loadKDString("常见审批意见复制到目标操作。","ChooseTargetSSCFormPlugin_3","ssc-task-formplugin"),
                null,
                "ssc_calendar_multiplex",
                ResManager.loadKDString("复制到目标","ChooseTargetSSCFormPlugin_4","ssc-task-formplugin")
        );
        // 调用接口实现日志新增
        LogServiceHelper.addLog(logInfo);
    }

}
