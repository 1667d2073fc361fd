/*
 * Drives a share-center workload dashboard: it picks a share center and a user group the current
 * user may manage, then fills period counters, a to-do panel, an age-bucket bar chart of
 * in-process tasks and a per-person ranking of completed tasks. afterCreateNewData does the first
 * load and starts a progress bar whose onProgress ticks rerun setInitialViewNew, while tab
 * switches, property changes and button clicks redraw single panels. Mode flags, the admin flag
 * and serialized drill-down filters live in the page cache and are read back by later events.
 * Clicking a counter opens the task administration list with the matching cached filter. Today's
 * figures come from TaskIndexDataUtil's precomputed data, while other dates and ranges are queried
 * live from the task and task-history entities.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.Expirestate;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskIndexDataUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Description: 业务管理工作台业务类<br>
 *
 */
public class TaskBusinessManageIndexPlugin extends AbstractFormPlugin implements ProgresssListener,
        TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskBusinessManageIndexPlugin.class);

    /**
     * Page-cache key whose "true"/"false" text chooses between the efficiency ranking (taskentity
     * grid) and the total-count ranking (handleentity grid).
     */
    private final String isAvgEfficiency = "isAvgEfficiency";

    // 是否显示今日数据
    private final String isTodayTask = "isTodayTask";

    /**
     * Page-cache keys for serialized QFilter text: the two completion tags are written by
     * setTodayOrMonthFilterCache, the four to-do tags by setToDOTaskFilterCache, and click
     * forwards each one as the qfilter parameter of the opened list.
     */
    private static String RECEIVECOMPLETE_TASK_FILTER_TAG = "receivecomplete_task_filter_tag";

    private static String COMPLETE_TASK_FILTER_TAG = "complete_task_filter_tag";

    private static String PROCESSING_TASK_FILTER_TAG = "processing_task_filter_tag";

    private static String EXPIRED_TASK_FILTER_TAG = "expired_task_filter_tag";

    private static String TOBEASSIGNED_TASK_FILTER_TAG = "tobeassigned_task_filter_tag";

    private static String TOUPLOADIMAGE_TASK_FILTER_TAG = "touploadimage_task_filter_tag";

    /**
     * 标识：加载数据的逻辑代码
     */
    private static String AFTERCREATENEWDATA_TAG = "aftercreatenewdata_tag";

    /**
     * Form id of the task administration list that openNewForm checks for view permission and
     * opens for every drill-down.
     */
    private static String DYNAMIC_TASK_ADMIN = "task_administrate";

    /**
     * Entity of live tasks, queried per age bucket by getHandleChartData.
     */
    private static String entityName = "task_task";

    /**
     * Entity of finished tasks, queried by getTaskCountSet to build both rankings.
     */
    private static String completentityName = "task_taskhistory";

    /**
     * Field keys of the user-group and share-center combos; getCurrentGroup and getCurrentOrgId
     * read them back as text.
     */
    private static String USERGROUP = "usergroup";

    private static String SHARECENTER = "sharecenter";

    /**
     * Registers clicks on the counters and tab keys, and makes this plugin the progress listener
     * so that bar.start() in afterCreateNewData leads to onProgress calls.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"todaybtn", "thismonthbtn", "avgbtn",
                "handletotalbtn", "timenode", "processing", "expire",
                "tobeassigned", "touploadimage", "sharecenter", "receivecomplete", "complete"});
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * Listens to both tab strips (period and ranking mode) and to the refresh button, which is not
     * in the initialize click list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        Tab tab1 = this.getControl("tabap1");
        tab1.addTabSelectListener(this);
        Button refreshBtn = this.getView().getControl("refreshbtn");
        refreshBtn.addClickListener(this);
    }

    /**
     * Order matters: the share center must be set before getCurrentOrgId reads it, the group combo
     * before setInitialViewNew reads getCurrentGroup, and both mode flags before any panel is
     * loaded. AFTERCREATENEWDATA_TAG is written only after the first load returns, so onProgress
     * does nothing until then.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 无法获取当前用户时不允许访问该页面
        long userId = RequestContext.get().getCurrUserId();
        // A user id below 1 only shows a message; the rest of the load is skipped and no panel is
        // filled.
        if (userId < 1) {
            this.getView().showMessage(ResManager.loadKDString("无法获取当前登陆用户，请联系管理员！", "TaskBusinessManageIndexPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }

        super.afterCreateNewData(e);
        setShareCenter();
        // getCurrentOrgId joins the combo value with an empty string, so with no share center it
        // yields "null", which toLong maps to -1; the view is then closed and
        // TeamLeaderApi.showForm opens the fallback form.
        long orgId = NumberUtils.toLong(getCurrentOrgId(), -1);
        if (orgId == -1) {
            IFormView view = this.getView();
            view.close();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("TaskBusinessManageIndexPlugin_21", "业务管理员首页");
            TeamLeaderApi.showForm(view, paramMap);
            return;
        }

        // 加载用户组，无可管理的用户组时关闭页面
        boolean isGroup = this.setGroup(orgId, userId);
        if (!isGroup) {
            return;
        }
        // Month labels and the count ranking start hidden because the page opens on today's
        // figures and the efficiency ranking, matching the two flags stored next.
        this.getView().setVisible(Boolean.FALSE, new String[]{"pauselabel_m", "expirelabel_m", "rescanlabel_m", "handleentity"});

        // Both flags are stored as "true" text; readers compare with "true"/"false" or use
        // Boolean.parseBoolean, so any other value falls to the false or empty branches.
        this.getPageCache().put(isAvgEfficiency, "true");
        this.getPageCache().put(isTodayTask, "true");
        this.setInitialViewDate();
        this.setInitialViewNew(String.valueOf(orgId));
        this.getPageCache().put(AFTERCREATENEWDATA_TAG, "true");
        final ProgressBar bar = this.getControl("progressbarap");
        bar.start();
    }

    /**
     * 设置初始的统计日期及日期范围
     */
    private void setInitialViewDate() {
        // The default window is seven calendar days including today: with today as day D, the
        // start is D-6 in its day-start form (flag true) and the end and time node are D in
        // day-end form (flag false). getTaskCountSet recognises exactly these bounds and then uses
        // precomputed data. If normalising throws, the current moment is used for the node and the
        // end instead.
        Date nowDate = new Date();
        IDataModel dataModel = this.getModel();
        Date startDate = DateUtil.addDay(nowDate, -6);
        try {
            nowDate = DateUtil.getCurDateForm(nowDate, false);
            startDate = DateUtil.getCurDateForm(startDate, true);
        } catch (ParseException e) {
            nowDate = new Date();
            log.error("", e);
        }

        dataModel.setValue("timenode", nowDate);
        dataModel.setValue("daterangenum_startdate", startDate);
        dataModel.setValue("daterangenum_enddate", nowDate);
    }

    /**
     * 异步进度条结束后调用：<br>
     * 主要通过 onProgress(ProgressEvent event)调用
     *
     * @param scidStr 共享中心id
     */
    private void setInitialViewNew(String scidStr) {

        // Reached from the first load, share-center and group changes and every onProgress tick;
        // an empty id means there is nothing to load.
        if (StringUtils.isEmpty(scidStr)) {
            return;
        }

        // 更新缓存中选中的共享中心id
        String appId = this.getView().getFormShowParameter().getAppId();
        String userId = RequestContext.get().getUserId();
        // The key combines user id, app id and a fixed suffix, so each user keeps one remembered
        // share center per app; the distributed cache is written only when the stored value is
        // empty or differs.
        String cacheKey = String.format("%s|%s|%s", userId, appId, "SSC_BORARD_SSCID");

        String oldValue = SscDistributeCache.get(cacheKey);
        if (StringUtils.isEmpty(oldValue) || !scidStr.equals(oldValue)) {
            SscDistributeCache.put(cacheKey, scidStr);
        }

        Long scid = Long.valueOf(scidStr);
        IDataModel dataModel = this.getModel();
        String groupId = this.getCurrentGroup();
        // Any failure in the loads below is rethrown as a KDException with code -1 and the
        // original message, so the form reports it rather than showing half-filled panels
        // silently.
        try {
            // 设置今日或者本月的数据
            this.getPageCache().put("onProgress","true");
            Map<String, Date> dateMap = getTodayandThismonthDate();
            // Dates follow the period flag; they reach only the cached drill-down filters, because
            // the counters themselves come from precomputed data.
            setTodayOrMonthTaskNew(dateMap.get("startDate"), dateMap.get("endDate"), scid);
            // 设置待办任务数据
            setToDoTaskNew(scid, groupId);
            // 设置统计分析柱状图表
            Date timenode = (Date) this.getModel().getValue("timenode");

            // The chart is redrawn only when a time node is set, using its day-end form as the
            // newest edge of the age buckets.
            if (timenode != null) {
                timenode = DateUtil.getCurDateForm(timenode, false);
                updateHandleChart(timenode);
            }
            this.getPageCache().remove("onProgress");
            // 设置任务处理排行
            Date startDate = (Date) dataModel.getValue("daterangenum_startdate");
            Date endDate = (Date) dataModel.getValue("daterangenum_enddate");
            // A missing bound or a start after the end leaves the ranking grids as they are;
            // unlike the tab handlers, no tip is shown here.
            if (startDate == null || endDate == null || startDate.compareTo(endDate) > 0) {
                return;
            }
            startDate = DateUtil.getCurDateForm(startDate, true);
            endDate = DateUtil.getCurDateForm(endDate, false);

            // A missing flag parses as false, which selects the total-count ranking.
            boolean isAvgEfficient = Boolean.parseBoolean(this.getPageCache().get(this.isAvgEfficiency));
            if (isAvgEfficient) {
                setTaskEntryEfficiency(startDate, endDate, scid, groupId);
            } else {
                setTaskEntryCount(startDate, endDate, scid, groupId);
            }
        } catch (Exception e) {
            ErrorCode code = new ErrorCode("-1", e.getMessage());
            throw new KDException(e, code);
        }
    }

    /**
     * 设置共享中心的值
     */
    private void setShareCenter() {

        // Offers the share centers TeamLeaderApi lists for this user and this form's entity,
        // preselecting the request's current org when it is among them and the first entry
        // otherwise. With a null or empty list nothing is set, and afterCreateNewData then sees -1
        // and closes the page.
        long userid = Long.parseLong(RequestContext.get().getUserId());
        Long orgid = RequestContext.get().getOrgId();

        // This local name shadows the static entityName field and holds this form's own entity
        // name.
        String entityName = this.getModel().getDataEntityType().getName();
        List<ComboItem> list = TeamLeaderApi.getSscenters(userid, entityName);
        if (list != null && list.size() > 0) {
            ComboEdit combo = this.getControl("sharecenter");
            combo.setComboItems(list);
            boolean isIni = false;
            for (ComboItem item : list) {
                Long sscId = Long.valueOf(item.getValue());
                if (sscId.equals(orgid)) {
                    this.getModel().setValue("sharecenter", orgid);
                    isIni = true;
                }
            }
            if (!isIni) {
                this.getModel().setValue("sharecenter", list.get(0).getValue());
            }
        }

    }

    /**
     * 根据共享中心取得任务组计划
     *
     * @param orgId
     */
    boolean setGroup(Long orgId, Long userId) {
        // Admins see every user group created by the org; other users see only groups whose entry
        // lists them, and, when team-leader mode is on for the org, only rows that mark them as
        // team leader. Admin status comes from TeamLeaderApi.isAdminRole with two fixed role ids.
        QFilter qFilter = new QFilter("createorg", "=", orgId);

        // The result is kept as text in the page cache under isSysAdminAndAllRight; every later
        // filter builder reads it from there instead of checking roles again.
        boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRole(String.valueOf(orgId), userId, "HXLFBW8ZGNH", "HXLT47Z1L8S");

        this.getPageCache().put("isSysAdminAndAllRight", String.valueOf(isSysAdminAndAllRight));

        if (!isSysAdminAndAllRight) {
            qFilter.and("entryentity.userfield", "=", userId);

            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(orgId))) {
                qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
            }
        }
        // Only id and name are loaded, which is all getComboItems needs for value and caption.
        DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name", new QFilter[]{qFilter});
        IFormView view = this.getView();
        // Only non-admins are turned away for having no group; an admin with none still gets the
        // combo.
        if (!isSysAdminAndAllRight && (groups == null || groups.length == 0)) {
            view.close();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("TaskBusinessManageIndexPlugin_21", "业务管理员首页");
            TeamLeaderApi.showForm(view, paramMap);
            return false;
        }

        // The combo's first entry is the "-1" no-limit item, so selecting index 0 means all groups
        // by default; downstream filters treat -1 as no group restriction.
        List<ComboItem> comboItems = getComboItems(groups);
        ComboEdit combo = this.getControl(USERGROUP);
        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            getModel().setValue(USERGROUP, comboItems.get(0).getValue());
            this.getView().updateView(USERGROUP);
        } else {
            getModel().setValue(USERGROUP, "");
            combo.setComboItems(null);
        }

        return true;
    }

    /**
     * 桩方法 待废弃
     */
    @Deprecated
    public static boolean isAdminRole(String sid, Long uid, String sscAdminRoleId, String AdminRoleId) {
        // True when the user holds either role id in the org whose id text equals sid, or is a
        // super user. The loop stops at the first org entry matching sid whether or not a role
        // matched, since roles are grouped per org id.
        boolean result = false;
        Map<Long, Set<String>> map = TeamLeaderApi.getOrgRoleAssignMap(uid);

        for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
            Long key = entry.getKey();
            if (sid.equals(String.valueOf(key))) {
                Set<String> roleSet = entry.getValue();
                Iterator<String> it = roleSet.iterator();
                while (it.hasNext()) {
                    String roleId = it.next();
                    if (sscAdminRoleId.equals(roleId) || AdminRoleId.equals(roleId)) {
                        result = true;
                        break;
                    }
                }
                break;
            }
        }
        // 如果不是以上维护角色 则判断是否是超级管理员
        if (!result && !PermissionServiceHelper.isSuperUser(uid)) {
            return false;
        }
        return true;
    }

    private static List<ComboItem> getComboItems(DynamicObject[] items) {
        // Builds the group list with the "-1" no-limit item first, then one item per loaded group;
        // an empty array yields just the no-limit item.
        List<ComboItem> list = new ArrayList<>(10);
        ComboItem unLimitedItem = new ComboItem();
        unLimitedItem.setCaption(new LocaleString(ResManager.loadKDString("不限", "TaskBusinessManageIndexPlugin_22", "ssc-task-formplugin", new Object[0])));
        unLimitedItem.setValue("-1");
        list.add(unLimitedItem);
        for (DynamicObject item : items) {
            ComboItem citem = new ComboItem();
            // The caption comes from the name's string form; the value is the group id as text,
            // which later filters turn back into a number with Long.parseLong.
            citem.setCaption(new LocaleString(item.getLocaleString("name") + ""));
            citem.setValue(item.get("id") + "");
            list.add(citem);
        }
        return list;
    }

    /**
     * 设置任务处理效率排行
     *
     * @param startDate
     * @param endDate
     * @param scid
     */
    private void setTaskEntryEfficiency(Date startDate, Date endDate, Long scid, String groupId) {
        // 根据开始时间,截至时间和SSCID获取某段时间内共享中心处理任务数据

        DataSet ds = getTaskCountSet(startDate, endDate, scid, groupId).orderBy(new String[]{"taskefficiency desc"});

        // Rows come from getTaskCountSet sorted by efficiency, highest first, and rank is the
        // 1-based position in that order, so equal efficiencies still get distinct ranks. Row
        // writes happen between beginInit and endInit, and the grid is refreshed once afterwards.
        IDataModel model = this.getModel();
        model.beginInit();
        // Old rows are deleted first so a reload replaces the ranking instead of appending to it.
        model.deleteEntryData("taskentity");
        int rank = 1;
        for (Row row : ds) {
            Long personid = row.getLong("personid");
            Integer taskcount = row.getInteger("taskcount");
            Object taskefficiency = row.get("taskefficiency");
            // The query value goes through its text form into BigDecimal and is rounded half up to
            // two places, e.g. 2.2058 shows as 2.21.
            taskefficiency = new BigDecimal(taskefficiency.toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
            int rowKey = model.createNewEntryRow("taskentity");
            model.setValue("avguser", personid, rowKey);
            model.setValue("taskefficiency", taskefficiency, rowKey);
            model.setValue("finishcount", taskcount, rowKey);
            model.setValue("rank", rank++, rowKey);
        }
        model.endInit();
        this.getView().updateView("taskentity");
        EntryGrid entry = this.getControl("taskentity");
        // 设置默认行选中状态
        int entrySize = model.getEntryRowCount("taskentity");
        if (entrySize > 0) {
            entry.selectRows(0);
        }

    }

    /**
     * Same flow as setTaskEntryEfficiency but for the handleentity grid sorted by task count,
     * highest first; finishtotal gets the raw count and handlecount the summed coefficient
     * (taskamount) rounded half up to two places.
     */
    private void setTaskEntryCount(Date startDate, Date endDate, Long scid, String groupId) {
        // 根据开始时间,截至时间和SSCID获取某段时间内共享中心处理任务数据
        DataSet ds = getTaskCountSet(startDate, endDate, scid, groupId).orderBy(new String[]{"taskcount desc"});
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("handleentity");
        int rank = 1;
        for (Row row : ds) {
            Long personid = row.getLong("personid");
            Integer taskcount = row.getInteger("taskcount");
            Object coefficient = row.get("taskamount");
            coefficient = new BigDecimal(coefficient.toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
            int rowKey = model.createNewEntryRow("handleentity");
            model.setValue("handlerank", rank++, rowKey);
            model.setValue("taskuser", personid, rowKey);
            model.setValue("finishtotal", taskcount, rowKey);
            model.setValue("handlecount", coefficient, rowKey);
        }
        model.endInit();
        this.getView().updateView("handleentity");
        EntryGrid entry = this.getControl("handleentity");
        // 设置默认行选中状态
        int entrySize = model.getEntryRowCount("handleentity");
        if (entrySize > 0) {
            entry.selectRows(0);
        }
    }

    /**
     * Description: <br>
     *
     * @param startDate 开始日期
     * @param endDate   截至日期
     * @param scid      共享中心id
     * @return DataSet(personid,taskcount,taskamount,costwaittime,taskefficiency)
     */
    private DataSet getTaskCountSet(Date startDate, Date endDate, Long scid, String usergroupId) {
        // Today's bounds serve only to detect the default window: when startDate equals today's
        // day-start minus six days and endDate equals today's day-end, the precomputed set is
        // returned without querying. Any other range, even one shifted by a second, goes to the
        // live query below.
        Date nowDate = new Date();
        Date todayStart = null;
        Date todayEnd = null;
        try {
            todayStart = DateUtil.getCurDateForm(nowDate, true);
            todayEnd = DateUtil.getCurDateForm(nowDate, false);
        } catch (ParseException e) {
            // A date normalising failure becomes a system-error KDException rather than a fallback
            // date.
            throw new KDException(e, BosErrorCode.systemError);
        }

        // 查询截至今天的最近7天数据时使用缓存数据
        int start = startDate.compareTo(DateUtil.addDay(todayStart, -6));
        int end = endDate.compareTo(todayEnd);

        // The admin flag written by setGroup; a missing entry parses as false, which adds the
        // manage-group restriction below.
        boolean isSysAdminAndAllRight = Boolean.parseBoolean(this.getPageCache().get("isSysAdminAndAllRight"));

        if (start == 0 && end == 0) {
            // The cached set is built with the same group and admin inputs; callers read personid,
            // taskcount, taskamount and taskefficiency from either branch.
            return TaskIndexDataUtil.getTaskCountSet(scid, usergroupId, isSysAdminAndAllRight);
        }

        // 构造查询条件
        List<QFilter> qfList = new ArrayList<>();
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", scid);
        // The range applies to completion time on the history entity, so a task counts in the
        // range in which it was finished.
        QFilter receivetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        // Only rows with pool type 2 and ishandled 0 are counted, and sampled quality-check tasks
        // and automatically processed tasks are left out.
        QFilter pooltypeFilter = new QFilter("pooltype", "=", '2');
        QFilter ishandledFilter = new QFilter("ishandled", "=", '0');
        //忽略抽检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        //忽略自动流程处理的任务
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        qfList.add(shareCenterFilter);
        qfList.add(receivetimeFilter);
        qfList.add(pooltypeFilter);
        qfList.add(ishandledFilter);
        qfList.add(notQuaCheckTask);
        qfList.add(notAutoProcess);

        // A concrete group id narrows to that group. With the -1 no-limit choice admins see all
        // groups, while other users are limited to tasks with a non-zero group that is among the
        // groups UserGroupUtil reports they manage.
        if (usergroupId != null && !"-1".equals(usergroupId)) {
            QFilter groupFilter = new QFilter("usergroup.id", "=", Long.parseLong(usergroupId));
            qfList.add(groupFilter);
        } else {
            if (!isSysAdminAndAllRight) {
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
                String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(String.valueOf(scid), currUserId);
                QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
                qfList.add(leaderGroupFilter);
                qfList.add(leaderGroupFilter2);
            }

        }

        // 构造查询内容
        String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime";

        // The query name is this class name plus a suffix; only four columns are selected because
        // the grouping below needs just person, coefficient, pool type and wait time.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "setTaskEntryCount",
                completentityName, selectFields, qfList.toArray(new QFilter[0]), null);
        // Zero coefficients count as 1 and null or zero wait times as 0.02 before grouping per
        // person, so missing wait times never produce a zero divisor. Example: three tasks with
        // coefficients 0, 2, 1.5 and wait times 0, 2, null give taskcount 3, taskamount 4.5 and
        // costwaittime 2.04.
        ds = ds.select(new String[]{"personid", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "pooltype",
                "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime"}).groupBy(new String[]{"personid"}).count("taskcount").sum("coefficient", "taskamount").sum("costwaittime").finish();
        // Efficiency is summed coefficient over summed wait time, cast to decimal; with the
        // example above 4.5 / 2.04 ≈ 2.206, which the efficiency grid shows as 2.21.
        ds = ds.select(new String[]{"personid", "taskcount", "taskamount", "costwaittime", "cast(case when taskcount=0 then 0 else taskamount/costwaittime end as decimal) as taskefficiency"});
        return ds;
    }

    /**
     * 获取今日或本月数据
     *
     * @return
     */
    private Map<String, Date> getTodayandThismonthDate() {

        // With isTodayTask "true" the map holds today's day-start and day-end; with "false" it
        // runs from the first day of this month at day-start up to the current moment. Any other
        // flag value leaves the map empty, so callers get null for both keys.
        Map<String, Date> dateMap = new HashMap<>();
        String isTodayTaskStr = this.getPageCache().get(this.isTodayTask);

        try {
            Date nowDate = new Date();
            if ("true".equals(isTodayTaskStr)) {
                dateMap.put("startDate", DateUtil.getCurDateForm(nowDate, true));
                dateMap.put("endDate", DateUtil.getCurDateForm(nowDate, false));
            } else if ("false".equals(isTodayTaskStr)) {
                Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
                dateMap.put("startDate", DateUtil.getCurDateForm(firstDay, true));
                dateMap.put("endDate", nowDate);
            }
            return dateMap;
        } catch (ParseException e1) {
            throw new KDException(e1, BosErrorCode.systemError);
        }
    }

    private void setTodayOrMonthTaskNew(Date startDate, Date endDate, Long sscid) {
        // Counters come from TaskIndexDataUtil.getIndexData, using today_ or curmonth_ keys by the
        // period flag; a missing key shows as 0 and a null map leaves the labels and cached
        // filters untouched.
        String isTodayTaskStr = this.getPageCache().get(this.isTodayTask);
        String usergroupId = getCurrentGroup();
        boolean isSysAdminAndAllRight = Boolean.parseBoolean(this.getPageCache().get("isSysAdminAndAllRight"));
        Map<String, Long> dataMap = TaskIndexDataUtil.getIndexData(sscid, usergroupId, isSysAdminAndAllRight);
        if (dataMap == null) {
            return;
        }

        // 任务分配数量
        Long distributed = 0L;
        // 任务完成数量
        Long receivecomplete = 0L;
        // 任务完成
        Long complete = 0L;

        if ("true".equals(isTodayTaskStr)) {
            distributed = dataMap.get("today_distributed");
            distributed = distributed == null ? 0L : distributed;
            receivecomplete = dataMap.get("today_receivecomplete");
            receivecomplete = receivecomplete == null ? 0L : receivecomplete;
            complete = dataMap.get("today_complete");
            complete = complete == null ? 0L : complete;
        } else if ("false".equals(isTodayTaskStr)) {
            distributed = dataMap.get("curmonth_distributed");
            distributed = distributed == null ? 0L : distributed;
            receivecomplete = dataMap.get("curmonth_receivecomplete");
            receivecomplete = receivecomplete == null ? 0L : receivecomplete;
            complete = dataMap.get("curmonth_complete");
            complete = complete == null ? 0L : complete;
        }

        Label distributedLabel = this.getControl("distributed");
        distributedLabel.setText(distributed + "");
        Label receivecompleteLabel = this.getControl("receivecomplete");
        receivecompleteLabel.setText(receivecomplete + "");
        Label completeLabel = this.getControl("complete");
        completeLabel.setText(complete + "");

        // Font-colour metadata: a zero counter is shown light grey and a non-zero one dark grey;
        // only distributed and complete are recoloured.
        Map lightGrey = new HashMap(2);
        lightGrey.put("fc","#bbbbbb");

        Map darkGrey =new HashMap(2);
        darkGrey.put("fc","#666666");

        if(Long.compare(distributed,0) == 0){
            this.getView().updateControlMetadata("distributed", lightGrey);
        }else{
            this.getView().updateControlMetadata("distributed", darkGrey);
        }

        if(Long.compare(complete,0) == 0){
            this.getView().updateControlMetadata("complete", lightGrey);
        }else{
            this.getView().updateControlMetadata("complete", darkGrey);
        }

        // The drill-down filters are refreshed together with the counters, so a click opens the
        // same period and group that the labels show.
        setTodayOrMonthFilterCache(startDate, endDate, sscid, usergroupId);
    }

    /**
     * 生成运营首页-TD待办任务
     *
     * @param sscid
     */
    private void setToDoTaskNew(Long sscid, String usergroupId) {

        // Missing counts become 0: a null Long joined with "" gives "null", which toLong maps to
        // its default 0. The same precomputed map serves all four to-do labels, and the drill-down
        // filters are cached afterwards.
        boolean isSysAdminAndAllRight = Boolean.parseBoolean(this.getPageCache().get("isSysAdminAndAllRight"));

        Map<String, Long> dataMap = TaskIndexDataUtil.getIndexData(sscid, usergroupId, isSysAdminAndAllRight);
        if (dataMap == null) {
            return;
        }

        // 进行中任务
        long processing = NumberUtils.toLong(dataMap.get("processing") + "", 0l);
        // 超期任务 ：进行中的任务
        long expire = NumberUtils.toLong(dataMap.get("expire") + "", 0l);
        // 待分配任务 ： 待分配池的任务
        long tobeassigned = NumberUtils.toLong(dataMap.get("tobeassigned") + "", 0l);
        // 无账上传任务 ： 无账上传池的任务
        long touploadimage = NumberUtils.toLong(dataMap.get("touploadimage") + "", 0l);

        Label processingLabel = this.getControl("processing");
        processingLabel.setText(processing + "");
        Label expireLabel = this.getControl("expire");
        expireLabel.setText(expire + "");
        Label tobeassignedLabel = this.getControl("tobeassigned");
        tobeassignedLabel.setText(tobeassigned + "");
        Label touploadimageLabel = this.getControl("touploadimage");
        touploadimageLabel.setText(touploadimage + "");

        // 设置缓存中的待办任务过滤器
        setToDOTaskFilterCache(sscid);
    }

    /**
     * Description: 设置处理数量统计表格<br>
     *
     * @param timenode chart
     */
    private void updateHandleChart(Date timenode) {
        // Each call starts with clearData and then recreates the x-axis, the y-axis and both
        // series, so every redraw builds the full chart again.
        Chart customchart = this.getControl("handlechart");
        // 1.清空数据
        customchart.clearData();
        // 2.边距
        customchart.setMargin(Position.bottom, "45px");
        customchart.setMargin(Position.left, "26px");
        // 3.图例位置
        customchart.setLegendAlign(XAlign.center, YAlign.bottom);
        // 4.图例不可选
        customchart.setLegendPropValue("selectedMode", Boolean.FALSE);
        // 5.是否显示tooltip
        customchart.setShowTooltip(true);
        // 6.设置横坐标刻度
        setHandlechartXaxisTick(customchart);
        // 7.设置数据series
        this.setHandleChartData(customchart, timenode);
    }

    /**
     * 查询处理数量的数据
     *
     * @param date
     */
    private List<Integer[]> getHandleChartData(Date date) {

        // Counts in-process tasks (pool type 1) of the selected share center per receive-time age
        // bucket relative to date, querying a total and an overdue count for each bucket; the
        // not-overdue count is their difference. The result is three arrays of seven numbers, in
        // the order total, overdue, not overdue.
        if (date == null) {
            date = new Date();
        }

        String scidStr = (String) this.getModel().getValue("sharecenter");
        Long scid = Long.valueOf(scidStr);
        String groupId = getCurrentGroup();
        boolean isSysAdminAndAllRight = Boolean.parseBoolean(this.getPageCache().get("isSysAdminAndAllRight"));

        QFilter shareCenterFilter = new QFilter("sscid.id", "=", scid);
        QFilter processingFilter = new QFilter("pooltype", "=", "1");
        //忽略抽检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

        /*查询超期任务ID*/
        List<Long> outOfDateList = new ArrayList<>(16);
        // Overdue ids are fetched once, under the same share center, pool, sampling and group
        // filters, and then reused as an id-in filter in every bucket's overdue query.
        QFilter outDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());
        //组条件
        QFilter groupFilter = null;
        QFilter[] filters = null;
        // The group restriction mirrors getTaskCountSet: a concrete id filters to that group, a
        // non-admin with -1 is limited to non-zero groups they manage, and an admin with -1 gets
        // no group filter (the slot stays null).
        if (groupId != null && !"-1".equals(groupId)) {
            groupFilter = new QFilter("usergroup.id", "=", Long.parseLong(groupId));
        } else {
            if (!isSysAdminAndAllRight) {
                groupFilter = new QFilter("usergroup.id", "!=", 0L);
                String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(String.valueOf(scid), currUserId);
                QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
                groupFilter.and(leaderGroupFilter2);
            }
        }

        filters = new QFilter[]{
                shareCenterFilter,
                processingFilter,
                //忽略抽检任务
                notQuaCheckTask,
                //超期
                outDateFilter,
                groupFilter
        };
        // task_task 表中我们只需要业务id，所以这里只返回业务id的值。
        try (DataSet outDateDataSet = QueryServiceHelper.queryDataSet("queryOutOfDateObject", entityName,
                "id", filters, null)) {
            // A failure while reading overdue ids is only logged; the list keeps whatever was read
            // and the buckets are still counted.
            if (outDateDataSet != null) {
                for (Row row : outDateDataSet) {
                    outOfDateList.add(row.getLong("id"));
                }
            }
        } catch (Exception e) {
            // 查询超期任务异常进行捕获
            log.error("查询超期任务ID出错:" + e.getMessage(), e);
        }
        /*查询超期任务ID end*/

        QFilter outOfDateFilter = new QFilter("id", "in", outOfDateList);

        // Bucket edges go back 3, 7, 10, 15, 20 and 30 days from date; each filter is open at the
        // older edge and closed at the newer one, so a task received exactly 3 days before date
        // falls in the 4-7 day bucket, and the last bucket takes everything at or before 30 days.
        Date threeDate = DateUtil.addDay(date, -3);
        Date seventhDate = DateUtil.addDay(date, -7);
        Date tenthDate = DateUtil.addDay(date, -10);
        Date fifthDate = DateUtil.addDay(date, -15);
        Date twentyDate = DateUtil.addDay(date, -20);
        Date monthDate = DateUtil.addDay(date, -30);
        QFilter threedayFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{threeDate, date});
        QFilter seventhdayFilter = QFilter.of("receivetime > ? and receivetime <= ?",
                new Object[]{seventhDate, threeDate});
        QFilter tenthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{tenthDate, seventhDate});
        QFilter fifthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{fifthDate, tenthDate});
        QFilter twentFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{twentyDate, fifthDate});
        QFilter monthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{monthDate, twentyDate});
        QFilter gtmonthFilter = QFilter.of("receivetime <= ? ", new Object[]{monthDate});
        DataSet dataSet0_3 = null;//查询3天以内任务(包含超期任务和非超期任务)
        DataSet oodDataSet0_3 = null;//查询3天以内超期任务
        DataSet dataSet3_7 = null;//查询7天以内数据(时间范围 【3,7)
        DataSet oodDataSet3_7 = null;// 查询7天以内【超期】的数据
        DataSet dataSet7_10 = null;//查询10天以内数据(时间范围 【7,10)
        DataSet oodDataSet7_10 = null;// 查询10天以内【超期】的数据
        DataSet dataSet10_15 = null;//查询15天以内数据(时间范围 【10,15)
        DataSet oodDataSet10_15 = null;// 查询15天以内【超期】的数据
        DataSet dataSet15_20 = null;//查询20天以内数据(时间范围 【15,20)
        DataSet oodDataSet15_20 = null;// 查询20天以内【超期】的数据
        DataSet dataSet20_30 = null;//查询一个月以内数据(时间范围 【20,30)
        DataSet oodDataSet20_30 = null;// 查询一个月以内【超期】的数据
        DataSet dataSet30_xx = null;//查询一个月以上数据(时间范围> 30)
        DataSet oodDataSet30_xx = null;// 查询一个月以上【超期】的数据
        List<Integer[]> chartDataList = new ArrayList<>();

        try {
            QFilter[] filters0_3 = {threedayFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters0_3 = {threedayFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet0_3 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData",
                    entityName, "id", filters0_3, null);
            oodDataSet0_3 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData",
                    entityName, "id", oodFilters0_3, null);
            // Each DataSet is counted by id, and the bucket total minus the bucket overdue count
            // gives the not-overdue bar. Example: 12 tasks in the first bucket with 5 overdue give
            // 12, 5 and 7.
            int count0_3 = dataSet0_3.count("id", false);
            int oodCount0_3 = oodDataSet0_3.count("id", false);
            int iodCount0_3 = count0_3 - oodCount0_3;

            QFilter[] filters3_7 = {seventhdayFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters3_7 = {seventhdayFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet3_7 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters3_7, null);
            oodDataSet3_7 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters3_7, null);
            int count3_7 = dataSet3_7.count("id", false);
            int oodCount3_7 = oodDataSet3_7.count("id", false);
            int iodCount3_7 = count3_7 - oodCount3_7;

            QFilter[] filters7_10 = {tenthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters7_10 = {tenthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet7_10 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters7_10, null);
            oodDataSet7_10 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters7_10, null);
            int count7_10 = dataSet7_10.count("id", false);
            int oodCount7_10 = oodDataSet7_10.count("id", false);
            int iodCount7_10 = count7_10 - oodCount7_10;

            QFilter[] filters10_15 = {fifthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters10_15 = {fifthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet10_15 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters10_15, null);
            oodDataSet10_15 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters10_15, null);
            int count10_15 = dataSet10_15.count("id", false);
            int oodCount10_15 = oodDataSet10_15.count("id", false);
            int iodCount10_15 = count10_15 - oodCount10_15;

            QFilter[] filters15_20 = {twentFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters15_20 = {twentFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet15_20 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters15_20, null);
            oodDataSet15_20 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters15_20, null);
            int count15_20 = dataSet15_20.count("id", false);
            int oodCount15_20 = oodDataSet15_20.count("id", false);
            int iodCount15_20 = count15_20 - oodCount15_20;

            QFilter[] filters20_30 = {monthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters20_30 = {monthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet20_30 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters20_30, null);
            oodDataSet20_30 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters20_30, null);
            int count20_30 = dataSet20_30.count("id", false);
            int oodCount20_30 = oodDataSet20_30.count("id", false);
            int iodCount20_30 = count20_30 - oodCount20_30;

            QFilter[] filters30_xx = {gtmonthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
            QFilter[] oodFilters30_xx = {gtmonthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
            dataSet30_xx = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters30_xx, null);
            oodDataSet30_xx = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters30_xx, null);
            int count30_xx = dataSet30_xx.count("id", false);
            int oodCount30_xx = oodDataSet30_xx.count("id", false);
            int iodCount30_xx = count30_xx - oodCount30_xx;


            // Positions 0 to 6 of each array line up with the seven x-axis categories from
            // setHandlechartXaxisTick.
            Integer[] dataSum = {count0_3, count3_7, count7_10, count10_15, count15_20, count20_30, count30_xx};
            Integer[] oodData = {oodCount0_3, oodCount3_7, oodCount7_10, oodCount10_15, oodCount15_20, oodCount20_30, oodCount30_xx};
            Integer[] iodData = {iodCount0_3, iodCount3_7, iodCount7_10, iodCount10_15, iodCount15_20, iodCount20_30, iodCount30_xx};

            chartDataList.add(dataSum);
            chartDataList.add(oodData);
            chartDataList.add(iodData);
            return chartDataList;

        } catch (Exception e) {
            log.error("TaskBusinessManageIndexPlugin_updateHandleChart", e);
        } finally {
            if (dataSet0_3 != null) {
                dataSet0_3.close();
            }
            if (dataSet3_7 != null) {
                dataSet3_7.close();
            }
            if (dataSet7_10 != null) {
                dataSet7_10.close();
            }
            if (dataSet10_15 != null) {
                dataSet10_15.close();
            }
            if (dataSet15_20 != null) {
                dataSet15_20.close();
            }
            if (dataSet20_30 != null) {
                dataSet20_30.close();
            }
            if (dataSet30_xx != null) {
                dataSet30_xx.close();
            }
        }
        chartDataList.add(new Integer[]{0, 0, 0, 0, 0, 0, 0});
        chartDataList.add(new Integer[]{0, 0, 0, 0, 0, 0, 0});
        chartDataList.add(new Integer[]{0, 0, 0, 0, 0, 0, 0});
        return chartDataList;
    }

    /**
     * 根据缓存获取图表信息
     *
     * @return
     */
    private List<Integer[]> getHandleChartDataNew() {

        // Today's chart comes from TaskIndexDataUtil.getIndexChartData for the same share center,
        // group and admin flag, in the same total, overdue, not-overdue layout that
        // setHandleChartData reads.
        String scidStr = (String) this.getModel().getValue("sharecenter");
        Long scid = Long.valueOf(scidStr);
        List<Integer[]> chartDataList = new ArrayList<>();

        String usergroupId = getCurrentGroup();
        boolean isSysAdminAndAllRight = Boolean.parseBoolean(this.getPageCache().get("isSysAdminAndAllRight"));

        chartDataList = TaskIndexDataUtil.getIndexChartData(scid, usergroupId, isSysAdminAndAllRight);

        return chartDataList;
    }

    /**
     * Description: <br>
     *
     * @param customchart
     */
    private void setHandleChartData(Chart customchart, Date timenode) {
        // 1.y轴设置
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("任务数", "TaskBusinessManageIndexPlugin_2", "ssc-task-formplugin", new Object[0]),
                AxisType.value);

        // Both series share this stack name, so overdue bars sit on top of the not-overdue ones
        // and each column's height is the bucket total.
        String stack = ResManager.loadKDString("总量", "TaskBusinessManageIndexPlugin_3", "ssc-task-formplugin", new Object[0]);
        // 2.x轴 series1 series2
        // 未超期
        BarSeries seriesNormal = customchart.createBarSeries(ResManager.loadKDString("未超期", "TaskBusinessManageIndexPlugin_4", "ssc-task-formplugin", new Object[0]));
        seriesNormal.setBarWidth("20%");
        seriesNormal.setStack(stack);
        seriesNormal.setColor("#2EC6C8");
        seriesNormal.getLabel().setShow(false);

        List<Integer[]> charDataList = new ArrayList<>();

        // 图表数据是否是今日数据
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and reparsing with yyyy-MM-dd strips the time of day, so any time on the
        // current date counts as today; when parsing fails, result stays 0 and the today path is
        // taken.
        Date curDate = null;
        Date chooseDate = null;
        try {
            curDate = format.parse(format.format(new Date()));
            chooseDate = format.parse(format.format(timenode));
        } catch (ParseException e) {
            log.error("TaskBusinessManageIndexPlugin.setHandleChartData error:" + e.getMessage(), e);
        }

        int result = 0;
        if (curDate != null && chooseDate != null) {
            result = curDate.compareTo(chooseDate);
        }

        // Today uses the precomputed chart data; any other day runs the live per-bucket queries in
        // getHandleChartData.
        charDataList = result == 0 ? getHandleChartDataNew() : getHandleChartData(timenode);

        // 总数
        Integer[] dataSum = charDataList.get(0);
        // 超期
        Integer[] oodData = charDataList.get(1);
        // 未超期
        Integer[] iodData = charDataList.get(2);


        seriesNormal.setData(iodData);

        // 已超期
        BarSeries seriesOverdue = customchart
                .createBarSeries(ResManager.loadKDString("已超期", "TaskBusinessManageIndexPlugin_5", "ssc-task-formplugin", new Object[0]));
        seriesOverdue.setBarWidth("20%");
        seriesOverdue.setStack(stack);
        seriesOverdue.setColor("#FD6C6A");

        seriesOverdue.setData(oodData);
        // 3.当数值在柱状图上显示时
        List<Object> path = new ArrayList<>();
        path.add("label");
        path.add("normal");
        path.add("formatter");
        seriesOverdue.addFuncPath(path);
        // The label formatter is JavaScript with the totals written in as an array literal, so
        // each overdue bar, which is on top of the stack, is labelled with its bucket total.
        // Example: totals [12, 3, 0, 0, 0, 0, 1] label the first column 12.
        String formatter = "(function(params){var retVal = '';var dataSum =" + Arrays.toString(dataSum) + ";retVal += dataSum[params.dataIndex]; return retVal;})";
        seriesOverdue.getLabel().setFormatter(formatter);

        // 4.y轴设置
        // y最大值、间隔动态计算
        // 总量最大值
        int baseParam;
        // The y maximum is the largest total rounded up to a step chosen by size, split into five
        // intervals. Examples: 237 uses step 50 and gives 250 with interval 50; 200 is a multiple
        // of 50 and stays 200 with interval 40; 0 uses step 25 and gives 25 with interval 5.
        int maxTask = Collections.max(Arrays.asList(dataSum));
        if (maxTask <= 100) {
            baseParam = 25;
        } else if (maxTask > 100 && maxTask <= 500) {
            baseParam = 50;
        } else if (maxTask > 500 && maxTask <= 1000) {
            baseParam = 100;
        } else if (maxTask > 1000 && maxTask <= 5000) {
            baseParam = 500;
        } else if (maxTask > 5000 && maxTask <= 10000) {
            baseParam = 1000;
        } else if (maxTask > 10000 && maxTask <= 50000) {
            baseParam = 5000;
        } else if (maxTask > 50000 && maxTask <= 100000) {
            baseParam = 10000;
        } else {
            baseParam = 50000;
        }
        int yMaxValue = maxTask != 0 && maxTask % baseParam == 0 ? maxTask : (Math.floorDiv(maxTask, baseParam) + 1)
                * baseParam;
        // yMaxValue is always a multiple of its step and every step is a multiple of 5, so this
        // integer division is exact.
        int interval = yMaxValue / 5;
        taskNumberAxis.setMax(yMaxValue);
        taskNumberAxis.setInterval(interval);

        // 5.y轴刻度
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        // 6.设置线的颜色
        setLineColor(taskNumberAxis, "#666666");
        // This replaces the axisLine value just set by setLineColor with the tick map (interval 0,
        // show false), so the y-axis line ends up with that map.
        taskNumberAxis.setPropValue("axisLine", axisTick);

        customchart.bindData(null);
    }

    /**
     * Description: 功能描述：设置x轴刻度 <br>
     */
    private Axis setHandlechartXaxisTick(Chart customchart) {
        // Seven category labels in the same order as the bucket arrays: within 3 days, 4-7, 8-10,
        // 11-15, 16-20 and 21-30 days, and over a month. Ticks are hidden and the axis line gets
        // the same colour as the y-axis.
        Axis xaxis = customchart.createXAxis(null, AxisType.category);
        // 横坐标刻度
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        xaxis.setPropValue("axisTick", axisTick);

        List<String> xDimensions = new ArrayList<>();
        xDimensions.add(ResManager.loadKDString("3天以内", "TaskScheduleFormRpt_3", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("4-7天", "TaskScheduleFormRpt_4", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("8-10天", "TaskScheduleFormRpt_5", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("11-15天", "TaskScheduleFormRpt_6", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("16-20天", "TaskScheduleFormRpt_7", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("21-30天", "TaskScheduleFormRpt_8", "ssc-task-formplugin", new Object[0]));
        xDimensions.add(ResManager.loadKDString("1个月以上", "TaskScheduleFormRpt_9", "ssc-task-formplugin", new Object[0]));

        xaxis.setCategorys(xDimensions);

        // 设置线的颜色
        setLineColor(xaxis, "#666666");

        return xaxis;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Each counter click opens the task list with parameters naming the source, the share
        // center, the pool type, the cached serialized filter and the current group; most branches
        // return early when no share center is selected.
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        // 今日/本月已完成/每天已完成
        if ("distributed".equals(key)) {
            // The distributed counter passes no share center or cached filter, only a type, a date
            // marker and the group.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("type", "1");
            paramMap.put("date", "isToday");
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        }else if ("receivecomplete".equals(key)){
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            paramMap.put("sscid", scidStr);
            paramMap.put("pooltype", "2");
            paramMap.put("isToday", getPageCache().get(this.isTodayTask));
            paramMap.put("opr", "receivecomplete");
            paramMap.put("qfilter", getPageCache().get(RECEIVECOMPLETE_TASK_FILTER_TAG));
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        } else if ("complete".equals(key)) {
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            paramMap.put("sscid", scidStr);
            paramMap.put("pooltype", "2");
            paramMap.put("isToday", getPageCache().get(this.isTodayTask));
            paramMap.put("opr", "complete");
            paramMap.put("qfilter", getPageCache().get(COMPLETE_TASK_FILTER_TAG));
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);

        } else if ("processing".equals(key)) {// 进行中任务
            Map<String, Object> paramMap = new HashMap<>();
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            paramMap.put("pooltype", "1");
            paramMap.put("sscid", scidStr);
            paramMap.put("qfilter", getPageCache().get(PROCESSING_TASK_FILTER_TAG));
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        } else if ("tobeassigned".equals(key)) {// 待分配任务
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            paramMap.put("sscid", scidStr);
            paramMap.put("pooltype", "0");
            paramMap.put("qfilter", getPageCache().get(TOBEASSIGNED_TASK_FILTER_TAG));
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        } else if ("touploadimage".equals(key)) {// 无账上传任务
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            paramMap.put("sscid", scidStr);
            paramMap.put("qfilter", getPageCache().get(TOUPLOADIMAGE_TASK_FILTER_TAG));
            paramMap.put("pooltype", "3");
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        } else if ("expire".equals(key)) {// 已超期任务
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("sources", "TaskBusinessManageIndexPlugin");
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            paramMap.put("sscid", scidStr);
            // 是否普通过滤的超期
            paramMap.put("expire", "2");

            // Expired tasks use the in-process pool and the same base filter as the processing
            // click; only the extra expire parameter differs.
            paramMap.put("pooltype", "1");
            paramMap.put("qfilter", getPageCache().get(EXPIRED_TASK_FILTER_TAG));
            paramMap.put("usergroupid", this.getCurrentGroup());
            openNewForm(paramMap);
        } else if ("sharecenter".equals(key)) {
            // 共享中心-选择事件
        } else if ("refreshbtn".equalsIgnoreCase(key)) {
            // The index data is recomputed first, so the to-do counters and today's chart read
            // below come from the new run.
            IndexDataAutoCalculateTask task = new IndexDataAutoCalculateTask();
            // 同步更新缓存
            task.execute(null, null);

            String sscId = (String) this.getModel().getValue(SHARECENTER);
            String groupId = this.getCurrentGroup();

            // 工作量统计
            Tab dateTab = this.getControl("tabap");
            // The period tab is reset to today and the ranking tab to efficiency; selectTab is
            // used when the tab is already current and activeTab otherwise.
            String dateCurTab = dateTab.getCurrentTab();
            if ("todaybtn".equals(dateCurTab)) {
                dateTab.selectTab("todaybtn");
            } else {
                dateTab.activeTab("todaybtn");
            }

            // 处理对量统计
            Tab taskDealTab = this.getControl("tabap1");
            String taskCurTab = taskDealTab.getCurrentTab();
            if ("avgbtn".equals(taskCurTab)) {
                taskDealTab.selectTab("avgbtn");
            } else {
                taskDealTab.activeTab("avgbtn");
            }

            // 刷新待办任务和日期
            setToDoTaskNew(Long.valueOf(sscId), groupId);
            // setInitialViewDate resets the time node to today's day-end, so the chart redrawn
            // next takes the precomputed today path.
            setInitialViewDate();

            // 统计分析
            Date timeNode = (Date)this.getModel().getValue("timenode");
            try {
                timeNode = DateUtil.getCurDateForm(timeNode, false);
            } catch (ParseException e) {
                throw new KDException(BosErrorCode.fulltextException, e);
            }
            updateHandleChart(timeNode);
        }
    }

    /**
     * Description: <br>
     *
     * @param paramMap
     */
    private void openNewForm(Map<String, Object> paramMap) {
        // The view permission on the task administration list is checked with this dashboard's own
        // permission item; without it a confirm box is shown and nothing opens. Otherwise the list
        // opens as a new main tab with the click parameters as custom params, and
        // setHasRight(true) is set after that check.
        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(DYNAMIC_TASK_ADMIN);
        String permItem = this.getView().getFormShowParameter().getPermissionItemId();
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), bizAppId, DYNAMIC_TASK_ADMIN, permItem);
        if (!hasPerm) {
            this.getView().showConfirm(ResManager.loadKDString("无“任务管理列表”查看权限", "TaskBusinessManageIndexPlugin_20", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
            return;
        }
        ListShowParameter parameEdit = new ListShowParameter();
        parameEdit.setFormId(DYNAMIC_TASK_ADMIN);
        parameEdit.setBillFormId("task_task");
        parameEdit.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameEdit.getOpenStyle().setTargetKey("_submaintab_");
        parameEdit.setCaption(ResManager.loadKDString("任务管理", "TaskBusinessManageIndexPlugin_13", "ssc-task-formplugin", new Object[0]));
        parameEdit.setCustomParams(paramMap);
        parameEdit.setHasRight(true);
        this.getView().showForm(parameEdit);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is examined, and a null new value ends handling.
        // A share-center change reloads the groups before the full view so the group combo matches
        // the new center; a time-node change redraws only the chart, date-range changes redraw
        // only the ranking, and a group change reloads everything.
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null ) {
            return;
        }

        // 共享中心改变
        if ("sharecenter".equals(propertyName)) {
            long orgId = NumberUtils.toLong(getCurrentOrgId(), -1);
            Long userId = getCurrentUserId();
            this.setGroup(orgId, userId);
            this.setInitialViewNew((String) newValue);
        } else if ("timenode".equals(propertyName)) {
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Date timenode = (Date) this.getModel().getValue("timenode");
            if (timenode == null) {
                return;
            }
            try {
                timenode = DateUtil.getCurDateForm(timenode, false);
            } catch (ParseException e1) {
                timenode = new Date();
                log.error("", e1);
            }
            updateHandleChart(timenode);
            this.getView().updateView("handlechart");

        } else if ("daterangenum_startdate".equals(propertyName)) {
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }

            Date startDate = (Date) newValue;
            Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
            // No end date yet, or a start after the end, leaves the ranking unchanged without a
            // message.
            if (endDate == null || startDate.compareTo(endDate) > 0) {
                return;
            }

            try {
                startDate = DateUtil.getCurDateForm(startDate, true);
                endDate = DateUtil.getCurDateForm(endDate, false);
            } catch (Exception e2) {
                throw new KDException(e2, BosErrorCode.systemError);
            }

            setTaskHandlepropertyChanged(startDate, endDate);
        } else if ("daterangenum_enddate".equals(propertyName)) {
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }

            Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
            Date endDate = (Date) newValue;
            if (startDate == null || startDate.compareTo(endDate) > 0) {
                return;
            }

            try {
                startDate = DateUtil.getCurDateForm(startDate, true);
                endDate = DateUtil.getCurDateForm(endDate, false);
            } catch (Exception e2) {
                throw new KDException(e2, BosErrorCode.systemError);
            }

            setTaskHandlepropertyChanged(startDate, endDate);
        } else if ("usergroup".equals(propertyName)) {
            String scid = getCurrentOrgId();
            // setInitialViewNew reads the group back through getCurrentGroup, so every panel, not
            // only the ranking, is reloaded for the new group.
            this.setInitialViewNew(scid);
        }

    }

    /**
     * Description: 选择日期 刷新处理对量统计<br>
     *
     * @param startDate
     * @param endDate
     */
    private void setTaskHandlepropertyChanged(Date startDate, Date endDate) {

        // Shows the grid for the current ranking mode and hides the other before refilling it, so
        // both date-range handlers keep the visible grid in line with the isAvgEfficiency flag.
        boolean isAvgEfficient = Boolean.parseBoolean(this.getPageCache().get(this.isAvgEfficiency));
        String scidStr = (String) this.getModel().getValue("sharecenter");
        if (StringUtils.isEmpty(scidStr)) {
            return;
        }
        Long scid = Long.valueOf(scidStr);
        String groupId = getCurrentGroup();

        if (isAvgEfficient) {

            this.getView().setVisible(Boolean.FALSE, new String[]{"handleentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"taskentity"});

            setTaskEntryEfficiency(startDate, endDate, scid, groupId);
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"handleentity"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"taskentity"});
            setTaskEntryCount(startDate, endDate, scid, groupId);
        }
    }

    /**
     * Description: 设置坐标轴线的颜色
     *
     * @param axix
     * @param color
     */
    private void setLineColor(Axis axix, String color) {
        // Sets axisLine to a lineStyle map holding the colour, replacing any axisLine value set
        // earlier on the same axis.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * 定时逻辑
     */
    @Override
    public void onProgress(ProgressEvent event) {

        // Each tick reloads the whole dashboard for the selected share center, but only after
        // afterCreateNewData has finished its first load and set the tag; ticks before that, or
        // with no user or share center, only report progress.
        if (!"true".equals(this.getPageCache().get(AFTERCREATENEWDATA_TAG))) {
            return;
        }

        int value = 12;
        long userid = RequestContext.get().getCurrUserId();
        String scidStr = (String) this.getModel().getValue("sharecenter");

        if (userid > 0 && !StringUtils.isEmpty(scidStr)) {
            setInitialViewNew(scidStr);
        }

        event.setProgress(value);
    }

    /**
     * Period tabs store their flag before the share-center check, so the choice is kept even when
     * nothing can be loaded; they then refresh the counters and swap the day and month label sets.
     * Ranking tabs store the mode flag, swap the grids and rebuild the ranking for the current
     * date range, showing a tip when either date is missing.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {

        // 今日
        if ("todaybtn".equals(event.getTabKey())) {
            this.getPageCache().put(this.isTodayTask, "true");

            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Long scid = Long.valueOf(String.valueOf(scidStr));
            Map<String, Date> dateMap = getTodayandThismonthDate();
            setTodayOrMonthTaskNew(dateMap.get("startDate"), dateMap.get("endDate"), scid);
            // Day labels (suffix _d) are shown and month labels (suffix _m) hidden, and the day
            // labels get their texts here; the month branch below does the reverse.
            this.getView().setVisible(Boolean.TRUE, new String[]{"pauselabel_d", "expirelabel_d", "rescanlabel_d"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"pauselabel_m", "expirelabel_m", "rescanlabel_m"});
            Label expirelabel = this.getControl("expirelabel_d");
            expirelabel.setText(ResManager.loadKDString("今日完成", "TaskBusinessManageIndexPlugin_14", "ssc-task-formplugin", new Object[0]));
            Label rescanlabel = this.getControl("rescanlabel_d");
            rescanlabel.setText(ResManager.loadKDString("今日累计完成", "TaskBusinessManageIndexPlugin_15", "ssc-task-formplugin", new Object[0]));

        } else if ("thismonthbtn".equals(event.getTabKey())) {// 本月
            this.getPageCache().put(this.isTodayTask, "false");

            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            Long scid = Long.valueOf(scidStr);
            Map<String, Date> dateMap = getTodayandThismonthDate();
            setTodayOrMonthTaskNew(dateMap.get("startDate"), dateMap.get("endDate"), scid);
            this.getView().setVisible(Boolean.FALSE, new String[]{"pauselabel_d", "expirelabel_d", "rescanlabel_d"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"pauselabel_m", "expirelabel_m", "rescanlabel_m"});
            Label expirelabel = this.getControl("expirelabel_m");
            expirelabel.setText(ResManager.loadKDString("本月完成", "TaskBusinessManageIndexPlugin_16", "ssc-task-formplugin", new Object[0]));
            Label rescanlabel = this.getControl("rescanlabel_m");
            rescanlabel.setText(ResManager.loadKDString("本月累计完成", "TaskBusinessManageIndexPlugin_17", "ssc-task-formplugin", new Object[0]));

        } else if ("avgbtn".equals(event.getTabKey())) {// 单据处理效率
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            this.getPageCache().put(this.isAvgEfficiency, "true");
            this.getView().setVisible(Boolean.FALSE, new String[]{"handleentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"taskentity"});
            // 组织共享中心
            Long scid = Long.valueOf(scidStr);

            // 根据开始时间,截至时间和SSCID获取某段时间内共享中心处理任务数据
            Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
            Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
            if (startDate == null || endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择日期范围！", "TaskBusinessManageIndexPlugin_18", "ssc-task-formplugin", new Object[0]));
                return;
            }
            try {
                // If normalising fails the error is only logged and the dates as picked are used
                // for the ranking.
                startDate = DateUtil.getCurDateForm(startDate, true);
                endDate = DateUtil.getCurDateForm(endDate, false);
            } catch (ParseException e) {
                log.error("DataParse error:" + e.getMessage(), e);
            }

            String groupId = this.getCurrentGroup();
            setTaskEntryEfficiency(startDate, endDate, scid, groupId);
        } else if ("handletotalbtn".equals(event.getTabKey())) { // 单据处理总量
            String scidStr = (String) this.getModel().getValue("sharecenter");
            if (StringUtils.isEmpty(scidStr)) {
                return;
            }
            this.getPageCache().put(this.isAvgEfficiency, "false");
            // 添加修改 防止切换时候出现无法刷新问题
            ContainerAp<Container> conap = new ContainerAp();
            conap.setKey("handleentity");
            conap.setVisible("new");
            this.getView().updateControlMetadata("handleentity", conap.createControl());

            this.getView().setVisible(Boolean.TRUE, new String[]{"handleentity"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"taskentity"});
            // 组织共享中心
            Long scid = Long.valueOf(scidStr);

            // 根据开始时间,截至时间和SSCID获取某段时间内共享中心处理任务数据
            Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
            Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
            if (startDate == null || endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择日期范围！", "TaskBusinessManageIndexPlugin_18", "ssc-task-formplugin", new Object[0]));
                return;
            }
            try {
                startDate = DateUtil.getCurDateForm(startDate, true);
                endDate = DateUtil.getCurDateForm(endDate, false);
            } catch (ParseException e) {
                log.error("DataParse error:" + e.getMessage(), e);
            }

            String groupId = this.getCurrentGroup();
            setTaskEntryCount(startDate, endDate, scid, groupId);
        }

    }

    /**
     * 根据缓存中的条件更新缓存，提供点击待办任务时使用
     *
     * @param sscid
     */
    private void setToDOTaskFilterCache(Long sscid) {

        // 构造查询条件,进行中任务
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // Each to-do tag gets its pool filter combined with the share center and the sampling
        // exclusion, serialized to text for the page cache. The group is not part of these
        // filters; the opened list receives it separately as usergroupid.
        QFilter processingFilter = new QFilter("pooltype", "=", "1");
        // 待分配的任务
        QFilter todoFilter = new QFilter("pooltype", "=", "0");
        // 无账上传待处理的任务
        QFilter touploadimageFilter = new QFilter("pooltype", "=", "3");
        //忽略抽检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

        // copy() is taken before processingFilter is extended on the next line, so the expired
        // filter is built on its own object instead of the one the processing chain extends.
        getPageCache().put(EXPIRED_TASK_FILTER_TAG, processingFilter.copy().and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
        getPageCache().put(PROCESSING_TASK_FILTER_TAG, processingFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
        getPageCache().put(TOBEASSIGNED_TASK_FILTER_TAG, todoFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
        getPageCache().put(TOUPLOADIMAGE_TASK_FILTER_TAG, touploadimageFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
    }

    /**
     * 根据缓存中的条件更新缓存，提供点击使用
     *
     * @param sscid
     */
    private void setTodayOrMonthFilterCache(Date startDate, Date endDate, Long sscid, String groupId) {
        // 构造查询条件,已完成,已归档
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);
        // Receive-complete means received and completed within the period; complete means only
        // completed within it. A concrete group adds a group filter to both, while with the -1
        // choice only the share center limits the tasks.
        QFilter receivetimeFilter = QFilter.of("receivetime >= ? and receivetime <= ?", new Object[]{startDate, endDate});
        //忽略抽检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});

        if (groupId != null && !"-1".equals(groupId)) {
            QFilter groupFilter = new QFilter("usergroup.id", "=", Long.parseLong(groupId));
            getPageCache().put(RECEIVECOMPLETE_TASK_FILTER_TAG, receivetimeFilter.and(completetimeFilter).and(shareCenterFilter).and(notQuaCheckTask).and(groupFilter).toSerializedString());
            getPageCache().put(COMPLETE_TASK_FILTER_TAG, completetimeFilter.and(shareCenterFilter).and(notQuaCheckTask).and(groupFilter).toSerializedString());
        } else {
            // 如果都没选择则仅按共享中心查
            getPageCache().put(RECEIVECOMPLETE_TASK_FILTER_TAG, receivetimeFilter.and(completetimeFilter).and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
            getPageCache().put(COMPLETE_TASK_FILTER_TAG, completetimeFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
        }

    }

    /**
     * Joining with "" turns a null combo value into the text "null"; callers that use
     * NumberUtils.toLong get their default for it.
     */
    String getCurrentOrgId() {
        return this.getModel().getValue(SHARECENTER) + "";
    }

    /**
     * Returns "-1" for the no-limit item, the group id text otherwise, and "null" when the combo
     * has no value.
     */
    String getCurrentGroup() {
        return this.getModel().getValue(USERGROUP) + "";
    }

    /**
     * Parses the request's user id text into a Long; non-numeric text throws
     * NumberFormatException.
     */
    Long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * Stores a boolean as "true"/"false" text, the form Boolean.parseBoolean reads back from the
     * page cache.
     */
    void putIsAdminCache(String key, boolean result) {
        this.getPageCache().put(key, String.valueOf(result));
    }

    /**
     * Cancels opening with a no-permission message when SscUtil finds no share center in which the
     * current user may use this dashboard form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_businessmanageindex", "ssc");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "TaskBusinessManageIndexPlugin_23", "ssc-task-formplugin", new Object[0]));
        }
    }
}
