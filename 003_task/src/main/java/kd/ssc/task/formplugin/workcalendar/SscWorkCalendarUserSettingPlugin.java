/*
 * Drives a dialog where shared-service-center staff record leave and overtime for one or more
 * members of a user group, and then writes those ranges into the employee work calendar. Date
 * edits in propertyChanged check each choice against the center's calendar and fill the leave time
 * combos. They also set the page-cache flags offFlag and overFlag once the range's calendar data
 * is confirmed. On a successful confirm operation, getPanelData re-checks the whole form into a
 * map, which is either written per selected user at once or, when sync to other groups is ticked,
 * handed after a Yes/No prompt to a modal progress form on the parent view. The isUpdate flag
 * suppresses the unsaved-changes prompt on the closes this class triggers itself.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * 共享中心员工日历-配置页控制.
 */
public class SscWorkCalendarUserSettingPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key; holds "1" once validateDate has found calendar data for the chosen leave
     * range, and null otherwise. Saving writes leave entries only while it is non-null.
     */
    private static final String offFlag = "offFlag";
    /**
     * Same role as offFlag, for the overtime range.
     */
    private static final String overFlag = "overFlag";
    /**
     * Stays true until this class closes the form itself; beforeClosed asks about unsaved changes
     * only while it is true, so each programmatic close sets it to false first.
     */
    private boolean isUpdate = true;
    /**
     * Callback id of the prompt about syncing to other groups, matched again in confirmCallBack.
     */
    private static final String SYNC_OTHER_GROUP = "syncOtherGroup";

    private static final Log log = LogFactory.getLog(SscWorkCalendarUserSettingPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setUser();
        // Without the permission the user cannot change the sync checkbox, so it keeps whatever
        // value the model was created with.
        boolean hasPermission = checkSyncOtherGroupPermission();
        // 当用户不能修改其他用户组字段时，控件不可编辑
        if (!hasPermission) {
            getView().setEnable(Boolean.FALSE, "syncothergroup");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Acts only after the confirm operation has succeeded; other operations pass straight
        // through.
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The distributed cache holds the center id of a sync-to-other-groups job in progress;
            // if it matches this center, the save stops with a tip and nothing is written.
            String primaryKeyStr = SscDistributeCache.get("work_calendar_sync_other_group");
            if (StringUtils.isNotEmpty(primaryKeyStr) && StringUtils.equals(primaryKeyStr, getSscCenter())) {
                getView().showTipNotification(String.format(ResManager.loadKDString("当前共享中心有正在进行同步其他用户组的任务。",
                        "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin")));
                return;
            }
            Boolean syncOtherGroup = (Boolean) this.getModel().getValue("syncothergroup");
            // getPanelData has already shown the reason when it returns null, so the handler just
            // stops.
            Map<String, Object> panelData = getPanelData();
            if (panelData == null) {
                return;
            }
            // With sync ticked nothing is written here; the prompt's answer continues in
            // confirmCallBack.
            if (syncOtherGroup) {
                showSyncOtherGroupForm();
            } else {
                saveUserWorkCalendarSetting(panelData);
            }
        }
    }

    /**
     * 保存员工工作日历设置.
     * @param panelData 参数
     */
    private void saveUserWorkCalendarSetting(Map<String, Object> panelData) {

        // getSelectUserIds throws KDBizException when no member is chosen, so nothing is saved in
        // that case.
        List<Long> userIds = getSelectUserIds();

        // The group id comes from the opener's custom parameter; each selected user is written
        // under this one group.
        Long userGroupId = Long.parseLong(getGroup());
        for (Long userId : userIds) {
            syncSingleUserWorkCalendarSetting(userId, userGroupId, panelData);
        }

        // Feedback goes to the parent because this form closes right after; setReturnData plus
        // sendFormAction hand "refreshData" to the parent view.
        IFormView parentView = getView().getParentView();
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin"));
        parentView.setReturnData("refreshData");
        getView().sendFormAction(parentView);
        // Set before close so beforeClosed does not ask about unsaved changes.
        isUpdate = false;
        getView().close();
    }

    /**
     * 显示是否同步其他用户组的页面，后续操作委托给该表单确定结果来操作.
     */
    private void showSyncOtherGroupForm() {
        // Passing this plugin as listener routes the Yes/No answer to confirmCallBack under
        // SYNC_OTHER_GROUP.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(SYNC_OTHER_GROUP, this);
        getView().showConfirm(ResManager.loadKDString("同步该员工当日的工作日历至其他用户组后将无法撤销，确定要同步吗？",
                "SscWorkCalendarUserSettingPlugin_9", "ssc-task-formplugin"), MessageBoxOptions.YesNo, confirmCallBack);
    }

    /**
     * 同步单个用户的工时.
     * @param userId 用户Id
     * @param userGroupId 用户组Id
     * @param panelData 请假加班信息
     */
    private void syncSingleUserWorkCalendarSetting(
            Long userId, Long userGroupId, Map<String, Object> panelData) {
        // Each call makes at most two updates, one for leave and one for overtime, each gated by
        // its page-cache flag and by both of its dates being present in panelData.
        Long sscId = Long.parseLong(getSscCenter());
        if (getPageCache().get(offFlag) != null) {
            Date offStartDate = (Date) panelData.get("offstartdate");
            Date offEndDate = (Date) panelData.get("offenddate");
            if (offStartDate != null && offEndDate != null) {
                String offStartTime = (String) panelData.get("offstarttime");
                String offEndTime = (String) panelData.get("offendtime");
                // Joins start time, a hyphen and end time into one interval, passed as the only
                // entry to updateUserWorkTime with ASKFORLEAVE.
                String timeInterval = StringUtils.join(new String[]{offStartTime, "-", offEndTime});
                List<String> timeIntervals = Collections.singletonList(timeInterval);
                WorkCalendarServiceHelper.updateUserWorkTime(
                        sscId, userGroupId, userId, offStartDate, offEndDate,
                        SscTimeOp.ASKFORLEAVE, timeIntervals);
            }
        }
        if (getPageCache().get(overFlag) != null) {
            Date overworkStartDate = (Date) panelData.get("overworkstartdate");
            Date overworkEndDate = (Date) panelData.get("overworkenddate");
            if (overworkStartDate != null && overworkEndDate != null) {
                String overworkTimeStart = (String) panelData.get("overworktimestart");
                String overworkTimeEnd = (String) panelData.get("overworktimeend");
                // These overtime times were converted by SscWorkCalendarUtil.getTimeShow in
                // getPanelData and are read back here as strings.
                String timeInterval = StringUtils.join(new String[]{overworkTimeStart, "-", overworkTimeEnd});
                List<String> timeIntervals = Collections.singletonList(timeInterval);

                WorkCalendarServiceHelper.updateUserWorkTime(
                        sscId, userGroupId, userId,
                        overworkStartDate, overworkEndDate, SscTimeOp.OVERTIME, timeIntervals);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Leave dates drive the time combos and offFlag; overtime dates are only checked and set
        // overFlag; other fields are ignored.
        String propName = e.getProperty().getName();
        switch (propName) {
            case "offstartdate":
            case "offenddate":
                Object offstartdate = this.getModel().getValue("offstartdate");
                Object offenddate = this.getModel().getValue("offenddate");
                String date;
                String timePropName;
                // Picks which leave date was edited: date holds its yyyy-MM-dd text and
                // timePropName names the time combo that belongs to it.
                if (offstartdate != null && propName.equals("offstartdate")) {//开始日期
                    date = DateUtil.format(offstartdate, "yyyy-MM-dd");
                    timePropName = "offstarttime";
                } else if (offenddate != null && propName.equals("offenddate")) {//结束日期
                    date = DateUtil.format(offenddate, "yyyy-MM-dd");
                    timePropName = "offendtime";
                } else {//日期值被清除
                    if (offstartdate == null && propName.equals("offstartdate")) {
                        setOffTime(new ArrayList<>(), timePropName = "offstarttime");
                        return;
                    }
                    if (offenddate == null && propName.equals("offenddate")) {
                        setOffTime(new ArrayList<>(), timePropName = "offendtime");
                        return;
                    }
                    return;
                }
                // Old time options are cleared first, so any early return below leaves the edited
                // date's time combo empty.
                setOffTime(new ArrayList<>(), timePropName);
                try {
                    // Today is cut to midnight by formatting and re-parsing, so a date equal to
                    // today passes and only earlier days are refused.
                    Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                    if (DateUtil.parse(date, "yyyy-MM-dd").getTime() < now.getTime()) {
                        getView().showTipNotification(ResManager.loadKDString("开始时间要大于等于当前时间。",
                                "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin"));
                        return;
                    }
                } catch (ParseException ex) {
                    log.info(ex.getMessage());
                    return;
                }

                // Range checks run only once both ends are set; with one end set the code goes
                // straight to loading time options for that day.
                if (offstartdate != null && offenddate != null) {
                    if (((Date) offstartdate).getTime() > ((Date) offenddate).getTime()) {
                        getView().showTipNotification(ResManager.loadKDString("开始时间不能大于结束时间。",
                                "SscWorkCalendarUserSettingPlugin_1", "ssc-task-formplugin"));
                        return;
                    }
                    // validateDate records offFlag: "1" when validateDateCalendar returns no dates
                    // for the range, otherwise null plus an error.
                    boolean success = validateDate((Date) offstartdate, (Date) offenddate, offFlag);
                    if (!success) {
                        return;
                    }
                    boolean syncDateIsValid = syncDateIsValid((Date) offstartdate, (Date) offenddate);
                    if (!syncDateIsValid) {
                        return;
                    }
                }
                // Looks up the center's calendar for the single edited day, not for the whole
                // range.
                List<String> times = new ArrayList<>(10);
                Map<String, String> params = new HashMap<>(2);
                params.put("ssc", getSscCenter());
                params.put("date", date);
                //查询共享中心当天的工作日历时间段
                DynamicObjectCollection timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
                // With no calendar data for the day, offFlag is cleared, so saving skips the leave
                // part.
                if (timeDatas == null || timeDatas.size() == 0) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("当前选择的日期范围请先联系系统管理员完成共享中心工作日历设置。", "SscWorkCalendarUserSettingPlugin_8", "ssc-task-formplugin"));
                    getPageCache().put(offFlag, null);
                    return;
                }
                // Prefers the entry of this form's user group and falls back to the first returned
                // entry when none matches.
                DynamicObject groupData = timeDatas.get(0);
                for (DynamicObject timeData : timeDatas) {
                    if (timeData.getString("dateentry.usergroup").equals(getGroup())) {
                        groupData = timeData;
                        break;
                    }
                }
                // The day's type decides the options: a start date offers begin times and an end
                // date offers end times, one for a half day and both morning and afternoon for a
                // full workday. setOffTime preselects the first option, and other types leave the
                // combo empty.
                switch (SscDateType.getSscDateType(groupData.getString("dateentry.datetype"))) {
                    default:
                        break;
                    // Leave on a rest day or holiday is refused; the edited date itself is cleared
                    // along with its time combo.
                    case HOLIDAY:
                    case RESTDATE:
                        getView().showTipNotification(ResManager.loadKDString("休息日/节假日无需请假。",
                                "SscWorkCalendarUserSettingPlugin_2", "ssc-task-formplugin"));
                        this.getModel().setValue(propName, null);
                        setOffTime(new ArrayList<>(), timePropName);
                        return;
                    case HALFWORKDATEAM:
                        if (propName.equals("offstartdate")) {
                            times.add(groupData.getString("dateentry.timeentry.begintimeam"));
                        } else {
                            times.add(groupData.getString("dateentry.timeentry.endtimeam"));
                        }
                        setOffTime(times, timePropName);
                        break;
                    case HALFWORKDATEPM:
                        if (propName.equals("offstartdate")) {
                            times.add(groupData.getString("dateentry.timeentry.begintimepm"));
                        } else {
                            times.add(groupData.getString("dateentry.timeentry.endtimepm"));
                        }
                        setOffTime(times, timePropName);
                        break;
                    case WORKDATE:
                        if (propName.equals("offstartdate")) {
                            times.add(groupData.getString("dateentry.timeentry.begintimeam"));
                            times.add(groupData.getString("dateentry.timeentry.begintimepm"));
                        } else {
                            times.add(groupData.getString("dateentry.timeentry.endtimeam"));
                            times.add(groupData.getString("dateentry.timeentry.endtimepm"));
                        }
                        setOffTime(times, timePropName);
                        break;
                }
                break;
            case "overworkstartdate":
            case "overworkenddate":
                Object overworkstartdate = this.getModel().getValue("overworkstartdate");
                Object overworkenddate = this.getModel().getValue("overworkenddate");
                // Clearing either overtime date just stops; unlike leave there are no time combos
                // to reset.
                if (overworkstartdate == null && propName.equals("overworkstartdate") ||
                        (overworkenddate == null && propName.equals("overworkenddate"))) {
                    return;
                }
                // Only the start date is compared with today; the end date is bounded by the order
                // check below.
                if (overworkstartdate != null && overworkenddate != null) {
                    try {
                        Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                        if (((Date) overworkstartdate).getTime() < now.getTime()) {
                            getView().showTipNotification(ResManager.loadKDString("开始时间要大于等于当前时间。",
                                    "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin"));
                            return;
                        }
                    } catch (ParseException ex) {
                        log.info(ex.getMessage());
                        return;
                    }
                    // A start after the end returns without a message, and overFlag keeps its
                    // previous value.
                    if (((Date) overworkstartdate).getTime() > ((Date) overworkenddate).getTime()) {
                        return;
                    }
                    boolean syncDateIsValid = syncDateIsValid((Date) overworkstartdate, (Date) overworkenddate);
                    if (!syncDateIsValid) {
                        return;
                    }
                    // Runs last, so overFlag is only refreshed when all earlier overtime checks
                    // pass; its result is not used further here.
                    validateDate((Date) overworkstartdate, (Date) overworkenddate, overFlag);
                } else {
                    return;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the model has edits and the close was not started by this class, the close is
        // cancelled and the user is asked whether to discard them.
        if (this.getModel().getDataChanged() && isUpdate) {
            // The answer returns to confirmCallBack under the id exit.
            ConfirmCallBackListener close = new ConfirmCallBackListener("exit");
            getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "SscWorkCalendarUserSettingPlugin_13", "ssc-task-formplugin"), MessageBoxOptions.YesNo, close);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Yes on the exit prompt closes for real; isUpdate false stops beforeClosed from prompting
        // a second time.
        if ("exit".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            isUpdate = false;
            getView().close();
        } else if (SYNC_OTHER_GROUP.equals(evt.getCallBackId()) &&
            evt.getResult() == MessageBoxResult.Yes) {
            syncOtherGroup();
        }
    }

    /**
     * 同步其他用户组.
     */
    private void syncOtherGroup() {
        // Panel data is rebuilt from the model rather than carried through the prompt, so the
        // checks in getPanelData run a second time.
        Map<String, Object> panelData = getPanelData();
        if (panelData == null) {
            return;
        }

        // The writing itself is left to the progress form; this form closes at once.
        showProgressForm(panelData, getSelectUserIds());
        isUpdate = false;
        getView().close();
    }

    /**
     * Checks leave and overtime inputs in a fixed order, shows the first failing message and
     * returns null, or returns a map holding only the filled parts. Callers treat null as stop.
     */
    private Map<String, Object> getPanelData() {
        Map<String, Object> panelData = new HashMap<>(16);
        Object offstartdate = this.getModel().getValue("offstartdate");
        Object offenddate = this.getModel().getValue("offenddate");
        String offstarttime = this.getModel().getValue("offstarttime") + "";
        String offendtime = this.getModel().getValue("offendtime") + "";
        // Leave needs both dates or neither.
        if ((offstartdate != null && offenddate == null) || (offstartdate == null && offenddate != null)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请假时间不完整，请检查请假开始时间/请假结束时间。",
                            "SscWorkCalendarUserSettingPlugin_3", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        if (offstartdate != null && (StringUtils.isEmpty(offstarttime) || StringUtils.isEmpty(offendtime))) {
            getView().showTipNotification(
                    ResManager.loadKDString("请假时间不完整，请检查请假开始时间/请假结束时间。",
                            "SscWorkCalendarUserSettingPlugin_3", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        Object overworkenddate = this.getModel().getValue("overworkenddate");
        Object overworkstartdate = this.getModel().getValue("overworkstartdate");
        int overworktimestart = (int) this.getModel().getValue("overworktimestart");
        int overworktimeend = (int) this.getModel().getValue("overworktimeend");
        if ((overworkenddate != null && overworktimeend <= 0) || (overworkenddate == null && overworktimestart >= 0)) {
            getView().showTipNotification(
                    ResManager.loadKDString("加班时间不完整，请检查加班日期/加班时间。",
                            "SscWorkCalendarUserSettingPlugin_4", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        // At least one of leave and overtime must be given, judged by the start dates.
        if (offstartdate == null && overworkstartdate == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请假和加班不能同时为空。",
                            "SscWorkCalendarUserSettingPlugin_5", "ssc-task-formplugin", new Object[0]));
            return null;
        } else if (offstartdate != null && offenddate != null && overworkstartdate != null && overworkenddate != null) {
            if (!isOverlap((Date) overworkstartdate, (Date) overworkenddate, (Date) offstartdate, (Date) offenddate)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请假日期范围和加班日期范围不能重叠。",
                                "SscWorkCalendarUserSettingPlugin_6", "ssc-task-formplugin", new Object[0]));
                return null;
            }
        }

        if (offstartdate != null) {
            try {
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                // Both leave ends must be today or later.
                if (((Date) offstartdate).getTime() < now.getTime() || ((Date) offenddate).getTime() < now.getTime()) {
                    getView().showTipNotification(ResManager.loadKDString("开始时间要大于等于当前时间。",
                            "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin"));
                    return null;
                }
            } catch (ParseException ex) {
                log.info(ex.getMessage());
                return null;
            }
            if (((Date) offstartdate).getTime() > ((Date) offenddate).getTime()) {
                getView().showTipNotification(ResManager.loadKDString("开始时间不能大于结束时间。",
                        "SscWorkCalendarUserSettingPlugin_1", "ssc-task-formplugin"));
                return null;
            }
            // On a one-day leave the start time must not come after the end time, comparing the
            // values SscWorkCalendarUtil.getTimeShow returns for the two strings; equal values
            // pass.
            if (offstartdate.equals(offenddate) && SscWorkCalendarUtil.getTimeShow(offstarttime) > SscWorkCalendarUtil.getTimeShow(offendtime)) {
                getView().showTipNotification(ResManager.loadKDString("请假结束时间要大于请假开始时间。",
                        "SscWorkCalendarUserSettingPlugin_7", "ssc-task-formplugin"));
                return null;
            }
            // The seven-day limit applies only with sync ticked.
            boolean syncDateIsValid = syncDateIsValid((Date) offstartdate, (Date) offenddate);
            if (!syncDateIsValid) {
                return null;
            }
            // Only checked leave values enter the map; syncSingleUserWorkCalendarSetting and the
            // progress form read them back by these same keys.
            panelData.put("offstartdate", offstartdate);
            panelData.put("offenddate", offenddate);
            panelData.put("offstarttime", offstarttime);
            panelData.put("offendtime", offendtime);
        }

        if (overworkstartdate != null) {
            try {
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                // Only the start is compared with today; the order of overtime start and end is
                // not checked again here.
                if (((Date) overworkstartdate).getTime() < now.getTime()) {
                    getView().showTipNotification(ResManager.loadKDString("开始时间要大于等于当前时间。",
                            "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin"));
                    return null;
                }
            } catch (ParseException ex) {
                log.info(ex.getMessage());
                return null;
            }
            boolean syncDateIsValid = syncDateIsValid((Date) overworkstartdate, (Date) overworkenddate);
            if (!syncDateIsValid) {
                return null;
            }
            panelData.put("overworkstartdate", overworkstartdate);
            panelData.put("overworkenddate", overworkenddate);
            // Stored after conversion, so consumers read the converted values rather than the raw
            // ints.
            panelData.put("overworktimestart", SscWorkCalendarUtil.getTimeShow(overworktimestart));
            panelData.put("overworktimeend", SscWorkCalendarUtil.getTimeShow(overworktimeend));
        }
        return panelData;
    }

    /**
     * Limits range length only when sync to other groups is ticked; otherwise any range passes,
     * even with a null date.
     */
    private boolean syncDateIsValid(Date startDate, Date endDate) {
        Boolean syncOtherGroup = (Boolean) this.getModel().getValue("syncothergroup");
        if (!syncOtherGroup) {
            return Boolean.TRUE;
        }
        if (startDate != null && endDate != null) {
            // Whole days between the two instants, by integer division of milliseconds by
            // 86,400,000; more than 6 is refused. Example: ends six days apart give 6 and pass,
            // covering seven calendar days; seven days apart give 7 and fail.
            if (((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000)) > 6) {
                getView().showTipNotification(ResManager.loadKDString("当开启同步其他用户组时，请假或加班时间段不可超过7天。",
                        "SscWorkCalendarUserSettingPlugin_12",
                        "ssc-task-formplugin"));
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        // With sync ticked, a missing start or end fails without a message.
        return Boolean.FALSE;
    }


    /**
     * 校验日期范围内共享中心工作日历是否已设置，并记录对应标记.
     * @param startworkdate 开始日期
     * @param endworkdate 结束日期
     * @param flag 页面缓存标记
     * @return 是否已设置
     */
    private boolean validateDate(Date startworkdate, Date endworkdate, String flag) {
        // validateDateCalendar returns the dates in the range that lack center calendar setup; any
        // returned date fails the check.
        Set<Date> selectDates = SscWorkCalendarLoadService.validateDateCalendar(getSscCenter(), startworkdate,
                endworkdate);
        if (selectDates.size() > 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前选择的日期范围请先联系系统管理员完成共享中心工作日历设置。", "SscWorkCalendarUserSettingPlugin_8", "ssc-task-formplugin"));
            // The flag is the shared state read later when saving and when opening the progress
            // form; null makes saving skip that part.
            getPageCache().put(flag, null);
            return false;
        }
        getPageCache().put(flag, "1");
        return true;
    }

    //通过设置的用户组信息查找用户
    void setUser() {
        // Without a group id from the opener the combo is left untouched.
        String group = getGroup();
        if (StringUtils.isEmpty(group)) {
            return;
        }
        List<PersonInfo> personInfos = SscWorkCalendarLoadService.getUserListByGroupId(group);

        List<ComboItem> comboItems = getUserComboItems(personInfos);
        ComboEdit combo = this.getControl("user");
        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // Preselects the member passed by the opener as "selecteduser"; the value may be
            // absent.
            String selectedUser = (String) parameter.getCustomParam("selecteduser");
            this.getModel().setValue("user", selectedUser);
            this.getView().updateView("user");
        } else {
            // With no members the value is emptied, so getSelectUserIds throws on confirm.
            this.getModel().setValue("user", "");
            combo.setComboItems(null);
        }
    }

    /**
     * Replaces the options of a time combo and selects the first one; an empty list leaves no
     * options and an empty value.
     */
    void setOffTime(List<String> items, String fieldname) {
        List<ComboItem> comboItems = getOffTimeComboItems(items);
        ComboEdit combo = this.getControl(fieldname);
        // Cleared first so old options never mix with the new ones.
        combo.setComboItems(null);
        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            this.getModel().setValue(fieldname, comboItems.get(0).getValue());
            this.getView().updateView(fieldname);
        } else {
            this.getModel().setValue(fieldname, "");
            combo.setComboItems(null);
        }
    }


    /**
     * Caption is the member's name and value the uid as text; getSelectUserIds later parses these
     * values back to Long.
     */
    public List<ComboItem> getUserComboItems(List<PersonInfo> personInfos) {
        List<ComboItem> list = new ArrayList<>(10);
        for (PersonInfo item : personInfos) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item.getUserName()));
            citem.setValue(item.getUid() + "");
            list.add(citem);
        }
        return list;
    }

    /**
     * Each time string is both caption and value, so the model holds the time text itself.
     */
    public List<ComboItem> getOffTimeComboItems(List<String> items) {
        List<ComboItem> list = new ArrayList<>(10);
        for (String item : items) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item));
            citem.setValue(item);
            list.add(citem);
        }
        return list;
    }

    /**
     * Custom parameter set by the opener; Long.parseLong in callers throws when it is absent or
     * not numeric.
     */
    private String getSscCenter() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String) parameter.getCustomParam("ssccenterid");
    }

    /**
     * Same source as getSscCenter; propertyChanged also compares it with each calendar entry's
     * usergroup.
     */
    private String getGroup() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String) parameter.getCustomParam("groupid");
    }

    /**
     * Compares whole Date values: true when range 1 ends after range 2 begins and starts after it
     * ends (entirely later), or ends before range 2 begins and starts before it ends (entirely
     * earlier). Crossing or touching ranges give false.
     */
    private boolean isOverlap(Date begin1, Date end1, Date begin2, Date end2) {
        if (end1.compareTo(begin2) > 0 && begin1.compareTo(end2) > 0) { //begin1, end1是时间段1的开始与结束时间，begin2, end2是时间段2的开始与结束时间
            return true;
        } else if (end1.compareTo(begin2) < 0 && begin1.compareTo(end2) < 0) {
            return true;
        }
        return false;
    }

    private void deleteEmpOffOrOverWorkData(
            Object startDate, Object endDate, DynamicObjectType dynamicObjectType,
            String timeType, Long userId, Long userGroupId) {

        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(getSscCenter()));
        filters.and(new QFilter("dateentry.usergroup", "=", userGroupId));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        filters.and(new QFilter("dateentry.user", "=", userId));
        filters.and(new QFilter("dateentry.timeentry.timetype", "=", timeType));
        List<Long> dateentryids = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters}).stream().map(id -> id.getLong("dateentry.id")).collect(Collectors.toList());
        if (dateentryids.size() > 0) {
            DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
        }
    }

    /**
     * 获取页面配置信息中的用户Id.
     * @return 用户Id
     */
    private List<Long> getSelectUserIds() {
        String userStr = (String) this.getModel().getValue("user");
        // No member selected throws KDBizException, which stops the caller before anything is
        // written.
        if (StringUtils.isEmpty(userStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("组员不能为空。",
                            "SscWorkCalendarUserSettingPlugin_11",
                            "ssc-task-formplugin"));
        }

        // The combo value may hold several ids joined by commas; empty pieces are dropped, so
        // ",101,102," yields [101, 102], while a non-numeric piece makes Long.parseLong throw.
        String[] userStrSplit = userStr.split(",");
        List<String> userIdStrList = Arrays.asList(userStrSplit);
        return userIdStrList.stream().filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 校验是否有同步其他用户组权限.
     * @return boolean
     */
    private boolean checkSyncOtherGroupPermission() {
        // Checks the current user against the given permission item on the employee calendar
        // entity of the ssc app; the result only decides whether syncothergroup is editable.
        boolean checkPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "ssc", "ssc_workcalendar_employee", "3GPF/1EZ0C/M");
        return checkPerm;
    }

    /**
     * Opens the progress form on the parent view because this view closes right after. The form
     * receives the center id, both page-cache flags, the checked panel data and the user ids, and
     * its close is reported to the named edit plugin under bar_batchset.
     */
    private void showProgressForm(Map<String, Object> panelData, List<Long> userIds) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("ssc_workcalendar_syncing");
        param.setCustomParam("sscId", getSscCenter());
        param.setCustomParam("offFlag", getPageCache().get(offFlag));
        param.setCustomParam("overFlag", getPageCache().get(overFlag));
        param.setCustomParam("panelData", panelData);
        param.setCustomParam("userIds", userIds);
        param.setCloseCallBack(new CloseCallBack("kd.ssc.task.formplugin.workcalendar.SscWorkCalendarUserEditPlugin", "bar_batchset"));
        this.getView().getParentView().showForm(param);
    }
}
