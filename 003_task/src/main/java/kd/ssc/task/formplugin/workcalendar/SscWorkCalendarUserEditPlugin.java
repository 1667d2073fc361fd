/*
 * Backs the shared service center page where each employee's work calendar is adjusted for a
 * single day. Clicking an employee card caches that user id and fills the day panel's leave and
 * overtime entries. Those entries come from the user's personal rows, or else from group-level or
 * center-level data loaded through base-class helpers. Toolbar operations run through
 * afterDoOperation: batch setting opens a modal form and reloads the panel when it closes, and
 * save stores personal data. Sync-to-other-groups checks for unsaved changes and a running sync,
 * asks for confirmation, writes a date entry per target group, then publishes one queue message
 * per group. The page-cache key "selectDate", the cached user id and the base class's current
 * center and group are the state these steps share.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 共享中心工作日历设置员工插件
 */
public class SscWorkCalendarUserEditPlugin extends SscWorkCalendarBasePlugin implements ListRowClickListener,
        ClickListener, RowClickEventListener, IConfirmCallBack {

    private static final Log log = LogFactory.getLog(SscWorkCalendarUserEditPlugin.class);

    /**
     * Callback id that links the confirm dialog opened in showSyncOtherGroupForm to the matching
     * branch in confirmCallBack.
     */
    private static final String CONFIRM_SYNC_OTHER_GROUP = "confirmSyncOtherGroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听卡片行点击
        AbstractGrid cardentry = this.getControl("cardentry");
        // Without this registration entryRowClick is never called for the employee card grid.
        cardentry.addRowClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认选中第一行
        AbstractGrid cardentry = this.getControl("cardentry");
        cardentry.selectRows(0);

    }

    /**
     * Turns the clicked card into a user id, then rebuilds the day panel for the date held in the
     * page cache under "selectDate".
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        IDataModel model = this.getModel();
        String groupId = this.getCurrentGroup();
        String orgId = this.getCurrentOrgId();
        // 当点击卡片时,用此缓存中的用户id作为过滤
        int index = this.getModel().getEntryCurrentRowIndex("cardentry");
        DynamicObjectCollection cols = this.getModel().getEntryEntity("cardentry");
        // An empty or missing card entry would make get(index) fail, so the click is ignored.
        if (null == cols || cols.size() <= 0) {
            return;
        }
        DynamicObject selectCardRow = (DynamicObject)this.getModel().getEntryEntity("cardentry").get(index);
        // userfield holds a user reference object, and its id is what every later call treats as
        // the selected employee.
        Long uid = ((DynamicObject)selectCardRow.get("userfield")).getLong("id");
        // Later steps such as syncOtherGroup, showForm, isDataChange and
        // deleteUserOffOrOverWorkData read this id back through getUidFromCache, so it must be
        // cached before they run.
        this.putUidToCache(uid);
        // 解析日期
        String date = getPageCache().get("selectDate");
        Date nowDate;
        try {
            // If the cached date string cannot be parsed, the error is logged and the panel is
            // left as it was.
            nowDate = SDF.parse(date);
        } catch (ParseException e1) {
            log.error(e1.getMessage());
            return;
        }
        List<Long> userIdList = new ArrayList<>(1);
        userIdList.add(uid);
        Label label = getView().getControl("datelabel");
        label.setText(date);
        // 设置员工个性化的日期
        DynamicObjectCollection timeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, userIdList);
        if (null != timeDatas && timeDatas.size() > 0) {
            // Order matters: the group or center baseline is loaded first, the entries are
            // cleared, and only then are the user's rows written, so personal values are what end
            // up in the entry grids.
            cleanEntryEntity(model, groupId, orgId, nowDate);
            WorkCalendarUtils.cleanEntryEntity(model);
            WorkCalendarUtils.setSingleDaySetOfUser(timeDatas, date, groupId, String.valueOf(uid), model);
        } else {
            // No personal rows for the day, so the panel shows only the group or center baseline
            // with empty leave and overtime entries.
            this.cleanEntryEntity(model, groupId, orgId, nowDate);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult();
        // The base class handles the operation first; this switch adds the employee-page behaviour
        // per operate key.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_batchset":// 弹框编辑员工日历数据
                // 批量设置
                String org = getCurrentOrgId().trim();
                String group = getCurrentGroup().trim();
                // An empty center id stops the batch form from opening and shows a data-permission
                // error.
                if (StringUtils.isEmpty(org)) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "数据权限不足，请联系系统管理员添加权限。", "SscWorkCalendarUserEditPlugin_0", "ssc-task-formplugin"));
                    return;
                }
                if (StringUtils.isEmpty(group)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("用户组为空，请检查数据权限。", "SscWorkCalendarUserEditPlugin_1", "ssc-task-formplugin"));
                    return;
                }
                // 用户组下用户
                List<PersonInfo> personInfos = SscWorkCalendarLoadService.getUserListByGroupId(group);
                if (0 == personInfos.size()) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("没有可用的用户，请检查用户组设置。", "SscWorkCalendarUserEditPlugin_2", "ssc-task-formplugin"));
                    return;
                }
                // The action id "bar_batchset" is what closedCallBack matches to reload the panel
                // after the modal closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "bar_batchset");
                this.showForm("user_workcalendarsetting", null, closeCallBack, ShowType.Modal);
                // The card list is rendered again right after the modal form is requested.
                this.setUserList();
                break;
            case "donothing_save":// 保存个人设置
                // Saving is refused while a sync to other groups is running for this center (see
                // hasSyncTask).
                if (hasSyncTask()) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("当前共享中心有正在进行同步其他用户组的任务。", "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin")));
                    return;
                }
                savePersonalizedData();
                // The year calendar is reloaded so the saved personal settings show up.
                loadBaseWorkCalendar(this.getCurrentYear());
                break;
            case "newentryofftime":// 请假时间校验
                this.validOffAndOverTime("offtimeentryentity", "offtimestart", "offtimeend");
                break;
            case "newentryovertime":// 加班时间校验
                this.validOffAndOverTime("overtimeentryentity", "overtimestart", "overtimeend");
                break;
            case "syncothergroup":
                // Sync is allowed only when the panel matches what is stored, so unsaved edits are
                // never copied to other groups.
                boolean dataChange = isDataChange();
                if (dataChange) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先保存员工工作日历设置。", "SscWorkCalendarUserEditPlugin_12", "ssc-task-formplugin"));
                    return;
                }
                if (hasSyncTask()) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("当前共享中心有正在进行同步其他用户组的任务。", "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin")));
                    return;
                }
                showSyncOtherGroupForm();
                break;
            default:
                break;
        }

    }

    /**
     * Reports whether a sync to other groups is running for the current center. The distributed
     * cache key holds the id of the center being synced. For example, a cached "100" with current
     * center "100" gives true, a cached "200" gives false, and an empty value gives false.
     */
    private boolean hasSyncTask() {
        String primaryKeyStr = SscDistributeCache.get("work_calendar_sync_other_group");
        if (StringUtils.isNotEmpty(primaryKeyStr) && StringUtils.equals(primaryKeyStr, getCurrentOrgId())) {
            return true;
        }
        return false;
    }

    /**
     * Only asks for confirmation; the sync itself runs from confirmCallBack when the user answers
     * Yes.
     */
    private void showSyncOtherGroupForm() {
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_SYNC_OTHER_GROUP, this);
        getView().showConfirm(
                ResManager.loadKDString("同步该员工当日的工作日历至其他用户组后将无法撤销，确定要同步吗？",
                        "SscWorkCalendarUserSettingPlugin_9", "ssc-task-formplugin"), MessageBoxOptions.YesNo, confirmCallBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Both the callback id and a Yes answer are required; other dialogs and a No answer are
        // left to the base class.
        if (CONFIRM_SYNC_OTHER_GROUP.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // 同步其它用户组
            syncOtherGroup();
            // The year calendar is reloaded after the sync so the view reflects the new data.
            loadBaseWorkCalendar(this.getCurrentYear());
        }
    }

    /**
     * Copies the selected employee's single-day settings into other user groups, then publishes a
     * queue message for each group. The publisher is created before the try block so the finally
     * block closes it on every path, including the early returns. Any exception is logged under
     * the queue name and rethrown.
     */
    private void syncOtherGroup() {
        String uid = getUidFromCache();
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc",
                "kd.ssc.task.ssc_workcalendar_queue");
        try {
            // Looks up user group ids for the cached user from the current center and group; an
            // empty result is reported as a successful sync without writing anything.
            List<Long> userGroupIds =
                    WorkCalendarServiceHelper.queryUserGroupIdByUseId(uid, this.getCurrentOrgId(), this.getCurrentGroup());
            if (CollectionUtils.isEmpty(userGroupIds)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin"));
                return;
            }
            // Database rows are written first; no message is published unless that save succeeded.
            boolean syncSuccess = syncSingleUserWorkCalendar(userGroupIds);
            if (!syncSuccess) {
                return;
            }
            // The same selected date is used as both start and end of each message's range, so
            // each message covers one day.
            Date date = getSelectDate();
            for (Long userGroupId : userGroupIds) {
                // Each message names the center, one target group, the single employee id and the
                // type "user".
                pub.publish(new WorkCalendarTaskMessage(this.getCurrentOrgId(), userGroupId + "",
                        Collections.singletonList(Long.parseLong(uid)), date, date, "user"));
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * Parses the page-cache "selectDate" value as yyyy-MM-dd; on a parse failure it logs at info
     * level and returns null.
     */
    private Date getSelectDate() {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = SDF.parse(getPageCache().get("selectDate"));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return null;
        }
        return date;
    }

    /**
     * 将单个日的个人设置，同步到选中的其他的用户组的个人工作日历设置里面
     * 
     * @param userGroupIds 用户组
     */
    private boolean syncSingleUserWorkCalendar(List<Long> userGroupIds) {
        // All new date entries and the deletion range use this one parsed day.
        Date date = getSelectDate();
        // 获取当前单日的个人设置保存的数据
        Map<String, String> panelData = this.getPanelData();
        // A null panel map means there is no single-day data to copy, so the sync reports failure.
        if (null == panelData) {
            return Boolean.FALSE;
        }
        // The page-cache date string is added under "date"; buildDateEntry reads only "datetype"
        // from this map.
        panelData.put("date", getPageCache().get("selectDate"));

        // 当前选择员工
        if (this.getUidFromCache() == null) {
            // Without a selected employee there is no user to write entries for.
            return Boolean.FALSE;
        }
        // 工作日历是否存在
        String workCalendarId = this.getWorkCalendarId();
        // 日期行update到数据中的dateentryId
        String dateEntryId = this.getDateEntryId();
        // Both the calendar setting id and the date entry id must be present, otherwise nothing is
        // synced.
        if (StringUtils.isEmpty(workCalendarId) || StringUtils.isEmpty(dateEntryId)) {
            return Boolean.FALSE;// 工作日历不存在
        }
        boolean off = this.isvalidOffTime();
        boolean over = this.isvalidOverTime();
        // Both leave and overtime checks are evaluated before either result is tested; either
        // failing aborts the sync.
        if (!off || !over) {
            return Boolean.FALSE;
        }
        // The whole calendar setting is loaded so new date entries can be appended to its
        // dateentry collection and saved in one call.
        DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId, "ssc_workcalendarsetting");
        if (null == workCalendar) {
            return Boolean.FALSE;
        }
        // 日期行
        DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
        // 获取个人日历设置的信息
        for (Long userGroupId : userGroupIds) {
            // A fresh employee-level date entry is built for each target group.
            DynamicObject dateEntry = buildDateEntry(date, panelData, dateEntrys, userGroupId);
            // 根据获取的用户id和日期，获取用户日历设置
            Map<String, Object> dynObjTypeMap =
                    SscWorkCalendarLoadService.getDynamicObjectType(date, date, this.getCurrentOrgId());
            // The date entry type is used below to delete the day's existing personal rows for
            // this group.
            DynamicObjectType dateEntryType = (DynamicObjectType)dynObjTypeMap.get("dateEntryType");
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            // 设置请假的时间
            DynamicObjectCollection offTimeSetCols = this.getModel().getEntryEntity("offtimeentryentity");
            // A true result means a leave row lacks a start or end time; the method then returns
            // false and does not save.
            if (setOffTimeEntrys(timeEntrys, offTimeSetCols)) {
                return false;
            }
            // 设置加班的时间
            DynamicObjectCollection overTimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");
            // Same rule for overtime rows; one incomplete row stops the sync.
            if (setOverTimeEntrys(timeEntrys, overTimeSetCols)) {
                return false;
            }
            // 删除个人日历设置当前天的数据
            this.deleteUserOffOrOverWorkData(date, date, dateEntryType, userGroupId);
            // The && tests bind before ||, so the entry is added when either grid has rows; with
            // both empty, only the deletion happens.
            if ((null != offTimeSetCols) && (offTimeSetCols.size() > 0)
                    || (null != overTimeSetCols) && (overTimeSetCols.size() > 0)) {
                dateEntrys.add(dateEntry);
            }
        }
        // 保存到数据库
        return saveWorkCalendar2Db(workCalendar);
    }

    /**
     * Saves the calendar setting. A non-null result re-renders the cards, shows a success notice
     * and returns true; a null result returns false.
     */
    private boolean saveWorkCalendar2Db(DynamicObject workCalendar) {
        // 保存到数据库
        Object[] result = SaveServiceHelper.save(new DynamicObject[] {workCalendar});
        if (null != result) {
            this.setUserList(); // 重新渲染卡片
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Appends one overtime time entry per panel row, converting slot values to display text with
     * getTimeShow. A value of -1 marks an unchosen start or end; such a row shows a tip and
     * returns true. Rows before it are already appended. A null or empty collection returns false
     * with nothing added.
     */
    private boolean setOverTimeEntrys(DynamicObjectCollection timeEntrys, DynamicObjectCollection overtimeSetCols) {
        if (null != overtimeSetCols && overtimeSetCols.size() > 0) {
            for (DynamicObject obj : overtimeSetCols) {
                DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                int overStart = obj.getInt("overtimestart");
                int overEnd = obj.getInt("overtimeend");
                if (overStart == -1 || overEnd == -1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择加班开始时间跟加班结束时间。",
                            "SscWorkCalendarBasePlugin_17", "ssc-task-formplugin"));
                    return true;
                }
                setTimeEntry(SscWorkCalendarUtil.getTimeShow(((Integer)obj.get("overtimestart")).intValue()),
                        SscWorkCalendarUtil.getTimeShow(((Integer)obj.get("overtimeend")).intValue()), timeEntry,
                        SscTimeType.OVERTIME.getValue());
                timeEntrys.add(timeEntry);
            }
        }
        return false;
    }

    /**
     * Leave counterpart of setOverTimeEntrys with the same rules: -1 in start or end shows a tip
     * and returns true, otherwise each row becomes one OFFTIME time entry.
     */
    private boolean setOffTimeEntrys(DynamicObjectCollection timeEntrys, DynamicObjectCollection offtiemSetCols) {
        if (null != offtiemSetCols && offtiemSetCols.size() > 0) {
            for (DynamicObject obj : offtiemSetCols) {
                DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                int offStart = obj.getInt("offtimestart");
                int offEnd = obj.getInt("offtimeend");
                if (offStart == -1 || offEnd == -1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择请假开始时间跟请假结束时间。",
                            "SscWorkCalendarBasePlugin_16", "ssc-task-formplugin"));
                    return true;
                }
                setTimeEntry(SscWorkCalendarUtil.getTimeShow(((Integer)obj.get("offtimestart")).intValue()),
                        SscWorkCalendarUtil.getTimeShow(((Integer)obj.get("offtimeend")).intValue()), timeEntry,
                        SscTimeType.OFFTIME.getValue());
                timeEntrys.add(timeEntry);
            }
        }
        return false;
    }

    /**
     * 构建用户个人设置（单日）的日期行
     */
    private DynamicObject buildDateEntry(Date date, Map<String, String> panelData, DynamicObjectCollection dateEntrys,
            Long userGroupId) {
        // 获取日期行的信息
        DynamicObject dateEntry = new DynamicObject(dateEntrys.getDynamicObjectType());
        // Center, cached user and target group identify whose day this entry describes; the group
        // id is set as a string.
        dateEntry.set("ssc", this.getCurrentOrgId());
        dateEntry.set("user", this.getUidFromCache());
        dateEntry.set("usergroup", userGroupId + "");
        // 编辑时保存的是个人设置
        dateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
        // 设置当前日期
        dateEntry.set("date", date);
        // The day type is copied from the panel data, so every target group gets the same day type
        // as the current one.
        dateEntry.set("datetype", panelData.get("datetype"));
        return dateEntry;
    }

    /**
     * Finds employee-level date entries for the current center, the given group, the cached user
     * and dates from start to end inclusive, then deletes them by id. The center id and cached uid
     * are parsed as longs, so both must be numeric.
     */
    private void deleteUserOffOrOverWorkData(Object startDate, Object endDate, DynamicObjectType dynamicObjectType,
            Long userGroupId) {
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(getCurrentOrgId()));
        filters.and(new QFilter("dateentry.usergroup", "=", userGroupId));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));

        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        filters.and(new QFilter("dateentry.user", "=", Long.parseLong(getUidFromCache())));
        DynamicObjectCollection dateentrys = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id",
                new QFilter[] {filters});
        List<Object> dateentryids =
                dateentrys.stream().map(id -> id.get("dateentry.id")).collect(Collectors.toList());
        // The delete call is skipped when no matching entries exist.
        if (dateentryids.size() > 0) {
            DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
        }
    }

    /**
     * Shows a tip for each row whose start or end is -1, using the leave or overtime message
     * chosen by entity name. The loop stops at len - 1, so the last row is not checked. It only
     * notifies and returns nothing, so callers are not blocked.
     */
    public void validOffAndOverTime(String entryEntityName, String timeStart, String timeEnd) {
        DynamicObjectCollection timeCols = this.getModel().getEntryEntity(entryEntityName);
        int len = timeCols.size();
        for (int i = 0; i < len - 1; i++) {
            DynamicObject obj = (DynamicObject)timeCols.get(i);
            int ostart = obj.getInt(timeStart);
            int oend = obj.getInt(timeEnd);
            if (ostart == -1 || oend == -1) {
                if ("offtimeentryentity".equals(entryEntityName)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择请假开始时间跟请假结束时间。", "SscWorkCalendarUserEditPlugin_3", "ssc-task-formplugin"));
                } else if ("overtimeentryentity".equals(entryEntityName)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择加班开始时间跟加班结束时间。", "SscWorkCalendarUserEditPlugin_4", "ssc-task-formplugin"));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the batch setting modal opened with action id "bar_batchset" is handled here.
        if ("bar_batchset".equals(closedCallBackEvent.getActionId())) {
            // 批量设置后关闭返回值
            String returnData = this.getView().getReturnData() + "";
            if (returnData.trim().equals("refreshData")) {
                // 刷新 获取选择日期
                String selecteddate = this.getModel().getValue("selecteddate") + "";
                String uid = getUidFromCache();
                // Both a selected date and a cached user are needed to reload the panel.
                if (StringUtils.isEmpty(selecteddate.trim()) || StringUtils.isEmpty(uid)) {
                    return;
                }
                // 获取新的日历单日设置
                DynamicObjectCollection userCols = null;
                try {
                    // NumberUtils.toLong turns a non-numeric uid into -1 instead of throwing.
                    userCols = SscWorkCalendarApi.getData(this.getCurrentOrgId(), this.getCurrentGroup(),
                            DateUtil.parse(selecteddate, "yyyy-MM-dd"),
                            Collections.singletonList(NumberUtils.toLong(uid, -1)));
                } catch (ParseException e) {
                    log.info(e.getMessage());
                    return;
                }
                // Unlike entryRowClick, no group or center baseline is loaded here: the panel
                // either gets the user's rows or is simply cleared.
                if (null != userCols && userCols.size() > 0) {
                    // 工作日历个人相关的数据组装到单个日的信息里面
                    WorkCalendarUtils.setSingleDaySetOfUser(userCols, selecteddate, this.getCurrentGroup(), uid,
                            this.getModel());

                } else {
                    // 清空分录
                    WorkCalendarUtils.cleanEntryEntity(this.getModel());
                }

            }
        }
    }

    /**
     * Opens the batch work calendar form with the given show type and caption. The same map
     * supplies the form id and serves as the custom parameters. Creator id, center, group and
     * selected user are also put into it.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCaption(
                ResManager.loadKDString("设置工作日历", "SscWorkCalendarEditPlugin_1", "ssc-task-formplugin"));
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(map);
        // The request user id is parsed as a long, so a non-numeric id would throw here.
        map.put("creatorid", Long.parseLong(RequestContext.get().getUserId()));
        map.put("ssccenterid", getCurrentOrgId());
        map.put("groupid", getCurrentGroup());
        map.put("selecteduser", getUidFromCache());
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Loads the day's baseline settings through the base class, using group-level data when the
     * group has any for the day and center-level data otherwise. In both branches the leave and
     * overtime entries are then cleared.
     */
    private void cleanEntryEntity(IDataModel model, String groupId, String orgId, Date nowDate) {
        // A null user list asks for group-level rather than personal data.
        DynamicObjectCollection groupTimeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, null);
        if (null != groupTimeDatas && groupTimeDatas.size() > 0) {
            setSingleDaySetOfGroup(groupTimeDatas, groupId);
            WorkCalendarUtils.cleanEntryEntity(model);
        } else {
            // A null group asks for center-level data for the whole center.
            DynamicObjectCollection sscTimeDatas = SscWorkCalendarApi.getData(orgId, null, nowDate, null);
            setSingleDaySetOfSSC(sscTimeDatas);
            WorkCalendarUtils.cleanEntryEntity(model);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Collects the centers the current user may use for the employee work calendar menu.
        List<Long> allPermSSC =
                SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "ssc_workcalendar_employee",
                        "ssc");
        // With no permitted center the form is cancelled before it opens.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "SscWorkCalendarUserEditPlugin_9", "ssc-task-formplugin"));
        }

    }

    /**
     * Writes the "时间:" caption into a newly added leave or overtime row. Leave rows use textfield1
     * and overtime rows use textfield. Only the first added row is filled, and nothing is written
     * when the event carries no rows.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("offtimeentryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10",
                        "ssc-task-formplugin"), rowIndex);
            }
        }
        if ("overtimeentryentity".equals(name)) {

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10",
                        "ssc-task-formplugin"), rowIndex);
            }
        }
    }

    /**
     * Builds a map from time type value to "start-end" strings, one per panel row, for leave and
     * overtime. A type key exists only when its grid has rows, so an empty panel gives an empty
     * map. This makes its size comparable with the stored map in isDataChange.
     */
    private Map<String, List<String>> buildOffTimeAndOverTimeStr() {
        IDataModel model = this.getModel();
        Map<String, List<String>> timeMap = new HashMap<>(16);
        DynamicObjectCollection offEntryEntity = model.getEntryEntity("offtimeentryentity");
        if (offEntryEntity != null && offEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < offEntryEntity.size(); rowIndex++) {
                // 请假开始时间
                int currentOffBeginTime = (int)model.getValue("offtimestart", rowIndex);
                // 请假结束时间
                int currentOffEndTime = (int)model.getValue("offtimeend", rowIndex);
                // 转换显示的时间成字符串。例如10:00。
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOffBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOffEndTime);
                // computeIfAbsent creates the list on the first row, so each type key maps to a
                // single list holding all its rows.
                timeMap.computeIfAbsent(SscTimeType.OFFTIME.getValue(), p -> new ArrayList<>())
                        .add(StringUtils.join(new String[] {beginTime, "-", endTime}));

            }
        }
        DynamicObjectCollection overEntryEntity = model.getEntryEntity("overtimeentryentity");
        if (overEntryEntity != null && overEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < overEntryEntity.size(); rowIndex++) {
                // 加班开始时间
                int currentOverBeginTime = (int)model.getValue("overtimestart", rowIndex);
                // 加班结束时间
                int currentOverEndTime = (int)model.getValue("overtimeend", rowIndex);
                // 转换显示的时间成字符串。例如10:00。
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOverBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOverEndTime);
                timeMap.computeIfAbsent(SscTimeType.OVERTIME.getValue(), p -> new ArrayList<>())
                        .add(StringUtils.join(new String[] {beginTime, "-", endTime}));

            }
        }
        return timeMap;
    }

    /**
     * 判断员工当日工作日历是否被更改，若有更改，保存工作日历设置后，方可进行同步
     */
    private boolean isDataChange() {
        // Compares the stored single-day settings for the selected employee with the panel rows
        // and returns true on any difference. For example, stored OFFTIME ["09:00-10:00"] against
        // panel OFFTIME ["09:00-10:00"] has equal key counts and list sizes. removeAll then leaves
        // nothing, so the result is false.
        Map<String, List<String>> dbTimeMap =
                WorkCalendarUtils.getSingleDaySetOfUser(getCurrentOrgId(), getCurrentGroup(), getSelectDate(), getUidFromCache());
        Map<String, List<String>> currentTimeMap = buildOffTimeAndOverTimeStr();
        // Different key counts mean a time type was added or removed.
        if (dbTimeMap.size() != currentTimeMap.size()) {
            return true;
        }
        for (Map.Entry<String, List<String>> dbEntry : dbTimeMap.entrySet()) {
            String timeType = dbEntry.getKey();
            List<String> dbTimes = dbEntry.getValue();
            List<String> currentTimes = currentTimeMap.get(timeType);
            // A stored type missing from the panel counts as changed.
            if (CollectionUtils.isEmpty(currentTimes)) {
                return true;
            }
            if (dbTimes.size() != currentTimes.size()) {
                return true;
            }
            // removeAll changes the stored list in place; any entry left over is a time range not
            // found in the panel, and row order does not matter.
            dbTimes.removeAll(currentTimes);
            if (CollectionUtils.isNotEmpty(dbTimes)) {
                return true;
            }
        }
        return false;
    }

}
