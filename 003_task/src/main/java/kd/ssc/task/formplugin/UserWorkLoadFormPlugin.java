/*
 * Lets a user pick one worker from a grid of candidates and assigns the tasks passed in by the
 * parent form to that worker and work group. Candidates come from the work groups whose
 * distribution rules match the single task, from every enabled group of the shared-service center,
 * or from the groups the current user leads. Each candidate gets a count of its tasks in the
 * processing pool, and the list is sorted by group and then by that count. On confirmation,
 * quality pages get the chosen user back directly; fewer than BATCH_COUNT tasks are assigned here,
 * and larger sets go to a modal progress form whose result is passed on to the parent. Several
 * public setters let the rule-matching and least-load lookups run on lists supplied by a caller
 * instead of the form's custom parameters.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.WorkLoad;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.MessageHelper;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.util.ObjectCloneUtil;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskDisUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * Also listens for grid row double-clicks, which assign to the clicked worker through the same
 * path as the btok button.
 */
public class UserWorkLoadFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(UserWorkLoadFormPlugin.class);

    /**
     * Key of the switch that widens the candidate list to every enabled member of the center's
     * work groups, instead of only the groups matched by rules; it is also registered as an item
     * key.
     */
    private static final String INCLUDENOPERM = "includenoperm";

    private static final String DISRULEMETA = "task_disrule";

    /**
     * Task count at which assignment moves to the progress form; it is also passed to that form as
     * its batch size, so 19 tasks are assigned here and 20 go there.
     */
    private static final int BATCH_COUNT = 20;

    /**
     * Shared-service center ids set by a caller; when null, the sscs custom parameter of the view
     * is read instead, and only the first entry is used.
     */
    private List<String> taskSscGlList;

    /**
     * Comma-joined task type and bill type id pairs set by a caller; when null, the
     * taskdisParameters custom parameter is read instead.
     */
    private List<String> tIDTTypeBTypeGlList;

    /**
     * Task organization ids set by a caller; when null, the orgIDList custom parameter is read
     * instead.
     */
    private List<String> taskOrgGLList;

    /**
     * Whether the group numbered robots is left out of candidate lists; addUserGoupMembers
     * overwrites it from the isexceptrebots custom parameter whenever a view is present.
     */
    private boolean isExceptRebots = false;


    /**
     * Parent forms that only need the picked worker back; for them no task is assigned in this
     * form.
     */
    private Set<String> qualityPages = new HashSet<>(Arrays.asList("task_doqualitymanagement", "task_quality_docheck"));

    /**
     * 重分配或手动分配时的任务ids
     */
    private List<Long> taskIds;
    /**
     * 当前用户，用于填充分配人员的信息
     */
    private Long curUserId = 0L;

    /**
     * 当前待分配任务的申请人
     */
    private Long applierOfCurTask = 0L;

    /**
     * 是否是业务整改重分配
     */
    private boolean isRectification = false;

    private static final Log logger = LogFactory.getLog(UserWorkLoadFormPlugin.class);

    /**
     * Key of the switch that limits candidates to members of groups the current user leads; it and
     * INCLUDENOPERM are kept mutually exclusive.
     */
    private static final String MINE_GROUP_LEADER = "minegroupleader";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{INCLUDENOPERM, "btok"});
        this.addItemClickListeners(new String[]{INCLUDENOPERM});
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
        curUserId = RequestContext.get().getCurrUserId();
    }

    /**
     * Only the two visibility switches are handled. Turning either one on first turns the other
     * off, so at most one of them is on at a time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String entryfieldchange = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        Object newValue = data[0].getNewValue();

        if (entryfieldchange.equals(INCLUDENOPERM)) {
            Boolean isOpen = (Boolean) newValue;
            if (isOpen) {
                //只能开启一个工作量可见开关
                this.getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);
            }
            // Reloads with the switch's current value. isFromButton is false here, so no leader
            // filtering is applied, whether the switch went on or off.
            this.queryData(Boolean.parseBoolean(this.getView().getModel().getValue(INCLUDENOPERM).toString()), Boolean.FALSE, Boolean.TRUE);
        } else if (entryfieldchange.equals(MINE_GROUP_LEADER)) {
            Boolean isOpen = (Boolean) newValue;
            if (isOpen) {
                //只能开启一个工作量可见开关
                this.getModel().setValue(INCLUDENOPERM, Boolean.FALSE);
                queryMineGroupLeaderData(isOpen);
            } else {
                // Turning the leader switch off goes back to the default list; for non-sysadmins,
                // queryData then cuts that list to the groups they manage.
                boolean isSysAdmin = true;
                String identity = (String) this.getView().getFormShowParameter().getCustomParam("identity");
                if (!"sysadmin".equals(identity)) {
                    isSysAdmin = false;
                }
                this.queryData(Boolean.FALSE, Boolean.TRUE, isSysAdmin);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Exactly one worker row must be selected; zero or several selected rows stop here with a
        // message.
        if (StringUtils.equals(source.getKey(), "btok")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                //请选择任务分配人员。
                this.getView().showMessage(
                        ResManager.loadKDString("请选择任务分配人员。",
                                "UserWorkLoadFormPlugin_12", "ssc-task-formplugin",
                        new Object[0]));
                return;
            }

            disToUser(selectRows);
        }
    }

    /**
     * Reads the worker and group from the first selected row, and both ids must be positive.
     * Quality pages get the choice back and the view closes. Otherwise the taskdis ids are
     * assigned, in this form when there are fewer than BATCH_COUNT of them and through the
     * progress form otherwise.
     */
    private void disToUser(int[] selectRows) {
        Long userID = ((DynamicObject) this.getModel().getValue("usernum", selectRows[0])).getLong("id");
        Long userGroup = ((DynamicObject) this.getModel().getValue("usergroup", selectRows[0])).getLong("id");

        if (userID > 0 && userGroup > 0) {
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // For task_quality_docheck only the user id is returned. For the other quality page,
            // user and group are joined by an underscore, e.g. user 1001 in group 22 gives
            // 1001_22.
            if (qualityPages.contains(parentFormId)) {
                if("task_quality_docheck".equals(parentFormId)) {
                    this.getView().returnDataToParent(userID);
                } else {
                    this.getView().returnDataToParent(userID + "_" + userGroup);
                }
                this.getView().close();
                return;
            }
            List<Long> taskIDs = (List) this.getView().getFormShowParameter().getCustomParam("taskdis");
            if (taskIDs.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("没有传递任务。",
                        "UserWorkLoadFormPlugin_1", "ssc-task-formplugin",
                        new Object[0]));
                return;
            }

            int taskSize = taskIDs.size();
            Boolean includeNoPermOpen = (Boolean) this.getModel().getValue(INCLUDENOPERM);
            Boolean mineGroupLeaderOpen = (Boolean)this.getModel().getValue(MINE_GROUP_LEADER);
            // The self-approval check runs only for a single task and only when neither switch is
            // on; with several tasks, or with a widened or leader list, the creator is not
            // compared.
            if (taskSize == 1 && !includeNoPermOpen && !mineGroupLeaderOpen) {
                boolean success = checkApplier(taskIDs.get(0), userID);
                if (!success) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不允许自提自审。",
                                    "UserWorkLoadFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            if (taskSize < BATCH_COUNT) {
                // 任务数小于 20
                this.disTaskWithUserId(userID, taskIDs, this.getView(), false, userGroup);
            } else {
                // 任务数大于等于 20
                batchProcessing(userID, taskIDs, userGroup);
            }
        } else {
            //UserWorkLoadFormPlugin_0 用户ID不合法。
            this.getView().showMessage(
                    ResManager.
                            loadKDString("用户ID不合法。",
                                    "UserWorkLoadFormPlugin_0", "ssc-task-formplugin",
                    new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The taskdis toolbar item reloads the default list without leader filtering, since
        // isSysAdmin is passed as true.
        if (itemKey.equals("taskdis")) {
            this.queryData(Boolean.FALSE, Boolean.FALSE,true);
        }
    }

    /**
     * Runs when the form opens. Non-sysadmins lose the INCLUDENOPERM switch, a true
     * isRectification parameter is stored for rule matching, and the leader switch is set up. The
     * first list is then loaded, with leader filtering for non-sysadmins.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        boolean isSysAdmin = true;
        String identity = (String) this.getView().getFormShowParameter().getCustomParam("identity");
        if (!"sysadmin".equals(identity)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{INCLUDENOPERM});
            isSysAdmin = false;
        }

        Boolean isRectification =
                (Boolean) this.getView().getFormShowParameter().getCustomParam("isRectification");
        if (Boolean.TRUE.equals(isRectification)) {
            setRectification(true);
        }

        showMineGroupLeader();

        this.queryData(Boolean.FALSE, Boolean.TRUE, isSysAdmin);
    }

    /**
     * 设置是否开启组长可见控件
     */
    private void showMineGroupLeader(){
        // 当前操作员所在共享中心ID
        List<String> taskSscList = (List)this.getView().getFormShowParameter().getCustomParam("sscs");
        // Only the first center in sscs is consulted.
        String sscId = taskSscList.get(0);
        Long currUserId = RequestContext.get().getCurrUserId();

        // The leader switch starts off. It is shown only when team-leader mode is on for the
        // center and the user manages at least one group there.
        this.getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);
        // 是否为组长
        if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));
            if (CollectionUtils.isNotEmpty(manageGroupSet)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{MINE_GROUP_LEADER});
                return;
            }
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{MINE_GROUP_LEADER});
    }

    /**
     * Rebuilds the grid from scratch. Rule matching may add failed rule ids to errRuleDyns, and
     * the list is optionally cut to managed groups. The old rows are then deleted and the new ones
     * written in one batch between beginInit and endInit, before the grid is refreshed.
     */
    private void queryData(boolean includenoperm, boolean isFromButton, boolean isSysAdmin) {

        IDataModel dataModel = this.getModel();
        /**
         * 每次查询都初始化数据
         */
        List<Long> errRuleDyns = new ArrayList<>(4);
        List<WorkerStatusPojo> gridList = this.queryGridDataByAssign(includenoperm, errRuleDyns);
        // Applies only to non-sysadmins on the default list: rows whose group the current user
        // does not manage are removed, e.g. a user managing groups 3 and 4 keeps no row of group
        // 5.
        if(isFromButton && !isSysAdmin) {
            List<String> taskSscList = (List)this.getView().getFormShowParameter().getCustomParam("sscs");
            if (taskSscList != null && taskSscList.size() > 0 &&  gridList != null && gridList.size() > 0) {
                HashSet<Long> manageGroup = UserGroupUtil.getManageGroup(taskSscList.get(0), RequestContext.get().getUserId());
                Iterator<WorkerStatusPojo> iterator = gridList.iterator();
                while (iterator.hasNext()){
                    if (!manageGroup.contains(iterator.next().getUserGroupId())) {
                        iterator.remove();
                    }
                }
            }
        }

        dataModel.deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);

        vs.addField("usernum", new Object[0]);
        vs.addField("workload", new Object[0]);
        vs.addField("usergroup", new Object[0]);
        vs.addField("workstatus", new Object[0]);
        vs.addField("ability", new Object[0]);

        // A null list, returned when several tasks are passed without INCLUDENOPERM, leaves the
        // grid empty after the old rows are deleted.
        if (gridList != null) {
            // Rows are written from the end of the sorted list backwards. A list sorted as group 1
            // with 2 tasks, group 1 with 5, group 2 with 0 is written as group 2, then group 1
            // with 5, then group 1 with 2.
            for (int i = gridList.size()-1; i >= 0; i--) {
                WorkerStatusPojo girdData = gridList.get(i);
                vs.addRow(new Object[]{girdData.getUserId(), girdData.getTaskTotal(),
                        girdData.getUserGroupId(), girdData.isPresent(),girdData.getAbilityValue()});
            }


        }
        model.batchCreateNewEntryRow("entryentity", vs);

        model.endInit();
        this.getView().updateView("entryentity");
        // Failed rules are reported only after the grid is filled, so one broken rule does not
        // block assignment to groups matched by the other rules.
        if (!errRuleDyns.isEmpty()) {
            showWarningMsg(errRuleDyns);
        }
    }

    /**
     * Looks up the numbers of the failed rules and lists each one, followed by a full-width comma,
     * between the two localized sentences.
     */
    private void showWarningMsg(List<Long> errRuleDyns) {
        QFilter qFilter = new QFilter("id", "in", errRuleDyns);
        String selectFields = "number";
        DynamicObjectCollection dyns = QueryServiceHelper.query(DISRULEMETA, selectFields, new QFilter[] {qFilter});
        StringBuilder warningMsg = new StringBuilder();
        warningMsg.append(ResManager.loadKDString(
                "获取可分配人员时，部分任务分配规则执行出错，规则编码为：",
                "UserWorkLoadFormPlugin_16", "ssc-task-formplugin",
                new Object[0]));
        for (DynamicObject dyo : dyns) {
            warningMsg.append(dyo.get("number"));
            warningMsg.append("，");
        }
        warningMsg.append(ResManager.loadKDString(
                "请联系管理员处理。",
                "UserWorkLoadFormPlugin_17", "ssc-task-formplugin",
                new Object[0]));

        this.getView().showTipNotification(warningMsg.toString());
    }

    /**
     * 按分配规则匹配的工作组查询可分配人员及其工作量
     *
     * @param includenoperm ，是否包含非共享中心任务人员
     * @return 分配人员名单的list.分配人员，工作量.
     */
    private List<WorkerStatusPojo> queryGridData(boolean includenoperm) {
        List<WorkerStatusPojo> userIDList = new ArrayList<>();
        // Without INCLUDENOPERM, the groups come from buildHandleGroupMap, which reads the taskIds
        // field instead of the page cache. This is the path used by queryReformerMinWorkload.
        if (!includenoperm) {
            userIDList = getDisUserAndUserGroupIDS();
        } else {
            userIDList = getAllUserInGroup();
        }
        this.addUserWorklingJobLoad(userIDList);
        return userIDList;
    }

    /**
     * 按照 规则配置字符串-分配规则配置的工作组  方式配置的默认规则方法。
     *
     * @param includenoperm ，是否包含非共享中心任务人员
     * @return 分配人员名单的list.分配人员，工作量.
     */
    private List<WorkerStatusPojo> queryGridDataByAssign(boolean includenoperm, List<Long> errRuleDyns) {
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);

        List<Long> taskidList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("taskdis");

        // Rule matching needs exactly one task. Its id is cached under singleTask because
        // buildHandleGroupMapByAssignNew reads it from there, so the put must come before the
        // lookup.
        if (!includenoperm && taskidList.size() == 1) {
            //名单的List
            this.getPageCache().put("singleTask", taskidList.get(0) + "");
            userIDList = getDisUserAndUserGroupIDSByAssign(errRuleDyns);
        } else if (includenoperm) {
            userIDList = getAllUserInGroup();
        } else {
            // Several tasks, or none, without INCLUDENOPERM yield null instead of an empty list,
            // and no workload is counted.
            return null;
        }
        this.addUserWorklingJobLoad(userIDList);

        return userIDList;
    }

    /**
     * 默认只取启用的人员与人员组绑定
     */
    private List<WorkerStatusPojo> getAllUserInGroup() {
        // Loads the enabled work groups of the first center, filtered on orgfield, with member
        // rows restricted to enabled users; the per-member usestatus is checked later in
        // initEnableAndWorkUserList.
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);
        QFilter sscQFilter = this.buildSscQfilterBySscidList("orgfield");
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");

        DynamicObject[] userGroups = BusinessDataServiceHelper.load(
                "task_usergroup", "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus",
                new QFilter[] {sscQFilter, enableUserQF, enableUserGroupQF });


        initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

    /**
     * 统计人员在各工作组处理中任务池的任务数，并按工作组、工作量排序
     *
     * @param workerStatusPojos
     */
    private void addUserWorklingJobLoad(List<WorkerStatusPojo> workerStatusPojos) {
        // A null or empty list is left untouched.
        if (CollectionUtils.isEmpty(workerStatusPojos)) {
            return;
        }
        ORM orm = ORM.create();

        // Counts processing-pool tasks per person and group, narrowed by the workload state filter
        // when one exists. Counts are keyed as group_person, e.g. person 42 with 3 tasks in group
        // 7 gives key 7_42 with count 3.
        Set<Long> userIDList = new HashSet<>(16);
        HashMap<String, Integer> taskTotalMap = new HashMap<>(16);
        for (WorkerStatusPojo workerStatusPojo : workerStatusPojos) {
            userIDList.add(workerStatusPojo.getUserId());
        }
        QFilter PersonIDS = new QFilter("personid", "in", userIDList);

        QFilter disedTKFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();

        if (stateExFilter != null)
            disedTKFilter.and(stateExFilter);
        try (DataSet taskDS = orm.queryDataSet(this.getClass().getName() + ".query task"
                ,"task_task" ,
                "personid,usergroup"
                ,new QFilter[] {PersonIDS  ,disedTKFilter});) {

            // The ordering by workload is not relied upon, since every count is put into a map.
            try (DataSet taskAfterGroupDS = taskDS.groupBy(new String[] {"personid","usergroup"}).count("workload")
                    .finish()
                    .orderBy(new String[] {"workload desc"});) {
                for (Row taskAfterOrderRow : taskAfterGroupDS) {
                    Long persionID = taskAfterOrderRow.getLong("personid");
                    Long usergroup= taskAfterOrderRow.getLong("usergroup");
                    Integer workload = taskAfterOrderRow.getInteger("workload");
                    taskTotalMap.put(usergroup+"_"+persionID, workload);
                }
            }

        }

        // When no candidate has any processing task, the list is returned unsorted in load order,
        // and each pojo keeps the total it was created with.
        if (taskTotalMap.size() == 0) {
            return;
        }
        // A member of several groups gets a separate count per group, because the key includes the
        // group id.
        for (WorkerStatusPojo workerStatusPojo : workerStatusPojos) {
            Integer integer = taskTotalMap.get(workerStatusPojo.getUserGroupId()+"_"+workerStatusPojo.getUserId());
            if (integer != null) {
                workerStatusPojo.setTaskTotal(integer);
            }
        }
        if (workerStatusPojos.size() > 0) {
            Collections.sort(workerStatusPojos, new UserWorkLoadCompare());
        }
    }


    /**
     * Sorts by ascending group id and, inside a group, by ascending task total, so the
     * least-loaded member of the lowest group id comes first.
     */
    private static class UserWorkLoadCompare implements Comparator<WorkerStatusPojo> {
        @Override
        public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
            if (Long.compare(o1.getUserGroupId(), o2.getUserGroupId()) == 0) {
                return Integer.compare(o1.getTaskTotal(), o2.getTaskTotal());
            }
            return Long.compare(o1.getUserGroupId(), o2.getUserGroupId());
        }
    }

    /**
     * Returns the members of the groups found by buildHandleGroupMap, which depends on taskIds
     * having been set; with no task ids, the group id filter passed on is empty.
     */
    public List<WorkerStatusPojo> getDisUserAndUserGroupIDS() {
        // 这些包含的 usergroup。
        List<Long> userGroupIDList = getMatchedUserGroup();
        // 这些包含的人。
        List<WorkerStatusPojo> userIDList = addUserGoupMembers(userGroupIDList);

        return userIDList;
    }

    /**
     * 根据页面缓存中的单个任务匹配分配规则，返回匹配工作组中的人员
     *
     * @return
     */
    public List<WorkerStatusPojo> getDisUserAndUserGroupIDSByAssign(List<Long> errRuleDyns) {
        // 这些包含的 usergroup。
        Map<Long, Integer> groupId2Priority = new HashMap<>();
        // The enableDisRebuild task parameter selects the distribution engine, and only the exact
        // string true picks the new one. The priority values are dropped here; only the group ids
        // are used.
        if ("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
            groupId2Priority = this.buildHandleGroupMapByAssignNew(errRuleDyns);
        } else {
            groupId2Priority = this.buildHandleGroupMapByAssign(errRuleDyns);
        }
        // 这些包含的人。
        return addUserGoupMembers(new ArrayList<Long>(groupId2Priority.keySet()));

    }

    /**
     * Reads the task id that queryGridDataByAssign cached and lets the new engine map each
     * matching rule to its groups. Each group then gets the priority of its best rule.
     */
    private Map<Long, Integer> buildHandleGroupMapByAssignNew(List<Long> errRuleDyns) {
        long taskId = Long.parseLong((String) this.getPageCache().get("singleTask"));
        DynamicObject[] rules = buildLongNumGatherRuleMap();
        boolean isRectification = this.isRectification();
        Map<Long, Set<Long>> matchRuleAndGroups = Distribution.manualDistribution(taskId, rules, isRectification, errRuleDyns);
        if (matchRuleAndGroups.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> rulePriorities = buildRulePriorities(matchRuleAndGroups.keySet());
        return buildGroupMap(matchRuleAndGroups, rulePriorities);
    }

    /**
     * computeIfAbsent returns the stored value, so a group keeps the smallest priority number
     * among its rules. For example, group 5 under rules with priorities 3 and 1 ends with 1,
     * whichever rule comes first.
     */
    private Map<Long, Integer> buildGroupMap(Map<Long, Set<Long>> matchRuleAndGroups, Map<Long, Integer> rulePriorities) {
        Map<Long, Integer> groupMap = new HashMap<>();
        for(Map.Entry<Long, Set<Long>> entry : matchRuleAndGroups.entrySet()) {
           Long rule = entry.getKey();
           Set<Long> groups = entry.getValue();
           Integer priority =  rulePriorities.get(rule);
           for (Long groupId : groups) {
               Integer oldValue = groupMap.computeIfAbsent(groupId, g -> priority);
               if (oldValue > priority) {
                   groupMap.put(groupId, priority);
               }
           }
        }
        return groupMap;
    }

    /**
     * Fetches the priority of each matched rule by id; rules that are not found are absent from
     * the returned map.
     */
    private Map<Long, Integer> buildRulePriorities(Set<Long> rules) {
        QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", rules)};
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_disrule", "id,priority", qFilters);
        Map<Long, Integer> rtnMap = new HashMap<>(rules.size());
        for (DynamicObject dyn : dyns) {
            rtnMap.put(dyn.getLong("id"), dyn.getInt("priority"));
        }
        return rtnMap;
    }

    /**
     * Works without the grid. Rule matching runs the legacy way with a discarded error list, and
     * WorkLoad then picks a worker among enabled groups other than robots, given the group
     * priorities and the current task's applier. The setters and prepareData must run before
     * getMatchAndLeastPerson. Returns null when no group matched.
     */
    public WorkerStatusPojo getMatchAndLeastPerson() {

        WorkLoad workLoad = new WorkLoad();

        HashMap<Long, Integer> groupId2Priority = this.buildHandleGroupMapByAssign(new ArrayList<>(4));
        if (groupId2Priority.isEmpty()) {
            return null;
        }
        // 这些包含的 usergroup。
        QFilter filter = new QFilter("id", "in", groupId2Priority.keySet());
        QFilter userGroupEnable = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        QFilter exceptRebotsFilter = new QFilter("number", "!=", "robots");
        List<QFilter> usergroupFilterList = new ArrayList<>(3);
        usergroupFilterList.add(filter);
        usergroupFilterList.add(userGroupEnable);
        usergroupFilterList.add(exceptRebotsFilter);

        workLoad.setUsergroupFilterList(usergroupFilterList);
        workLoad.setGroupId2Priority(groupId2Priority);
        workLoad.setApplierOfCurTask(applierOfCurTask);
        workLoad.prepareData();

        return workLoad.getMatchAndLeastPerson();
    }

    /**
     * Copies the matched group set into a list; the order follows the HashSet's iteration.
     */
    public List<Long> getMatchedUserGroup() {
        List<Long> userGroupIDList = new ArrayList<>();
        HashSet<Long> groupHandlerHashSet = buildHandleGroupMap();
        // HashSet 添加到 ArrayList 中。
        userGroupIDList.addAll(groupHandlerHashSet);
        return userGroupIDList;
    }

    /**
     * Matches only the first of taskIds. With the new engine, reduce merges the group sets of all
     * matched rules into the first set, which is changed in place. Without it, the legacy
     * organization check runs.
     */
    private HashSet<Long> buildHandleGroupMap() {
        List<Long> taskIds = this.getTaskIds();
        if (taskIds == null || taskIds.isEmpty()) {
            return new HashSet<>();
        }
        Long taskId = taskIds.get(0);
        DynamicObject[] disrules = buildLongNumGatherRuleMap();
        if ("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
            List<Long> errRuleDyns = new ArrayList<>(4);
            Map<Long, Set<Long>> matchRuleAndGroups = Distribution.manualDistribution(taskId, disrules, isRectification, errRuleDyns);
            if (matchRuleAndGroups.isEmpty()) {
                return new HashSet<>();
            }
            return (HashSet<Long>) matchRuleAndGroups.values()
                    .stream()
                    .reduce((v1,v2)->{
                        v1.addAll(v2);
                        return  v1;
                    }).get();
        }
        return getMatchGroupOld(disrules);
    }

    /**
     * Collects the group of every rule row whose org range matches any task org according to
     * TaskDisUtil.orgMatch; unlike ruleMatching, it checks no bill filter, credit or priority.
     */
    private HashSet<Long> getMatchGroupOld(DynamicObject[] disrules) {
        HashSet<Long> groupHandlerHsSet = new HashSet<>();
        List<String> taskOrgList = null;
        if (taskOrgGLList != null) {
            taskOrgList = taskOrgGLList;
        } else {
            taskOrgList = (List<String>) this.getView().getFormShowParameter().getCustomParam("orgIDList");
        }

        for (String taskOrgIdStr : taskOrgList) {

            for (DynamicObject rule : disrules) {

                DynamicObjectCollection entryCols = rule.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entryObj : entryCols) {
                    // 命中此规则，收集此规则下的名单。
                    DynamicObjectCollection ruleOrgCols = entryObj.getDynamicObjectCollection("orgrange");
                    for (DynamicObject ruleOrg : ruleOrgCols) {
                        if (TaskDisUtil.orgMatch(ruleOrg.getLong("FBasedataId_id"), Long.valueOf(taskOrgIdStr))) {
                            groupHandlerHsSet.add(entryObj.getDynamicObject("usergroup").getLong("id"));
                        }
                    }
                }
            }
        }
        return groupHandlerHsSet;
    }

    /**
     * Tries every rule against every task org. An exception inside one rule only logs the error
     * and records that rule's id, so the remaining rules still contribute groups; the same rule
     * can be recorded once per org.
     */
    private HashMap<Long, Integer> buildHandleGroupMapByAssign(List<Long> errDyns) {
        HashMap<Long, Integer> groupId2Priority = new HashMap<>();

        DynamicObject[] disrules = buildLongNumGatherRuleMap();
        List<String> taskOrgList = taskOrgGLList != null ? taskOrgGLList : (List<String>) this.getView().getFormShowParameter()
                        .getCustomParam("orgIDList");
        Map<Long, String> billTypeMap = buildTypeMap();

        for (String taskOrgIdStr : taskOrgList) {
            for (DynamicObject rule : disrules) {
                try {
                    ruleMatching(groupId2Priority, billTypeMap, taskOrgIdStr, rule);
                } catch (Exception e) {
                    Long id = rule.getLong("id");
                    errDyns.add(id);
                    log.error("任务分配条件匹配异常，异常分配规则id：" + id, e);
                }
            }
        }
        return groupId2Priority;
    }

    private void ruleMatching(HashMap<Long, Integer> groupId2Priority, Map<Long, String> billTypeMap,
                              String taskOrgIdStr, DynamicObject rule) {
        // A rule applies when one of its entryentity rows has the task's bill type and passes both
        // the custom bill filter and the applicant credit filter; the first such row is enough.
        DynamicObjectCollection entryCols = rule.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection entryRules = rule.getDynamicObjectCollection("entryentity");
        // 命中此规则，收集此规则下的名单。
        List<Long> taskIdList = taskIds != null ? taskIds : (List<Long>)
                this.getView().getFormShowParameter().getCustomParam("taskdis");
        // The task is taken from the taskIds field when set, otherwise from taskdis, and it is
        // loaded again for every rule and org combination.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(
                "task_task", "id,tasktypeid,billtype,state,orgid,sscid,billid,creator",// 避免扫全表
                new QFilter[] { new QFilter("id", "in", taskIdList) });

        String billId = task.getString("billid");
        Long creator = task.getLong("creator.id");
        Long billTypeId = task.getLong("billtype.id");
        String ssc = task.getString("sscid.id");

        boolean isMatched = false;
        for (DynamicObject entryRule : entryRules) {
            Long billType = entryRule.getLong("billtype.id");
            if (billTypeId.compareTo(billType) != 0) {
                continue;
            }
            String filterRuleJson = entryRule.getString("filterrulejson_tag");
            //申请人信用
            String applyCreditLevelJson = entryRule.getString("applycreditleveljoson_tag");

            String metaNum = billTypeMap.get(billType);
            if (billCusFilterMatch(metaNum, billId, filterRuleJson)) {
                //信用规则判定
                if(creditMatch(applyCreditLevelJson,creator,ssc)) {
                    isMatched = true;
                    break;
                }
            }
        }
        if (!isMatched) {
            return;
        }
        // Each entryentity1 row whose org range contains exactly the task org then offers its
        // group. The group is stored with the rule's priority when it has none yet or has a larger
        // number; e.g. a group held at 2 drops to 1 under a priority-1 rule but stays at 2 under a
        // priority-5 rule.
        Long targetOrgId = Long.valueOf(taskOrgIdStr);
        for (DynamicObject entryObj : entryCols) {
            // 命中此规则，收集此规则下的名单。
            DynamicObjectCollection ruleOrgCols = entryObj.getDynamicObjectCollection("orgrange");
            for (DynamicObject ruleOrg : ruleOrgCols) {
                // 单据的组织与规则的组织相同才算匹配，不考虑下级组织
                if (targetOrgId.compareTo(Long.valueOf(ruleOrg.getLong("FBasedataId_id"))) == 0) {
                    Long groupId = entryObj.getDynamicObject("usergroup").getLong("id");
                    Integer priority = groupId2Priority.get(groupId);
                    if (priority == null || priority > rule.getInt("priority")) {
                        groupId2Priority.put(groupId, rule.getInt("priority"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 判断申请人的信用等级是否满足规则中的信用等级过滤条件
     * @return
     */
    private boolean creditMatch(String applyCreditFilter, Long userId, String sscid) {

        // An empty rule, or one without filterRow entries, passes. Otherwise the user's credit
        // file with a status other than D is loaded, and its level name is fed to the rule's
        // formula as applycreditlevel.name. A missing file, an empty name, a formula error or any
        // result other than true fails the match.
        boolean matchresult = false;
        Map<String, Object> filters;
        Object filterRow;
        if (kd.bos.util.StringUtils.isEmpty(applyCreditFilter)) {
            log.info("重分配：未设置信用等级自定义过滤条件;信用等级匹配成功");
            matchresult = true;
        } else {
            filters = SerializationUtils.fromJsonString(applyCreditFilter,HashMap.class);
            if ((filterRow=filters.get("filterRow")) != null && ((List<Map<String, String>>)filterRow).size() != 0){
                QFilter[] qFilters =  new QFilter[2];
                qFilters[0] = new QFilter("user", "in", userId);
                qFilters[1] = new QFilter("status", "!=", 'D');
                DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles", "user.id,creditlevel.name", qFilters);
                if (creditFiles.length <= 0) {
                    log.info("重分配：未找到用户信用等级，信用匹配失败");
                } else {
                    // When several credit files are found, only the first one is used.
                    String creLevelName = creditFiles[0].getString("creditlevel.name");
                    log.info("重分配：信用等级过滤条件为：" + applyCreditFilter + ";");
                    log.info("重分配：用户信用等级为：" + creLevelName + ";");
                    if (kd.bos.util.StringUtils.isEmpty(creLevelName)){
                        log.info("重分配：未找到用户信用等级，信用匹配失败");
                        return matchresult;
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("applycreditlevel.name", creLevelName);
                    String creFormula = getCreExpFormular(applyCreditFilter);
                    Object result = "false";
                    try {
                        result = FormulaEngine.execExcelFormula(creFormula, map);
                    } catch (FormulaException e) {
                        log.error("重分配：任务分配规则解析失败:" + creFormula,e);
                    }
                    if (("true").equals(result.toString())){
                        log.info("重分配：信用等级匹配成功");
                        matchresult = true;
                    } else {
                        log.info("重分配：信用等级匹配失败");
                    }
                }
            } else {
                log.info("重分配：未设置信用等级自定义过滤条件;信用等级匹配成功");
                matchresult = true;
            }
        }
        return matchresult;
    }

    /**
     * Turns the stored filter JSON into a formula by building it against the
     * task_disrulef7creditlevel entity and scripting the result, and returns the first script.
     * When no filter object is built, it returns 1 = 2, so the credit check then fails.
     */
    private static String getCreExpFormular(String applyCreditFilter) {
        String creditFilterJson = applyCreditFilter;
        FilterCondition fc = SerializationUtils.fromJsonString(creditFilterJson, FilterCondition.class);
        // 根据实体元数据与过滤条件对象构造过滤条件构造器；
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_disrulef7creditlevel");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
        // 构造过滤条件对象；
        filterBuilder.buildFilter(false);
        // 取出构造后的过滤条件对象
        FilterObject filterObject = filterBuilder.getFilterObject();
        if (filterObject == null) {
            return "1 = 2";
        }

        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        String[] filterScript = scriptBuilder.buildFilterScript(filterObject);
        return filterScript[0];
    }

    /**
     * Maps every task bill type id to the number of its bound bill entity, which
     * billCusFilterMatch uses as the entity to query; types without a bound number are skipped.
     */
    private Map<Long, String> buildTypeMap() {
        DynamicObject[] billTypeDyObjs = BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            if (kd.bos.util.StringUtils.isEmpty(billTypeNum)) {
                continue;
            }
            billTypeMap.put(billTypeID, billTypeNum);
        }
        return billTypeMap;
    }

    /**
     * No custom filter means a match. Otherwise the bill must exist in its entity under the
     * filter. The id is tried as a long first and, after any throwable, as the raw string.
     */
    private boolean billCusFilterMatch(String entityName, String billIdStr, String billCusFilterJson) {

        QFilter billFilter = BillCusFilter.getBillFilter(entityName, billCusFilterJson);
        if (billFilter == null) {
            return true;
        }
        QFilter idFilters = null;
        boolean res = false;
        try {
            idFilters = new QFilter("id", "=", Long.parseLong(billIdStr));
            res = QueryServiceHelper.exists(entityName, new QFilter[] { idFilters, billFilter });
        } catch (Throwable e) {
            // 单据ID可能为字符串类型，按字符串重新匹配
            log.warn("自定义条件匹配报错，billIdStr = " + billIdStr, e);
            idFilters = new QFilter("id", "=", billIdStr);
            res = QueryServiceHelper.exists(entityName, new QFilter[] { idFilters, billFilter });
        }
        return res;
    }

    /**
     * Loads the enabled rules of the center whose task type and bill type match the task pairs,
     * including both entry collections that ruleMatching and getMatchGroupOld read.
     */
    private DynamicObject[] buildLongNumGatherRuleMap() {
        QFilter[] qfilters = buildFilterByTaskParam();
        DynamicObject[] disrules = BusinessDataServiceHelper.load(DISRULEMETA,
                "id,number,name,priority,ssccenter,tasktype,entryentity1.id,entryentity1.orgrange,entryentity1.usergroup,"
                + "entryentity.billtype,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag",
                qfilters);
        return disrules;

    }

    private QFilter[] buildFilterByTaskParam() {
        QFilter sscQFilter = buildSscQfilterBySscidList("ssccenter");
        QFilter billTypeAndTaskTypeQFilter = this.buildCurTaskDisRuleQfilterByTypeAndSsc();
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();

        billTypeAndTaskTypeQFilter = billTypeAndTaskTypeQFilter.and(sscQFilter).and(disruleEnbaleQFilter);

        QFilter[] qfilters = { billTypeAndTaskTypeQFilter };
        return qfilters;
    }

    /**
     * Starts from a condition on id not equal to -10, so each pair can be chained with and. Each
     * non-null entry is split on the comma into a task type id and a bill type id; e.g. 101,202
     * adds tasktype = 101 and a bill type row of 202. All pairs are joined with and.
     */
    private QFilter buildCurTaskDisRuleQfilterByTypeAndSsc() {
        QFilter billTypeAndTaskTypeQFilter = new QFilter("id", "!=", -10);
        // 任务类型-业务类型
        List<String> tIDTTypeBTypeList = null;
        if (tIDTTypeBTypeGlList != null) {
            tIDTTypeBTypeList = tIDTTypeBTypeGlList;
        } else {
            tIDTTypeBTypeList = (List<String>) this.getView().getFormShowParameter().getCustomParam("taskdisParameters");

        }
        for (String taskTypeBillType : tIDTTypeBTypeList) {
            if (taskTypeBillType == null) {
                continue;
            }
            String[] taskTypeBillTypes = taskTypeBillType.split(",");
            QFilter taskTypeQFilter = new QFilter("tasktype", "=", Long.valueOf(taskTypeBillTypes[0]));
            QFilter billTypeQFilter = new QFilter("entryentity.billtype", "=", Long.valueOf(taskTypeBillTypes[1]));
            taskTypeQFilter = taskTypeQFilter.and(billTypeQFilter);
            billTypeAndTaskTypeQFilter = billTypeAndTaskTypeQFilter.and(taskTypeQFilter);
        }
        return billTypeAndTaskTypeQFilter;
    }

    /**
     * Loads the listed groups that are enabled, with member rows limited to enabled users whose
     * usestatus is 1. When isExceptRebots ends up true, the group numbered robots is also left
     * out.
     */
    private List<WorkerStatusPojo> addUserGoupMembers(List<Long> userGroupIDList) {
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);
        List<QFilter> filters = new ArrayList<>();

        QFilter userGroupFilter = new QFilter("id", "in", userGroupIDList);
        QFilter userGroupEnable = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());

        filters.add(userGroupFilter);
        filters.add(userGroupEnable);

        QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter userEnabled = new QFilter("entryentity.usestatus", "=", '1');
        filters.add(enableQF);
        filters.add(userEnabled);

        // The custom parameter wins over the setter whenever a view exists, and a missing
        // parameter resets the flag to false.
        IFormView view = this.getView();
        if (view != null) {
            Object isexceptrebots = this.getView().getFormShowParameter().getCustomParam("isexceptrebots");
            this.isExceptRebots = isexceptrebots == null ? false : (boolean) isexceptrebots;
        }
        if (isExceptRebots) {
            QFilter exceptRebotsFilter = new QFilter("number", "!=", "robots");
            filters.add(exceptRebotsFilter);
        }

        QFilter[] filterArr = new QFilter[filters.size()];
        DynamicObject[] userGroups = BusinessDataServiceHelper.load(
                "task_usergroup", "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus",
                filters.toArray(filterArr));

        initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

    /**
     * Only the first center id is used; with an empty list, the filter compares the field with the
     * string -1.
     */
    private QFilter buildSscQfilterBySscidList(String field) {
        List<String> taskSscList = null;
        if (taskSscGlList != null) {
            taskSscList = taskSscGlList;
        } else {
            taskSscList = (List) this.getView().getFormShowParameter().getCustomParam("sscs");
        }

        if (taskSscList.size()<=0) {//共享中心其实是一个
            return new QFilter(field, "=", "-1");
        } else {
            String sscid = taskSscList.get(0);
            return new QFilter(field, "=", Long.valueOf(sscid));
        }
    }

    /**
     * A double-click goes through disToUser like the OK button, but without the check that exactly
     * one row is selected; only the first selected row is read.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent event) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        this.disToUser(selectRows);

    }

    /**
     * Opens the progress form modally, passing the worker, group, batch size and task ids as JSON.
     * closedCallBack later forwards its result to the parent under the batchAllocation action id.
     */
    private void batchProcessing(Long userId, List<Long> taskIds, Long userGroup) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_allocation_progress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customPara = parameter.getCustomParams();
        customPara.put("userid", userId);
        customPara.put("taskids", SerializationUtils.toJsonString(taskIds));
        customPara.put("batchcount", BATCH_COUNT);
        // 工作组
        customPara.put("usergroup", userGroup);
        CloseCallBack closeCallBack = new CloseCallBack(this, "batchAllocation");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Only the batchAllocation callback is handled: whatever the progress form returned goes
     * unchanged to this form's parent, and this form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("batchAllocation".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 将任务分配给指定人员；非批量处理时把分配结果返回给父页面并关闭本页面
     *
     * @param userId
     * @param taskIds
     * @param isBatchProcessing
     */
    public void disTaskWithUserId(Long userId, List<Long> taskIds, IFormView view, boolean isBatchProcessing, Long userGroup) {
        // With isBatchProcessing true, this view stays open and nothing is returned to the parent.
        // Otherwise a JSON summary with counts, the digest and any errors is returned, and the
        // view closes.
        StringBuilder errorMsg = new StringBuilder();

        List<Long> successIds = this.disTaskNew(userId, taskIds, view, errorMsg, userGroup);

        if (!isBatchProcessing) {
            //toptip(成功，失败)
            Map<String, Object> returnDataMap = new HashMap<>(8);
            int totalTaskCount = taskIds.size();
            int totalSuccessCount = successIds.size();
            returnDataMap.put("totalTaskCount", totalTaskCount);
            returnDataMap.put("totalSuccessCount", totalSuccessCount);
            String digest = this.createTipDigest(totalTaskCount, totalSuccessCount);
            returnDataMap.put("digest", digest);
            if (StringUtils.isNotBlank(errorMsg)) {
                // Each error line ends with a newline; only the last one is removed before
                // sending, so two lines keep one newline between them.
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                returnDataMap.put("errorMsg", errorMsg.toString());
            }
            String jsonString = JSON.toJSONString(returnDataMap);
            log.info(jsonString);
            this.getView().returnDataToParent(jsonString);
            this.getView().close();
        }
    }

    /**
     * 将分配失败的任务，放在错误信息内
     *
     * @param userId
     * @param taskIds
     * @return
     */
    public List<Long> disTaskNew(Long userId, List<Long> taskIds, IFormView view, StringBuilder errorMsg,
                                 Long userGroup) {
        // Screens each task first. A task that no longer exists is reported by its 1-based row
        // from task2Index, e.g. index 0 reports row 1. During admin redistribution, a task held in
        // the mutex cache is skipped, and so is a task already held by the same person in the same
        // group. Only the remaining tasks are assigned.
        List<DynamicObject> disTaskDynaList = new ArrayList<>();
        boolean isRedistribute =
                "admin_redistribution".equals(view.getFormShowParameter().getCustomParam("operation"));
        Map<Long, Integer> task2Index = (Map<Long, Integer>) view.getFormShowParameter().getCustomParam("task2Index");
        for (Long taskId : taskIds) {
            if (QueryServiceHelper.exists("task_task", taskId)) {
                DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskId,
                        "task_task");
                long personId = disTask.getLong("personid.id");
                long userGroupId = disTask.getLong("usergroup.id");
                String billNumber = disTask.getString("billnumber");
                if (isRedistribute && MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    errorMsg
                            .append(String.format(ResManager.loadKDString("%s：正在审批中，无法重分配。", "TaskAdministrateListPlugin_104", "ssc-task-formplugin", new Object[0]), billNumber));
                    errorMsg.append('\n');
                    continue;
                }
                if (userId.equals(personId) && userGroup.equals(userGroupId)) {
                    errorMsg
                            .append(String.format(ResManager.loadKDString("%s：分配失败，重分配人员与现处理人相同。",
                                    "UserWorkLoadFormPlugin_15", "ssc-task-formplugin",
                                    new Object[0]), billNumber));
                    errorMsg.append('\n');
                    continue;
                }
                disTaskDynaList.add(disTask);
            } else {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行任务可能已被处理，请刷新任务列表。",
                                "UserWorkLoadFormPlugin_14", "ssc-task-formplugin",
                                new Object[0]), task2Index.get(taskId) + 1));
                errorMsg.append('\n');
            }
        }

        // Successful ids come from the chosen engine. When every task was screened out, the list
        // stays empty and nothing is logged.
        List<Long> successIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(disTaskDynaList)) {
            if ("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
                successIds = Distribution.manualDisTaskDeal4Batch(userGroup, userId, disTaskDynaList);
            } else {
                DynamicObject[] disTasks =
                        disTaskDynaList.toArray(new DynamicObject[disTaskDynaList.size()]);
                successIds = this.disTaskOld(userId, disTasks, userGroup);
            }
            log.info("手工分配，成功分配的任务id：" + Arrays.toString(successIds.toArray(new Long[0])));
        }
        return successIds;
    }

    /**
     * 返回分配结果的提示信息
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        // 共%1$s条任务，分配成功%2$s条，失败%3$s条。
        String digest = ResManager.loadKDString("共%1$s条任务，分配成功%2$s条，失败%3$s条。",
                "UserWorkLoadFormPlugin_13", "ssc-task-formplugin",
                new Object[0]);
        // Failures are the difference of the two counts, e.g. 5 tasks with 3 successes give 2
        // failures.
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

    /**
     * Applies the assignment to the loaded tasks in memory. Tasks and state records are then
     * saved, followed by priority record removal, the sample library update, external workload
     * nodes, the handler update and messages. Any exception in that block is logged and gives an
     * empty list, so the caller counts every task as failed.
     */
    private List<Long> disTaskOld(Long userId, DynamicObject[] disTaskDynaList, Long userGroup) {
        // 放列表-用户提交后，继续后续的操作
        List<Long> taskIds = new ArrayList<>();
        // 判断 userGroup 是否为机器人组
        boolean robotGroup = UserGroupUtil.isRobotGroup(userGroup);

        //  重分配，若存在于质检抽样库，需修改任务状态 为 质检中（排除退回的任务）
        Set<Long> successSampleLibIds = new HashSet<>(8);
        // 状态修改记录
        List<DynamicObject> stateChangeDynObjs = new ArrayList<>(16);
        List<DynamicObject> handledTasks = new ArrayList<>(disTaskDynaList.length);
        Date now = new Date();
        for (DynamicObject disTask : disTaskDynaList) {

            String curPoolType = disTask.getString("pooltype");
            Long sampleLib = disTask.getLong("qualitysamplelibrary.id");
            // Read before the task is changed, so an existing first-receive time is kept.
            Date firstreceivetime = disTask.getDate("firstreceivetime");

            disTask.set("personid", userId);
            // Tasks in a quality sample library also get the new user as orignalperson.
            if (sampleLib > 0) {
                disTask.set("orignalperson", userId);
            }
            disTask.set("usergroup", userGroup);

            // 如果，任务在待分配任务池里，那么，要改变状态；
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
                setState4DisTask(disTask, now, stateChangeDynObjs, successSampleLibIds, userId);
            } else if (!TaskPoolTypeEnum.PROCESSING.getValue().equals(curPoolType)) {
                // For a task in any other pool, an error is logged; the task keeps the person and
                // group already set on it in memory.
                log.error("pooltype error, taskid = " + disTask.getLong("id") + ", pooltype = " + curPoolType);
                continue;
            } else {
                // 如果，任务在处理中任务池里，不改变状态，只改责任人，记录日志；
                setState4RedisTask(disTask, now, stateChangeDynObjs, userId);
            }

            // Every handled task ends in the processing pool, with its receive time set to the
            // same shared now.
            disTask.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            disTask.set("receivetime", now);
            boolean isQuality = sampleLib > 0;
            // Quality tasks never get firstreceivetime set here; other tasks get it only when it
            // was still empty.
            if (!isQuality && firstreceivetime == null) {
                disTask.set("firstreceivetime", now);
            }
            disTask.set("autoprocess", robotGroup);//如果在 机器人组 里，那么autoprocess也是true
            taskIds.add(disTask.getLong("id"));
            handledTasks.add(disTask);
        }
        // A task skipped for its pool type is neither saved nor announced.
        disTaskDynaList = handledTasks.toArray(new DynamicObject[handledTasks.size()]);
        try {
            SaveServiceHelper.save(disTaskDynaList);
            SaveServiceHelper.save(stateChangeDynObjs.toArray(new DynamicObject[stateChangeDynObjs.size()]));
            // Old priority change records of the assigned tasks are deleted after the save.
            this.deletePriorityLog(taskIds);

            if(!successSampleLibIds.isEmpty()) {
                //  重分配，若存在于质检抽样库，需修改任务状态 为 质检中（排除退回的任务）
                QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(successSampleLibIds);
            }
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(disTaskDynaList, this.getView());
            // 更新任务处理人并发送消息
            this.addTaskCommon(disTaskDynaList);

            // A failure while updating node approval info is only logged, so messages are still
            // sent and the ids still count as successful.
            try {
                ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDist(disTaskDynaList);
            } catch (Exception e) {
                logger.error(
                        "UserWorkLoadFormPlugin.disTaskWithUserId: 手动分配 -> 更改节点审批信息异常",
                        e);
            }

            MessageHelper.sendMessage(disTaskDynaList);
            return taskIds;
        } catch (Exception e) {
            logger.error("重分配失败:", e);
            return  new ArrayList<>();
        }
    }

    /**
     * Waiting tasks change state: sample-library tasks become CHECKING and their library id is
     * collected for the later update, while others become TO_BE_AUDIT. The record stores the new
     * and old states with operation code 6.
     */
    private void setState4DisTask(DynamicObject disTask,
                                  Date now, List<DynamicObject> stateChangeDynObjs, Set<Long> successSampleLibIds, Long userId) {
        Long sampleLib = disTask.getLong("qualitysamplelibrary.id");
        String curState = disTask.getString("state");
        if (sampleLib > 0) {// 质检任务
            disTask.set("state", TaskStateEnum.CHECKING.getValue());
            successSampleLibIds.add(sampleLib);
        } else { //处理任务
            disTask.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"),
                disTask.getString("state"),
                curState, now, "6", disTask
                        .getLong("tasktypeid.id"), disTask.getLong("billtype.id"), userId);
        stateChangeDynObjs.add(stateChangeObj);
    }

    /**
     * Tasks already in processing keep their state, so the record has equal old and new states and
     * operation code 7.
     */
    private void setState4RedisTask(DynamicObject disTask, Date now, List<DynamicObject> stateChangeDynObjs, Long userId) {
        // 处理中的任务状态不变，只记录变更
        String curState = disTask.getString("state");
        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"), curState
                , curState, now, "7", disTask.getLong("tasktypeid.id"), disTask.getLong("billtype.id"), userId);
        stateChangeDynObjs.add(stateChangeObj);
    }

    private DynamicObject createTaskStateChangeDynObj(Long taskId
            , String newJobState,String oldJobState,Date changeTime, String operation
            , Long tasktype_id, Long billtype_id, Long userId) {

        DynamicObject stateChangeDynObj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeDynObj.set("jobid", taskId);
        stateChangeDynObj.set("newjobstate", newJobState);
        stateChangeDynObj.set("oldjobstate", oldJobState);
        stateChangeDynObj.set("changetime", changeTime);
        // curUserId is set in initialize; when that did not run it is still 0, and it is taken
        // from the request context here.
        if (curUserId == 0) {
            curUserId = RequestContext.get().getCurrUserId();
        }
        stateChangeDynObj.set("operatorid_id", curUserId);
        stateChangeDynObj.set("allocatedpersonid_id", userId);
        stateChangeDynObj.set("operation", operation);
        stateChangeDynObj.set("tasktype_id", tasktype_id);
        stateChangeDynObj.set("billtype_id", billtype_id);
        return stateChangeDynObj;
    }

    /**
     * Hands the tasks to TaskWorkFlowUtil together with a localized node name, for the handler
     * update and the messages.
     */
    private void addTaskCommon(DynamicObject[] disTaskDynaList) {
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(disTaskDynaList
                , ResManager.loadKDString("一级审批", "UserWorkLoadFormPlugin_5"
                        , "ssc-task-formplugin",new Object[0]));

    }

    /**
     * Appends a message for the first empty field only, checked in the order bill type, task type,
     * bill id, source, business data.
     */
    private void volidateTaskData(StringBuffer strbuffer, DynamicObject disTask) {
        if (disTask.getString("billtype.id") == null) {
            strbuffer.append(ResManager.loadKDString("单据类型为空：billtype.id == null ", "UserWorkLoadFormPlugin_6",
                    "ssc-task-formplugin", new Object[0]));
        } else if (disTask.getString("tasktypeid.id") == null) {
            strbuffer.append(ResManager.loadKDString("任务类型为空：tasktypeid.id == null", "UserWorkLoadFormPlugin_7",
                    "ssc-task-formplugin", new Object[0]));
        } else if ((disTask.getString("billid") == null)) {
            strbuffer.append(ResManager.loadKDString("单据ID为空：billid == null", "UserWorkLoadFormPlugin_8",
                    "ssc-task-formplugin", new Object[0]));
        } else if (disTask.getString("source") == null) {
            strbuffer.append(ResManager.loadKDString("来源为空：source == null", "UserWorkLoadFormPlugin_9", "ssc-task-formplugin",
                    new Object[0]));
        } else if (disTask.getString("bizdata_tag") == null) {
            strbuffer.append(ResManager.loadKDString("业务数据为空：bizdata == null", "UserWorkLoadFormPlugin_10",
                    "ssc-task-formplugin", new Object[0]));
        }
    }
    /**
     * Finds priority change records whose job is among the ids and deletes them by primary key
     * through the entity's data type; when there are no such records, nothing is deleted.
     */
    public void deletePriorityLog(List<Long> jobId) {
        QFilter fjobId = new QFilter("job", "in", jobId);
        DynamicObjectCollection col = QueryServiceHelper.query("ssc.deletePriorityLog", "task_prioritychangerecord",
                "id,job", fjobId.toArray(), null);
        if (col != null && col.size() > 0) {
            Object[] pks = new Object[col.size()];
            int i = 0;
            for (DynamicObject obj : col) {
                pks[i++] = obj.getLong("id");
            }
            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("task_prioritychangerecord"),
                    pks);
        }
    }

    /**
     * 设置共享中心列表（复制一份）
     *
     * @param taskSscGlList
     */
    public void setTaskSscGlList(List<String> taskSscGlList) {
        this.taskSscGlList = (List<String>) ObjectCloneUtil.cloneObject(taskSscGlList);
    }

    /**
     * 设置任务类型-业务类型列表（复制一份）
     *
     * @param tIDTTypeBTypeGlList
     */
    public void settIDTTypeBTypeGlList(List<String> tIDTTypeBTypeGlList) {
        this.tIDTTypeBTypeGlList = (List<String>) ObjectCloneUtil.cloneObject(tIDTTypeBTypeGlList);
    }

    /**
     * 设置任务组织列表（复制一份）
     *
     * @param taskOrgList
     */
    public void setTaskOrgList(List<String> taskOrgList) {
        this.taskOrgGLList = (List<String>) ObjectCloneUtil.cloneObject(taskOrgList);
    }

    /**
     * Has effect only when no view exists, since addUserGoupMembers otherwise overwrites the flag.
     */
    public void setExceptRebots(boolean isExceptRebots) {
        this.isExceptRebots = isExceptRebots;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    /**
     * Sets the tasks that buildHandleGroupMap and ruleMatching match against; unlike the list
     * setters above, it stores the list as given.
     */
    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    /**
     * Returns the first candidate of the rule-matched groups, which after sorting is the
     * least-loaded member of the lowest group id, or null when there is no candidate. Without a
     * view it relies on taskIds and the list setters.
     */
    public WorkerStatusPojo queryReformerMinWorkload() {
        List<WorkerStatusPojo> resultList = queryGridData(false);
        if (resultList != null && resultList.size() > 0) {
            return resultList.get(0);
        }
        return null;
    }

    /**
     * Returns false only for a non-quality task whose bill type does not allow any applier and
     * whose creator is the chosen user; a missing task or a sample-library task passes.
     */
    private boolean checkApplier(Long taskId, Long userId) {
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "creator.id,billtype.id,qualitysamplelibrary.id", new QFilter("id", "=", taskId).toArray());
        if (task != null && task.getLong("qualitysamplelibrary.id") <= 0L) {
            DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "allowanyapplier", new QFilter("id", "=", task.getLong("billtype.id")).toArray());
            return billType.getBoolean("allowanyapplier") || ! userId.equals(task.getLong("creator.id"));
        }
        return true;
    }

    /**
     * The applier is handed to WorkLoad in getMatchAndLeastPerson.
     */
    public void setApplierOfCurTask(Long applierOfCurTask) {
        this.applierOfCurTask = applierOfCurTask;
    }

    /**
     * Unlike queryData, it writes rows without beginInit and endInit and skips the write when the
     * list is empty. Rows are written in the same reverse order.
     */
    private void queryMineGroupLeaderData(boolean mineGroupLeader) {
        IDataModel dataModel = this.getModel();

        List<WorkerStatusPojo> gridList = queryGridDataByGroupLeader(mineGroupLeader);

        dataModel.deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        if (gridList != null && gridList.size() > 0) {
            TableValueSetter vs = new TableValueSetter(new String[0]);

            vs.addField("usernum", new Object[0]);
            vs.addField("workload", new Object[0]);
            vs.addField("usergroup", new Object[0]);
            vs.addField("workstatus", new Object[0]);
            vs.addField("ability", new Object[0]);

            for (int i = gridList.size()-1; i >= 0; i--) {
                WorkerStatusPojo girdData = gridList.get(i);
                vs.addRow(new Object[]{girdData.getUserId(), girdData.getTaskTotal(),
                        girdData.getUserGroupId(), girdData.isPresent(),girdData.getAbilityValue()});
            }
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * propertyChanged calls it only with true; false yields null, which would leave the grid
     * empty.
     */
    private List<WorkerStatusPojo> queryGridDataByGroupLeader(boolean mineGroupLeader) {
        if (mineGroupLeader) {
            List<WorkerStatusPojo> userIDList = getAllUserByGroupLeader();
            this.addUserWorklingJobLoad(userIDList);
            return userIDList;
        } else {
            return null;
        }
    }

    /**
     * Loads the enabled groups of the first center that the current user manages, with enabled
     * users only; the caller then counts and sorts them like the other lists.
     */
    private List<WorkerStatusPojo> getAllUserByGroupLeader() {
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);

        // 当前操作员所在共享中心ID
        List<String> taskSscList = (List)this.getView().getFormShowParameter().getCustomParam("sscs");
        String sscId = taskSscList.get(0);
        Long currUserId = RequestContext.get().getCurrUserId();

        QFilter sscQFilter = new QFilter("createorg", "=", Long.valueOf(sscId));
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");

        Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));
        QFilter manageGroupQF = new QFilter("id", "in", manageGroupSet);

        DynamicObject[] userGroups = BusinessDataServiceHelper.load(
                "task_usergroup", "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus",
                new QFilter[] {sscQFilter, enableUserQF, enableUserGroupQF, manageGroupQF});

        initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

    /**
     * 初始化UserIdList数据
     * @param userIDList
     * @param userGroups
     */
    private static void initEnableAndWorkUserList(List<WorkerStatusPojo> userIDList,
                                                  DynamicObject[] userGroups) {
        // Builds one pojo per member row whose user is enabled and whose usestatus is true, so a
        // user in two groups gives two pojos. The center id is taken from the first group and used
        // for all pojos.
        if (userGroups == null || userGroups.length == 0) {
            return;
        }
        List<Long> groupList = new ArrayList<>(10);
        Long sscId = userGroups[0].getLong("createorg.id");
        DynamicObjectCollection usergroupColl = null;
        for (DynamicObject usergroup : userGroups) {
            usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
            Long userGroupID = usergroup.getLong("id");
            groupList.add(userGroupID);
            for (DynamicObject user : usergroupColl) {
                if (user.getBoolean("userfield.enable") && user.getBoolean("usestatus")) {
                    BigDecimal ability = user.getBigDecimal("ability");
                    // Ability is rounded half up to one decimal, e.g. 1.25 becomes 1.3 and 1.24
                    // becomes 1.2.
                    ability = ability.setScale(1, RoundingMode.HALF_UP);
                    Long userID = user.getLong("userfield.id");

                    WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
                    // 设置共享中心ID
                    workerStatusPojo.setSscId(sscId);
                    // 设置用户ID
                    workerStatusPojo.setUserId(userID);
                    // 设置用户组ID
                    workerStatusPojo.setUserGroupId(userGroupID);
                    // 设置能力值
                    workerStatusPojo.setAbilityValue(ability);
                    userIDList.add(workerStatusPojo);
                }
            }
        }
        // Presence is looked up per group from the work calendar; a member counts as present only
        // when listed under its own group.
        Map<Long, Set<Long>> userMapOnWork = SscWorkCalendarApi.queryUserOnWork(new HashSet<>(groupList));
        Set<Long> userIds;
        WorkerStatusPojo workerStatusPojo;
        for (int i = 0; i < userIDList.size(); i++) {
            workerStatusPojo = userIDList.get(i);
            userIds = userMapOnWork.get(workerStatusPojo.getUserGroupId());
            if (CollectionUtils.isNotEmpty(userIds)
                && userIds.contains(workerStatusPojo.getUserId())) {
                workerStatusPojo.setPresent(true);
            } else {
                workerStatusPojo.setPresent(false);
            }
        }
        return;
    }

    /**
     * Passed to the new distribution engine in both matching paths.
     */
    public boolean isRectification() {
        return isRectification;
    }

    public void setRectification(boolean rectification) {
        isRectification = rectification;
    }
}
