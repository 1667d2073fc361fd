/*
 * Drives a work calendar editing form for a shared service center. setInit checks whether the
 * chosen center has a row in ssc_workcalendar_init, enables either the init toolbar item or the
 * batch-set and save items to match, and stores "1" or "0" under "init" in the page cache. The
 * init and batch-set operations open a modal settings form. When that form closes, the calendar is
 * reloaded for the current calendar year. Save calls savePersonalizedData and then reloads the
 * base calendar for the year the form shows.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;

public class SscWorkCalendarEditPlugin extends SscWorkCalendarBasePlugin implements IConfirmCallBack {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Changing the center can change its initialization state, so the toolbar enablement is
        // worked out again.
        if (propName.equals("ssccenter")) {
            setInit();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This action id must match the CloseCallBack registered in showForm, spelling included.
        if("bacthset".equals(closedCallBackEvent.getActionId())){
            // If isExistCalendar is false for the center and the year the form shows, the closed
            // form leaves the view unchanged.
            if (WorkCalendarUtils.isExistCalendar(getCurrentOrgId(), getCurrentYear())) {
                // The year comes from the system clock, not from the form, so after batch setting
                // the view moves to the current year.
                int year = Calendar.getInstance().get(Calendar.YEAR);

                setCurYear(year);
                // 1. Load Base WorkCalendar
                if (!loadBaseWorkCalendar(year)) {
                    // A false result from loadBaseWorkCalendar falls back to an empty grid for the
                    // same year.
                    loadEmptyWorkCalendar(year);
                }

                // Mark selected date
                String selecteddate = this.getModel().getValue("selecteddate")+"";
                markWorkCalendar(selecteddate);

                setInit();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_batchset":
                showForm(false);
                break;
            case "donothing_save":
                savePersonalizedData();
                loadBaseWorkCalendar(getCurrentYear());
                break;

            case "donothing_init":
                String init = getPageCache().get("init");
                // The init form opens only while setInit last cached "1", meaning the center had
                // no initialization record.
                if (StringUtils.isNotBlank(init) && init.equals("1")) {
                    showForm(true);
                }
                break;
        }
    }

    private void showForm(boolean init) {
        String orgId = getCurrentOrgId().trim();
        // An empty org id after trimming is reported as missing data permission, and no form
        // opens.
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据权限不足，请联系系统管理员添加权限。", "SscWorkCalendarEditPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("formId", "ssc_workcalendarsetting");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("设置工作日历", "SscWorkCalendarEditPlugin_1", "ssc-task-formplugin", new Object[0]));
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(map);
        // parseLong throws NumberFormatException if the current user id is not numeric.
        map.put("creatorid", Long.parseLong(getCurrentUserId()));
        map.put("ssccenterid", getCurrentOrgId());
        map.put("init", init);
        // When the settings form closes, the "bacthset" action id routes control back to
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "bacthset"));
        this.getView().showForm(showParameter);
    }

    // 加载空的工作日历
    private void loadEmptyWorkCalendar(int year) {
        // The year field, the label and the calendar control are all set to the same year before
        // setData redraws the grid.
        setCurYear(year);
        WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
        workCalendar.setYear(year);
        workCalendar.setData();
    }

    // 设置当前年份
    private void setCurYear(int year) {

        this.getModel().setValue("year", year);
        Label label = this.getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    // 设置初始化是否可用
    private void setInit() {
        // An unset or empty center has no initialization record, so it gets the uninitialized state.
        String ssc = this.getModel().getValue("ssccenter")+"";
        // Because || short-circuits, parseLong runs only when the center value is not blank. For
        // center 100, the flag is true when no init row has initssc = 100.
        boolean flag = StringUtils.isBlank(this.getModel().getValue("ssccenter")) || !QueryServiceHelper.exists("ssc_workcalendar_init", new QFilter[]{new QFilter("initssc", "=", Long.parseLong(ssc))});
        if (flag) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_init"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_batchset"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
            // donothing_init reads this cached flag.
            this.getPageCache().put("init","1");
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_init"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_batchset"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_save"});
            this.getPageCache().put("init","0");
        }
    }
}
