/*
 * Drives a dialog that copies group-level work calendar date entries from one source user group to
 * one or more target user groups of a shared service center, over a chosen date range and set of
 * date types. The source group arrives through the "groupId" custom parameter, and "ssccenterid"
 * scopes the pickers and every query. After a successful "btnok" operation the dates are
 * validated, a Yes/No confirm is shown and a log is written. The Yes callback deletes the targets'
 * existing entries, clones the source entries onto each target, saves, and publishes one message
 * per target group.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.DateUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;

/**
 * Registers itself as the F7 listener for both group pickers, so each picker can leave out
 * whatever is chosen in the other.
 */
public class SscWorkCalendarMultiplexPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Serves as both the model field key and the page cache key under which the initial source
     * group is kept for valueChange.
     */
    private static final String SOURCE_USER_GROUP = "sourceusergroup";
    /**
     * Callback id that routes the Yes/No answer of the copy confirm in confirmCallBack.
     */
    private static final String CONFIRM_MULTIPLEX_CALLBACK = "confirmMultiplexCallback";
    /**
     * Callback id for the discard-changes confirm raised by closeView.
     */
    private static final String CONTINUE_CLOSE_CALLBACK = "continueClose";

    @Override
    public void initialize() {
        super.initialize();
        // Only the cancel button is handled through click; the OK button arrives as an operation
        // in afterDoOperation.
        this.addClickListeners(new String[]{"btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String userGroup = (String) parameter.getCustomParam("groupId");
        // Without a group id the source field stays empty, and no baseline is cached for
        // valueChange.
        if (StringUtils.isEmpty(userGroup)) {
            return;
        }
        // A group that is disabled or not found is not preset, so the user must pick the source
        // manually.
        if (isEnableSourceUserGroup(userGroup)) {
            this.getModel().setValue(SOURCE_USER_GROUP, Long.parseLong(userGroup));
            // Caches the string form of the value just set, not the raw parameter, so valueChange
            // can compare like with like.
            this.getPageCache().put(SOURCE_USER_GROUP, this.getModel().getValue(SOURCE_USER_GROUP) + "");
        }
    }

    /**
     * Looks up the group's enable flag; an id that matches no task_usergroup row counts as not
     * enabled, and a non-numeric id throws NumberFormatException from Long.parseLong.
     */
    private boolean isEnableSourceUserGroup(String sourceUserGroupId) {
        DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,enable",
            new QFilter[]{new QFilter("id", "=", Long.parseLong(sourceUserGroupId))});
        if (group == null) {
            return Boolean.FALSE;
        }
        return group.getBoolean("enable");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Reacts only when the operation produced a result and it succeeded; a failed validation
        // on the server side never reaches the confirm.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case "btnok":
                    // dateIsValid shows its own tip, so a missing or invalid range simply stops
                    // here with neither a confirm nor a log entry.
                    if (!dateIsValid()) {
                        return;
                    }
                    showConfirmForm();
                    // The log entry is written when the confirm is shown, before the user answers
                    // it.
                    addOperationLog();
                    break;
                default:
            }
        }
    }

    private void addOperationLog() {
        AppLogInfo logInfo = LogBuildUtil.buildLogInfo(
            getView(),
            ResManager.loadKDString("\u5de5\u4f5c\u65e5\u5386\u590d\u7528\u64cd\u4f5c\u3002", "SscWorkCalendarMultiplexPlugin_6", "ssc-task-formplugin"),
            null,
            "ssc_calendar_multiplex",
            ResManager.loadKDString("\u590d\u7528\u5230", "SscWorkCalendarMultiplexPlugin_7", "ssc-task-formplugin")
        );
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * Fills the localized caption's four placeholders in this order: source group name, date
     * range, date type names, target group names.
     */
    private void showConfirmForm() {
        IDataModel model = this.getModel();
        String sourceUserGroupName = ((DynamicObject) model.getValue(SOURCE_USER_GROUP)).getString("name");
        String targetUserGroupName = getTargetUserGroupName();
        String dateTypeName = getDateTypeName();
        String dateRange = getDateRange();
        String caption = String.format(ResManager.loadKDString("\u5c06\u3010%1$s\u3011\u3010%2$s\u3011\u3010%3$s\u3011\u7684\u7528\u6237\u7ec4\u4e2a\u6027\u5316\u5de5\u4f5c\u65e5\u5386\u6570\u636e\u590d\u7528\u81f3\u3010%4$s\u3011\uff0c\u5e76\u4e14\u65e0\u6cd5\u64a4\u56de\uff0c\u786e\u5b9a\u590d\u7528\u5417\uff1f", "SscWorkCalendarMultiplexPlugin_0",
            "ssc-task-formplugin"), sourceUserGroupName, dateRange, dateTypeName, targetUserGroupName);
        this.getView().showConfirm(caption, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_MULTIPLEX_CALLBACK, this));
    }

    /**
     * Produces "start~end" with both dates in yyyy-MM-dd form and no spaces around the tilde.
     */
    private String getDateRange() {
        IDataModel model = this.getModel();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        String dateRange = StringUtils.join(new String[]{dateFormat.format(startDate), "~", dateFormat.format(endDate)});
        return dateRange;
    }

    /**
     * Joins the selected target names with ";" and cuts the trailing separator, so targets A and B
     * give "A;B". An empty selection returns "", which valueChange treats as no target chosen.
     */
    private String getTargetUserGroupName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetUserGroupList = (DynamicObjectCollection) model.getValue("targetusergroup");
        if (CollectionUtils.isEmpty(targetUserGroupList)) {
            return "";
        }
        StringBuilder targetUserGroupNameStr = new StringBuilder();
        for (DynamicObject targetUserGroup : targetUserGroupList) {
            // Each row of the multi-select basedata collection holds the actual user group under
            // "fbasedataid".
            String targetUserGroupName = targetUserGroup.getDynamicObject("fbasedataid").getString("name");
            targetUserGroupNameStr.append(targetUserGroupName).append(";");
        }
        return targetUserGroupNameStr.substring(0, targetUserGroupNameStr.length() - 1);
    }

    /**
     * Returns the target group ids in selection order; these ids drive the delete filter, the copy
     * loop and the published messages.
     */
    private List<Long> getTargetUserGroupId() {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetUserGroupList = (DynamicObjectCollection) model.getValue("targetusergroup");
        List<Long> targetUserGroupIds = new ArrayList<>();
        for (DynamicObject targetUserGroup : targetUserGroupList) {
            Long targetUserGroupId = targetUserGroup.getDynamicObject("fbasedataid").getLong("id");
            targetUserGroupIds.add(targetUserGroupId);
        }
        return targetUserGroupIds;
    }

    /**
     * Maps each comma-separated key of the multi-select date type field to its localized name and
     * joins them with ";". Unknown keys are skipped, and the order of the keys decides the order
     * of the names.
     */
    private String getDateTypeName() {
        IDataModel model = this.getModel();
        String dateTypeStr = (String) model.getValue("datetype");
        if (StringUtils.isEmpty(dateTypeStr)) {
            return "";
        }
        String[] dateTypeSplit = dateTypeStr.split(",");
        StringBuilder dateTypeNameStr = new StringBuilder();
        for (int i = 0; i < dateTypeSplit.length; i++) {
            switch (dateTypeSplit[i]) {
                case "workdate":
                    dateTypeNameStr.append(ResManager.loadKDString("\u5de5\u4f5c\u65e5","SscWorkCalendarMultiplexPlugin_2", "ssc-task-formplugin")).append(";");
                    break;
                case "restdate":
                    dateTypeNameStr.append(ResManager.loadKDString("\u4f11\u606f\u65e5","SscWorkCalendarMultiplexPlugin_3", "ssc-task-formplugin")).append(";");
                    break;
                case "halfworkdate":
                    dateTypeNameStr.append(ResManager.loadKDString("\u534a\u5de5\u4f5c\u65e5","SscWorkCalendarMultiplexPlugin_4", "ssc-task-formplugin")).append(";");
                default:
            }
        }
        // Strips the final ";" the loop leaves behind.
        return dateTypeNameStr.substring(0, dateTypeNameStr.length() - 1);
    }

    /**
     * Turns the date type keys into stored date type values for the source entry query.
     * "halfworkdate" expands to both the AM and PM values, so "workdate,halfworkdate" yields three
     * values.
     */
    private List<String> getDateTypeList() {
        IDataModel model = this.getModel();
        String dateTypeStr = (String) model.getValue("datetype");
        String[] dateTypeSplit = dateTypeStr.split(",");
        List<String> dateTypeList = new ArrayList<>();
        for (int i = 0; i < dateTypeSplit.length; i++) {
            switch (dateTypeSplit[i]) {
                case "workdate":
                    dateTypeList.add(SscDateType.WORKDATE.getValue());
                    break;
                case "restdate":
                    dateTypeList.add(SscDateType.RESTDATE.getValue());
                    break;
                case "halfworkdate":
                    dateTypeList.add(SscDateType.HALFWORKDATEAM.getValue());
                    dateTypeList.add(SscDateType.HALFWORKDATEPM.getValue());
                    break;
                default:
            }
        }
        return dateTypeList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Cancel does not close directly; closeView first checks whether the form differs from its
        // starting state.
        if ("btncancel".equals(c.getKey())) {
            closeView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_MULTIPLEX_CALLBACK.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                Date startDate = (Date) this.getModel().getValue("startdate");
                Date endDate = (Date) this.getModel().getValue("enddate");
                FormShowParameter parameter = this.getView().getFormShowParameter();
                String sscId = (String) parameter.getCustomParam("ssccenterid");
                DynamicObject sourceUserGroupDynObj = (DynamicObject) this.getModel().getValue(SOURCE_USER_GROUP);
                List<Long> targetUserGroupIds = getTargetUserGroupId();
                List<String> dateTypeList = getDateTypeList();
                // Finds calendar setting headers that hold center-level entries for this center
                // within the range; only these headers are loaded, extended and saved.
                QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(sscId));
                filters.and(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
                filters.and(new QFilter("dateentry.date", ">=", startDate));
                filters.and(new QFilter("dateentry.date", "<=", endDate));
                Set<Object> workCalendarIds = new HashSet<>(QueryServiceHelper.
                    queryPrimaryKeys("ssc_workcalendarsetting", new QFilter[]{filters}, null, -1));
                // With no such header there is nothing to attach copies to, so the dialog reports
                // success, asks the parent to refresh and closes without copying or publishing.
                if (CollectionUtils.isEmpty(workCalendarIds)) {
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
                        "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin"));
                    this.getView().getParentView().setReturnData("refreshData");
                    this.getView().close();
                    return;
                }
                DynamicObject[] workCalendars = BusinessDataServiceHelper.load(
                    workCalendarIds.toArray(), EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
                // The entry type is taken from the first loaded header and reused for deleting and
                // loading entries by id.
                DynamicObjectCollection dateentrys = workCalendars[0].getDynamicObjectCollection("dateentry");
                DynamicObjectType dateEntryType = dateentrys.getDynamicObjectType();
                // Selects the target groups' existing group-level entries in the range, regardless
                // of date type, so that the copies replace them instead of adding to them.
                QFilter filters1 = new QFilter("dateentry.ssc", "=", Long.parseLong(sscId));
                filters1.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
                filters1.and(new QFilter("dateentry.date", ">=", startDate));
                filters1.and(new QFilter("dateentry.date", "<=", endDate));
                filters1.and(new QFilter("dateentry.usergroup", "in", targetUserGroupIds));
                List<Long> dateentryids = QueryServiceHelper
                    .query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters1})
                    .stream().map(id -> id.getLong("dateentry.id")).collect(Collectors.toList());
                if (dateentryids.size() > 0) {
                    // The delete runs in its own call, before the source entries are loaded and
                    // before the headers are saved below.
                    DeleteServiceHelper.delete(dateEntryType, dateentryids.toArray());
                }
                // Selects the source group's group-level entries in the range whose date type is
                // one of the chosen values.
                QFilter filters2 = new QFilter("dateentry.ssc", "=", Long.parseLong(sscId));
                filters2.and(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
                filters2.and(new QFilter("dateentry.date", ">=", startDate));
                filters2.and(new QFilter("dateentry.date", "<=", endDate));
                filters2.and(new QFilter("dateentry.usergroup", "=", sourceUserGroupDynObj.getLong("id")));
                filters2.and(new QFilter("dateentry.datetype", "in", dateTypeList));
                List<Long> sourceDateEntryIds = QueryServiceHelper
                    .query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters2})
                    .stream().map(id -> id.getLong("dateentry.id")).collect(Collectors.toList());
                DynamicObject[] sourceDateEntrys = BusinessDataServiceHelper.load(sourceDateEntryIds.toArray(),
                    dateEntryType);
                // Built before any clones are added, so each header id maps only to the entry ids
                // it had when loaded; the loop uses this to put every copy under the header that
                // owns its source entry.
                Map<Long, List<Long>> workCalendarIdMap = buildWorkCalendarIdMap(workCalendars);
                Map<Long, DynamicObject> userGroupInfoMap = WorkCalendarServiceHelper.batchQueryUserGroupInfoByGroupId(targetUserGroupIds);
                // For every target group, every header and every source entry owned by that
                // header, a copy is added with its user group replaced. Two targets and three
                // matching source entries in one header add six rows to that header.
                for (Long userGroupId : targetUserGroupIds) {
                    for (DynamicObject workCalendar : workCalendars) {
                        DynamicObjectCollection sscDateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
                        List<Long> workCalendarDateEntryIds = workCalendarIdMap.get((Long) workCalendar.getPkValue());
                        for (DynamicObject sourceDateEntry : sourceDateEntrys) {
                            if (workCalendarDateEntryIds.contains(sourceDateEntry.get("id"))) {
                                // A new clone is made for each target, so no entry object is
                                // shared between rows.
                                CloneUtils cloneUtils = new CloneUtils(false, true);
                                DynamicObject targetDateEntry = (DynamicObject) cloneUtils.clone(sourceDateEntry);
                                DynamicObject userGroupInfo = userGroupInfoMap.get(userGroupId);
                                targetDateEntry.set("usergroup", userGroupInfo);
                                sscDateEntrys.add(targetDateEntry);
                            }
                        }
                    }
                }
                // All loaded headers are saved in one call, carrying the added copies.
                SaveServiceHelper.save(workCalendars);
                IFormView parentView = this.getView().getParentView();
                parentView.showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "SscWorkCalendarBasePlugin_6",
                    "ssc-task-formplugin"));
                parentView.setReturnData("refreshData");
                // Sends the parent's pending notification and return data to the client before
                // this dialog closes.
                this.getView().sendFormAction(parentView);
                this.getView().close();
                // Messages are published after the save and the close, one per target group,
                // carrying the center id, the group id as text, the group's user ids, the range
                // and the "usergroup" marker.
                MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
                try {
                    for (Long userGorupId : targetUserGroupIds) {
                        pub.publish(new WorkCalendarTaskMessage(sscId, userGorupId + "", SscWorkCalendarLoadService.getUserIdList(userGorupId + ""), startDate, endDate, "usergroup"));
                    }
                } catch (Exception e) {
                    // Any publishing failure is rethrown as a system KDException; the finally
                    // block still closes the publisher.
                    throw new KDException(BosErrorCode.systemError, new Object[]{e});
                } finally {
                    pub.close();
                }
            }
        } else if (CONTINUE_CLOSE_CALLBACK.equals(event.getCallBackId())) {
            // Yes discards the edits and closes; No leaves the dialog open as it is.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getView().close();
            }
        }
    }

    /**
     * Maps each header primary key to the ids of its current date entries; the initial capacity of
     * 16 only presizes the HashMap.
     */
    private static Map<Long, List<Long>> buildWorkCalendarIdMap(DynamicObject[] workCalendars) {
        Map<Long, List<Long>> workCalendarIdMap = new HashMap<>(16);
        for (DynamicObject workCalendar : workCalendars) {
            DynamicObjectCollection sscDateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
            List<Long> workCalendarDateEntryIds = sscDateEntrys.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
            Long workCalendarId = (Long) workCalendar.getPkValue();
            workCalendarIdMap.put(workCalendarId, workCalendarDateEntryIds);
        }
        return workCalendarIdMap;
    }

    /**
     * Asks before closing only when valueChange reports edits, otherwise closes at once.
     */
    public void closeView() {
        if (valueChange()) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONTINUE_CLOSE_CALLBACK, this);
            this.getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002",
                    "SscWorkCalendarUserSettingPlugin_13", "ssc-task-formplugin"), MessageBoxOptions.YesNo,
                confirmCallBack);
        } else {
            this.getView().close();
        }
    }

    /**
     * Returns true at the first sign of an edit: any target selected, date type names differing
     * from the default text, or either date filled. Only with both dates empty does it compare the
     * source group's string form against the value cached in afterCreateNewData.
     */
    private boolean valueChange() {
        String targetUserGroupName = getTargetUserGroupName();
        if (StringUtils.isNotEmpty(targetUserGroupName)) {
            return Boolean.TRUE;
        }
        String dateTypeName = getDateTypeName();
        if (!StringUtils.equals(dateTypeName, getDefaultDateType())) {
            return Boolean.TRUE;
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (startDate == null && endDate == null) {
            String sourceUserGroupCache = this.getPageCache().get(SOURCE_USER_GROUP) + "";
            String sourceUserGroupNew = this.getModel().getValue(SOURCE_USER_GROUP) + "";
            if (!StringUtils.equals(sourceUserGroupNew, sourceUserGroupCache)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Compared verbatim with getDateTypeName's output, so this resource text has to match that
     * method's joined names in the same order and with the same separator.
     */
    private String getDefaultDateType() {
        return ResManager.loadKDString("\u5de5\u4f5c\u65e5;\u534a\u5de5\u4f5c\u65e5;\u4f11\u606f\u65e5","SscWorkCalendarMultiplexPlugin_5", "ssc-task-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers share beforeF7Select, which tells them apart by property name.
        BasedataEdit targetUserGroup = getView().getControl("targetusergroup");
        BasedataEdit sourceUserGroup = getView().getControl( "sourceusergroup");
        targetUserGroup.addBeforeF7SelectListener(this);
        sourceUserGroup.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Both lists are limited to groups whose createorg is this center; the target list
        // excludes the current source and the source list excludes the chosen targets, so one
        // group cannot be both.
        String name = evt.getProperty().getName();
        if (StringUtils.equals("targetusergroup", name)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String sscId = (String) parameter.getCustomParam("ssccenterid");
            DynamicObject sourceUserGroupDyn = (DynamicObject)this.getModel().getValue(SOURCE_USER_GROUP);
            QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
            if (sourceUserGroupDyn != null){
                qFilter.and(new QFilter("id", "!=", sourceUserGroupDyn.getPkValue()));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(SOURCE_USER_GROUP, name)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String sscId = (String) parameter.getCustomParam("ssccenterid");
            List<Long> targetUserGroupId = getTargetUserGroupId();
            QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
            if (CollectionUtils.isNotEmpty(targetUserGroupId)){
                qFilter.and(new QFilter("id", "not in", targetUserGroupId));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            // Date edits are checked right away so the tip appears while typing; the boolean
            // result is ignored here.
            case "startdate":
            case "enddate":
                dateIsValid();
                break;
            case SOURCE_USER_GROUP:
                // Changing the source clears the targets, so targets picked under the old source's
                // exclusion filter are dropped.
                this.getModel().setValue("targetusergroup", null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns FALSE without a tip while either date is missing, so a half-filled range passes
     * silently.
     */
    private Boolean dateIsValid() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (startDate == null || endDate == null) {
            return Boolean.FALSE;
        } else {
            try {
                // Formatting and parsing today with yyyy-MM-dd drops the time of day, so a start
                // date of today passes and only earlier days fail; a parse failure returns FALSE
                // without a tip.
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                if (startDate.getTime() < now.getTime()) {
                    getView().showTipNotification(ResManager.loadKDString("\u5f00\u59cb\u65e5\u671f\u8981\u5927\u4e8e\u7b49\u4e8e\u5f53\u524d\u65e5\u671f\u3002","SscWorkCalendarGroupSettingPlugin_5", "ssc-task-formplugin"));
                    return Boolean.FALSE;
                }
            } catch (ParseException e) {
                return Boolean.FALSE;
            }
        }
        // Whole days come from integer division by one day in milliseconds: start today and end
        // 364 days later gives 364 and passes, while 365 days later fails.
        long diffMillis = endDate.getTime() - startDate.getTime();
        long diffDays = diffMillis / (24 * 60 * 60 * 1000);
        // A negative difference is tested before the length limit, so an end date earlier than the
        // start date gets its own tip.
        if (diffMillis < 0) {
            getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u8981\u5927\u4e8e\u7b49\u4e8e\u5f00\u59cb\u65e5\u671f\u3002","SscWorkCalendarMultiplexPlugin_8", "ssc-task-formplugin"));
            return Boolean.FALSE;
        } else if (diffDays > 364) {
            getView().showTipNotification(ResManager.loadKDString("\u65f6\u95f4\u8303\u56f4\u4e0d\u80fd\u8d85\u8fc71\u5e74\u3002","SscWorkCalendarMultiplexPlugin_1", "ssc-task-formplugin"));
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }
}
