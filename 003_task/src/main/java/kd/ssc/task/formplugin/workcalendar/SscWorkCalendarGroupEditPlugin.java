/*
 * Edits a work calendar for a user group within a shared service center. preOpenForm cancels
 * opening when the user has no "ssc" permission on ssc_workcalendar_group for any center. Batch
 * setting, which first needs a non-empty org and group, and multiplexing each open a modal form
 * through showForm, which passes the creator, center and group id. Both forms return through the
 * "bar_batchset" callback. When that callback gets "refreshData", it reloads the model's year,
 * re-marks the selected date and refreshes "singledayset".
 */
package kd.ssc.task.formplugin.workcalendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.ssc.task.formplugin.util.SscUtil;

public class SscWorkCalendarGroupEditPlugin extends SscWorkCalendarBasePlugin implements IConfirmCallBack {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_batchset":
                // Both ids are trimmed, so blank ids are caught by the emptiness checks below.
                String org = getCurrentOrgId().trim();
                String group = getCurrentGroup().trim();
                // The org check runs first, so a missing permission is reported before a missing
                // group.
                if (StringUtils.isEmpty(org)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据权限不足，请联系系统管理员添加权限。", "SscWorkCalendarGroupEditPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                if (StringUtils.isEmpty(group)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。", "SscWorkCalendarGroupEditPlugin_1", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                // Batch setting and multiplexing share this action id, so one closedCallBack
                // branch handles both forms.
                CloseCallBack closeCallBack = new CloseCallBack(this, "bar_batchset");
                showForm("group_workcalendarsetting", null, closeCallBack, ShowType.Modal);
                break;
            case "donothing_save":
                this.savePersonalizedData();
                this.loadBaseWorkCalendar(getCurrentYear());
                break;
            case "multiplex":
                CloseCallBack multiplexCallBack = new CloseCallBack(this, "bar_batchset");
                showForm("ssc_calendar_multiplex", null, multiplexCallBack, ShowType.Modal);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("bar_batchset".equals(actionId)) {
            // A null return becomes "null", which is not "refreshData", so closing without
            // returning that value leaves the view unchanged.
            String returnData = this.getView().getReturnData()+"";
            if (returnData.trim().equals("refreshData")) {
                String year = this.getModel().getValue("year")+"";
                String selecteddate = this.getModel().getValue("selecteddate")+"";
                // The method stops early if either value is empty, before Integer.parseInt could
                // fail on blank text.
                if (StringUtils.isEmpty(selecteddate.trim()) || StringUtils.isEmpty(year.trim())) {
                    return;
                }

                // The chosen year is reloaded before the selected date is marked, so the mark
                // applies to fresh data.
                loadBaseWorkCalendar(Integer.parseInt(year));
                markWorkCalendar(selecteddate);

                // Only the single-day settings control is redrawn, so it reflects the reloaded
                // calendar.
                this.getView().updateView("singledayset");
            }
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(map);
        map.put("creatorid", Long.parseLong(RequestContext.get().getUserId()));
        map.put("ssccenterid", getCurrentOrgId());
        String groupId = getCurrentGroup();
        // The group id is only added when present, so the child form may receive no "groupId"
        // parameter.
        if (groupId != null) {
            map.put("groupId", groupId);
        }

        // Without a callback, the child form closes without notifying this plugin.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 打开之前，无菜单权限时取消打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The result lists the centers the current user may access for this form, and an empty
        // list blocks opening.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "ssc_workcalendar_group", "ssc");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "SscWorkCalendarGroupEditPlugin_3", "ssc-task-formplugin", new Object[0]));
        }
    }
}
