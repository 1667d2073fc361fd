/*
 * Builds a personal home page for the current user in a shared-service centre: task count cards, a
 * daily chart of overdue versus on-time tasks, a chart of the user's own counts against the
 * department average, and top-five rankings with thumbs-up likes, each in an ordinary and a
 * quality-check variant. preOpenForm cancels the page when the user has no permitted centre, and
 * afterCreateNewData fills the sharecenter combo, resolves a centre, calls refreshData and starts
 * the progress bar. The value selected in sharecenter is the shared state, since getSSCId(false,
 * ...) reads it for most queries, so the combo must be filled before data loads. refreshData draws
 * everything and sets a page-cache flag; onProgress does nothing until that flag is set, then
 * redraws from the current date fields and tab selections. Card clicks turn the matching
 * conditions into one serialized QFilter and open the task list in a new tab.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskIndexDataUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Listens to the progress bar so the page redraws each time onProgress fires, and to tab switches
 * so the charts follow the daily or monthly tab that is selected.
 */
public class TaskSalesIndexPlugin extends AbstractFormPlugin implements ProgresssListener,TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskSalesIndexPlugin.class);
    /**
     * 【任务池】类型为处理中的任务
     */
    private static final QFilter processingFilter = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue());
    /**
     * 【任务池】类型为已完成的任务
     */
    private static final QFilter completFilter = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue());
    /**
     * Selects ordinary tasks, whose qualitysamplelibrary equals the NOTQUACHECKTASK marker;
     * quaCheckTask below takes values greater than that marker, and getCommonFilter uses one or
     * the other.
     */
    private static final QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK);
    /**
     * Same expirestate value that getExpirestateFilter uses for the expirestate card; here it is
     * combined with overduequalityFilter for the overduequality card.
     */
    private static final QFilter expirestateQFilter = new QFilter("expirestate", QCP.equals, "2");
    // 任务状态=(稽核中、整改中、待整改审核)
    private static final QFilter overduequalityFilter = new QFilter("state", QCP.in, new String[]{TaskStateEnum.CHECKING.getValue(), TaskStateEnum.RECTIFYING.getValue(), TaskStateEnum.REVIEW.getValue()});
    // 待稽核
    private static final QFilter pendinghandleFilter = new QFilter("state", QCP.equals, TaskStateEnum.CHECKING.getValue());
    // 暂停:  稽核暂停，整改暂停，整改复查暂停
    private static final QFilter pendingFilter = new QFilter("state", QCP.in, new String[]{TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue()});
    // 待整改
    private static final QFilter pendingreformFilter = new QFilter("state", QCP.equals, TaskStateEnum.RECTIFYING.getValue());
    // 待复检
    private static final QFilter pendingrecheckFilter = new QFilter("state", QCP.equals, TaskStateEnum.REVIEW.getValue());
    // 抽检完成
    private static final QFilter completedqualityFilter = new QFilter("state", QCP.in, new String[]{TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), TaskStateEnum.TO_BE_TRACKED.getValue()});
    /**
     * Selects quality-check tasks, whose qualitysamplelibrary is greater than the NOTQUACHECKTASK
     * marker, as opposed to notQuaCheckTask, which requires equality.
     */
    private static final QFilter quaCheckTask = new QFilter("qualitysamplelibrary", QCP.large_than, TaskFilterEnum.NOTQUACHECKTASK);
    /**
     * Strips the year token and one optional separator on either side of it from the user's date
     * format to get day labels. Example: "yyyy-MM-dd" loses "yyyy-" and becomes "MM-dd";
     * "dd/MM/yyyy" loses "/yyyy" and becomes "dd/MM".
     */
    private static String dailyPatternRegex = "[\\.\\/\\-]?yyyy[\\.\\/\\-]?";
    /**
     * Strips the day token together with one adjoining separator to get month labels. Example:
     * "yyyy-MM-dd" matches the first branch "-dd" and becomes "yyyy-MM"; "dd/MM/yyyy" matches the
     * second branch "dd/" and becomes "MM/yyyy".
     */
    private static String monthlyPatternRegex = "[\\.\\/\\-]d+|d+[\\.\\/\\-]";
    /**
     * Used in place of the derived patterns when the user has no date format; both must match how
     * TaskIndexDataUtil dates are formatted for x-axis lookup.
     */
    private static String defaultDailyPattern = "MM-dd";
    private static String defaultMonthlyPattern = "yyyy-MM";
    /**
     * Placeholder avatar, used when UserServiceHelper returns no avatar path and when
     * updateRanking resets the ranking slots.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";
    private static String entityName = "task_task";
    private static String completentityName = "task_taskhistory";
    /**
     * Result-map keys of getChartDailyData; that method writes the same literals directly, and
     * updateChartDaily reads them through these fields.
     */
    private static String expireNum = "expireNum";
    private static String normalNum = "normalNum";
    /**
     * Page-cache key set to "true" at the end of refreshData; onProgress returns early until it is
     * present, so the bar cannot redraw a page whose data never loaded.
     */
    private static String AFTERCREATENEWDATA_TAG = "aftercreatenewdata_tag";

    /**
     * Registers clicks on the count cards, the tab keys and the ten thumbs-up images; click()
     * dispatches on the control key, so every new card key must be added both here and there.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(new String[]{"sharecenter", "avgday", "avgmonth", "normal", "normallabel", "pause", "pauselabel",
                "expirestate", "expirelabel", "rescan", "rescanlabel", "complet", "completlabel",
                "ranktopfabulous1", "ranktopfabulous2", "ranktopfabulous3", "ranktopfabulous4", "ranktopfabulous5",
                "pendinghandle", "pending", "pendingreform", "pendingrecheck", "overduequality", "completedquality",
                "qualityavgday", "qualityavgmonth", "tasktab", "qualitytab", "tasktab1", "qualitytab1",
                "quaranktopfabulous1", "quaranktopfabulous2", "quaranktopfabulous3", "quaranktopfabulous4", "quaranktopfabulous5"});
        // onProgress runs only after afterCreateNewData calls bar.start().
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * Tab listeners on all four tab containers route to tabSelected; the refresh button goes to
     * click() like the cards.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // tabap holds the ordinary avgday/avgmonth tabs, tabap2 the quality ones, and
        // tabap21/tabap1 the task/quality ranking switch that tabSelected keeps in step.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        Tab tab1 = this.getControl("tabap2");
        tab1.addTabSelectListener(this);
        Tab tab21 = this.getControl("tabap21");
        tab21.addTabSelectListener(this);
        Tab tab22 = this.getControl("tabap1");
        tab22.addTabSelectListener(this);

        // The refresh button is looked up through the view, while the other controls use
        // getControl; both lead to click().
        Button refreshBtn = (Button) this.getView().getControl("refreshbtn");
        refreshBtn.addClickListener(this);
    }

    /**
     * Derives both label patterns from the user's date format, then redraws the per-person chart
     * for the chosen tab. Daily tabs rebuild the x axis from their date-range fields and show
     * those fields; monthly tabs use January to today and hide the range, because getMonthDate
     * ignores it. tasktab1 and qualitytab1 only mirror the choice onto tabap1.
     */
    @Override
    public void tabSelected(TabSelectEvent paramTabSelectEvent) {
        long userId = NumberUtils.toLong(RequestContext.get().getUserId());
        String dateFormat = InteServiceHelper.getDateFormat(userId);
        // Example: with format "yyyy-MM-dd", monthlyPattern becomes "yyyy-MM" and dailyPattern
        // "MM-dd"; with no format the defaults give the same two values.
        String monthlyPattern = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(monthlyPatternRegex, "") : defaultMonthlyPattern;
        String dailyPattern = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(dailyPatternRegex, "") : defaultDailyPattern;
        if ("avgday".equals(paramTabSelectEvent.getTabKey())) {
            try {
                // processDate returns null when a date is missing or the start lies after today;
                // updateChartTasks then does nothing and the old chart stays.
                Date startDate = (Date) getModel().getValue("daterangenum_startdate");
                Date endDate = (Date) getModel().getValue("daterangenum_enddate");
                Map<String, Object> dateMap = processDate(startDate, endDate, dailyPattern);
                updateChartTasks(dateMap, true, false);
                getView().setVisible(true, new String[]{"daterangenum"});
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } else if ("avgmonth".equals(paramTabSelectEvent.getTabKey())) {
            // getMonthDate covers the current year up to today, so the monthly view shows one
            // point per elapsed month.
            Map<String, Object> dateMap = getMonthDate(monthlyPattern);
            updateChartTasks(dateMap, false, false);
            getView().setVisible(false, new String[]{"daterangenum"});
        } else if ("qualityavgday".equals(paramTabSelectEvent.getTabKey())) {
            try {
                Date startDate = (Date) getModel().getValue("quadaterangenum_startdate");
                Date endDate = (Date) getModel().getValue("quadaterangenum_enddate");
                Map<String, Object> dateMap = processDate(startDate, endDate, dailyPattern);
                updateChartTasks(dateMap, true, true);
                getView().setVisible(true, new String[]{"quadaterangenum"});
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } else if ("qualityavgmonth".equals(paramTabSelectEvent.getTabKey())) {
            Map<String, Object> dateMap = getMonthDate(monthlyPattern);
            updateChartTasks(dateMap, false, true);
            getView().setVisible(false, new String[]{"quadaterangenum"});
        } else if ("tasktab1".equals(paramTabSelectEvent.getTabKey())) {
            ((Tab) this.getControl("tabap1")).activeTab("tasktab");
        } else if ("qualitytab1".equals(paramTabSelectEvent.getTabKey())) {
            ((Tab) this.getControl("tabap1")).activeTab("qualitytab");
        }
    }

    /**
     * Order matters: setShareCenter must fill the sharecenter combo before refreshData, because
     * refreshData and everything it calls read the centre from the combo through getSSCId(false,
     * ...).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setShareCenter();
        // The request user id is parsed as a long; a value below 1 means no logged-in user, so the
        // page shows an error and loads nothing.
        long userid = Long.parseLong(RequestContext.get().getUserId());
        if (userid < 1) {
            this.getView().showErrMessage(ResManager.loadKDString("无法获取当前登陆用户，请联系管理员！", "TaskSalesIndexPlugin_0", "ssc-task-formplugin", new Object[0]), ResManager.loadKDString("错误提示", "TaskSalesIndexPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        log.info("业务员首页，当前登录人员id:" + userid);
        // getSSCId(true, ...) resolves the centre from permissions and caches it per user; a null
        // or non-positive result shows a notice instead, and because refreshData is skipped the
        // cache flag stays unset and the bar never starts.
        Long sscid = getSSCId(true, userid);
        if (sscid != null && sscid >= 1) {
            log.info("业务员首页，当前登录共享中心:" + sscid);
            refreshData(userid);
            ProgressBar bar = this.getControl("progressbarap");
            // Started only after refreshData has set AFTERCREATENEWDATA_TAG, so the first
            // onProgress call passes its guard.
            bar.start();
        } else {
            this.getView().showConfirm(ResManager.loadKDString("当前登录用户没有“我的任务”菜单权限，请先联系管理员", "TaskSalesIndexPlugin_13", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
        }
    }

    /**
     * Loads the centres offered to this user for this form's entity and selects the request's org
     * id when it is among them, otherwise the first item. When the list is null or empty the combo
     * is left without items or value.
     */
    private void setShareCenter() {
        this.getView().getFormShowParameter().getCustomParam("currentOrgId");
        long userId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        String entityName = this.getModel().getDataEntityType().getName();
        // The entity name comes from this form's own model, so the centre list depends on which
        // form hosts this plugin.
        List<ComboItem> list = WidgetPCIndexPlugin.getSscenters(userId, entityName);
        if (list != null && list.size() > 0) {
            ComboEdit combo = (ComboEdit) this.getControl("sharecenter");
            combo.setComboItems(list);
            boolean isIni = false;
            // Each item value is parsed to Long and compared with the request org id, so item
            // values must be numeric strings.
            for (ComboItem item : list) {
                Long sscId = Long.valueOf(item.getValue());
                if (sscId.equals(orgId)) {
                    this.getModel().setValue("sharecenter", orgId);
                    isIni = true;
                }
            }
            // Falls back to the first item only when no item matched the request org.
            if (!isIni) {
                this.getModel().setValue("sharecenter", list.get(0).getValue());
            }
        }
    }

    /**
     * Reads the combo value through string concatenation so that getSSCId(false, ...) can parse it
     * back into a Long.
     */
    String getCurrentOrgId() {
        return this.getModel().getValue("sharecenter") + "";
    }

    Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Reacts to field changes. A new sharecenter reloads the whole page through refreshData. Each
     * date-range field is paired with its partner: the changed side comes from the event's new
     * value and the other from the model. Daily ranges redraw the overdue bar charts; num ranges
     * redraw the per-person chart only while the daily tab is showing, since the monthly view does
     * not use them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handler assumes one row changed.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Map<String, Object> dateMap = null;
        // Read once up front; only the two daterangenum branches use it, while the quality num
        // branches check tabap2 themselves.
        boolean isAvgDay = ((Tab) this.getControl("tabap")).getCurrentTab().equals("avgday");
        String dateFormat = InteServiceHelper.getDateFormat(NumberUtils.toLong(RequestContext.get().getUserId()));
        String dailyPattern = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(dailyPatternRegex, "") : defaultDailyPattern;
        if ("sharecenter".equals(propertyName)) {
            Long userId = getCurrentUserId();
            refreshData(userId);
        } else if ("daterangedaily_startdate".equals(propertyName)) {
            Date startDate = (Date) newValue;
            Date endDate = (Date) this.getModel().getValue("daterangedaily_enddate");
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            // The pattern passed on must be the one processDate used to build the x labels,
            // because getChartDailyData places each row by formatting its date with this same
            // pattern and looking up the label.
            updateChartDaily(dateMap, false, dailyPattern);
        } else if ("daterangedaily_enddate".equals(propertyName)) {
            Date startDate = (Date) this.getModel().getValue("daterangedaily_startdate");
            Date endDate = (Date) newValue;
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartDaily(dateMap, false, dailyPattern);
        } else if ("quadaterangedaily_startdate".equals(propertyName)) {
            Date startDate = (Date) newValue;
            Date endDate = (Date) this.getModel().getValue("quadaterangedaily_enddate");
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartDaily(dateMap, true, dailyPattern);
        } else if ("quadaterangedaily_enddate".equals(propertyName)) {
            Date startDate = (Date) this.getModel().getValue("quadaterangedaily_startdate");
            Date endDate = (Date) newValue;
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartDaily(dateMap, true, dailyPattern);
        } else if ("daterangenum_startdate".equals(propertyName)) {
            // On the monthly tab the range is not shown, so the chart is left as is.
            if (!isAvgDay) {
                return;
            }
            Date startDate = (Date) newValue;
            Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartTasks(dateMap, isAvgDay, false);
        } else if ("daterangenum_enddate".equals(propertyName)) {
            if (!isAvgDay) {
                return;
            }
            Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
            Date endDate = (Date) newValue;
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartTasks(dateMap, isAvgDay, false);
        } else if ("quadaterangenum_startdate".equals(propertyName)) {
            // Same rule for the quality chart, checked against tabap2's current tab.
            if (!((Tab) this.getControl("tabap2")).getCurrentTab().equals("qualityavgday")) {
                return;
            }
            Date startDate = (Date) newValue;
            Date endDate = (Date) this.getModel().getValue("quadaterangenum_enddate");
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartTasks(dateMap, true, true);
        } else if ("quadaterangenum_enddate".equals(propertyName)) {
            if (!((Tab) this.getControl("tabap2")).getCurrentTab().equals("qualityavgday")) {
                return;
            }
            Date startDate = (Date) this.getModel().getValue("quadaterangenum_startdate");
            Date endDate = (Date) newValue;
            try {
                dateMap = processDate(startDate, endDate, dailyPattern);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            updateChartTasks(dateMap, true, true);
        }
    }

    /**
     * Reloads the whole page for the given user: cards, rankings, then resets all eight date
     * fields to the last seven days and draws both overdue bar charts and both per-person charts
     * in daily mode. Any failure in the date and chart part is wrapped in a KDException and the
     * cache flag is not set.
     */
    private void refreshData(Long userId) {
        updateMyNeedDealtNew(userId);
        updateRanking(userId);
        try {
            String dateformat = InteServiceHelper.getDateFormat(userId);
            String dailypattern = "MM-dd";
            if (StringUtils.isNotEmpty(dateformat)) {
                dailypattern = dateformat.replaceAll(dailyPatternRegex, "");
            }
            // getDefaultDate gives startDate six days ago at the current time of day, endDate now,
            // and seven labels; the same map feeds all four charts.
            Map<String, Object> datemap = getDefaultDate(dailypattern);
            this.getModel().setValue("daterangedaily_startdate", datemap.get("startDate"));
            this.getModel().setValue("daterangedaily_enddate", datemap.get("endDate"));
            this.getModel().setValue("daterangenum_startdate", datemap.get("startDate"));
            this.getModel().setValue("daterangenum_enddate", datemap.get("endDate"));
            this.getModel().setValue("quadaterangedaily_startdate", datemap.get("startDate"));
            this.getModel().setValue("quadaterangedaily_enddate", datemap.get("endDate"));
            this.getModel().setValue("quadaterangenum_startdate", datemap.get("startDate"));
            this.getModel().setValue("quadaterangenum_enddate", datemap.get("endDate"));

            // The second argument selects the ordinary chart (false) or the quality chart (true).
            updateChartDaily(datemap, false, dailypattern);
            updateChartDaily(datemap, true, dailypattern);

            // Both per-person charts are drawn as daily here, whatever tab is showing; the refresh
            // button then activates avgday to match.
            updateChartTasks(datemap, true, false);
            updateChartTasks(datemap, true, true);

        } catch (Exception e1) {
            throw new KDException(BosErrorCode.fulltextException, new Object[]{e1});
        }
        // Set last, so onProgress only refreshes a page that has loaded once without error.
        getPageCache().put(AFTERCREATENEWDATA_TAG, "true");
    }

    /**
     * Dispatches on the clicked control key. Ordinary cards combine getCommonFilter(false) with
     * pool type and state and open the task list; quality cards use getCommonFilter(true) and
     * fixed state filters. Thumbs-up images record a like and refresh its count. The refresh
     * button recalculates and reloads.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Built for every click, including thumbs-up clicks that do not use it; it is null when
        // the user or centre cannot be resolved, and each branch adds it only when present.
        QFilter sscFilter = getSSCFilter();
        if (key.equals("normal")) {
            List<QFilter> filters = getCommonFilter(false);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()));
            filters.add(new QFilter("state", QCP.in, new String[]{TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()}));
            // getExpirestateFilter(..., false) runs these filters at once to collect task ids, so
            // the list opens with an id set plus the ordinary-task filter rather than the
            // conditions themselves.
            goMyTaskListPage(getExpirestateFilter(filters, false), TaskPoolTypeEnum.PROCESSING.getValue(), "1", false);

        } else if (key.equals("pause")) {
            List<QFilter> filters = getCommonFilter(false);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()));
            filters.add(new QFilter("state", QCP.equals, TaskStateEnum.PAUSE.getValue()));
            goMyTaskListPage(getExpirestateFilter(filters, false), TaskPoolTypeEnum.PROCESSING.getValue(), "0", false);
        } else if (key.equals("expirestate")) {
            List<QFilter> filters = getCommonFilter(false);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()));
            // isOut=true makes getExpirestateFilter return the expirestate filter and the
            // ordinary-task filter.
            goMyTaskListPage(getExpirestateFilter(filters, true), TaskPoolTypeEnum.PROCESSING.getValue(), "4", false);
        } else if (key.equals("rescan")) {
            List<QFilter> filters = getCommonFilter(false);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()));
            filters.add(new QFilter("state", QCP.equals, TaskStateEnum.RESCAN.getValue()));
            goMyTaskListPage(getExpirestateFilter(filters, false), TaskPoolTypeEnum.PROCESSING.getValue(), "2", false);
        } else if (key.equals("complet")) {
            List<QFilter> filters = getCommonFilter(false);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue()));
            // Today's window is 00:00:00 to 23:59:59 from getDateForm; tasks completed earlier
            // today at any second fall inside it.
            Date nowDate = new Date();
            Date startDate = null;
            Date endDate = null;
            try {
                startDate = getDateForm(nowDate, true);
                endDate = getDateForm(nowDate, false);
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
            // Completed tasks are filtered by completetime and passed directly, without the id
            // lookup the processing cards use.
            filters.add(QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate}));
            goMyTaskListPage(filters, TaskPoolTypeEnum.COMPLETE.getValue(), "3", false);
        } else if (key.equals("pendinghandle")) {
            // Quality cards pass their filters directly with isQuality=true, which makes
            // goMyTaskListPage send taskproperty "1".
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(pendinghandleFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.PROCESSING.getValue(), "5", true);
        } else if (key.equals("pending")) {
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(pendingFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.PROCESSING.getValue(), "10", true);
        } else if (key.equals("pendingreform")) {
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(pendingreformFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.PROCESSING.getValue(), "6", true);
        } else if (key.equals("pendingrecheck")) {
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(pendingrecheckFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.PROCESSING.getValue(), "7", true);
        } else if (key.equals("overduequality")) {
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            filters.add(overduequalityFilter);
            // Overdue quality needs both conditions: a state among checking, rectifying or review,
            // and the expirestate value.
            filters.add(expirestateQFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.PROCESSING.getValue(), "8", true);
        } else if (key.equals("completedquality")) {
            List<QFilter> filters = getCommonFilter(true);
            if (sscFilter != null) {
                filters.add(sscFilter);
            }
            Date nowDate = new Date();
            QFilter monthFilter;
            try {
                // Month to date: first day of this month at 00:00:00 through today at 23:59:59.
                Date firstMonth = this.getMonthFirstDate(nowDate);
                Date endDate = this.getDateForm(nowDate, false);
                monthFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{firstMonth, endDate});
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }

            filters.add(completedqualityFilter);
            filters.add(monthFilter);
            goMyTaskListPage(filters, TaskPoolTypeEnum.COMPLETE.getValue(), "9", true);
        } else if (key.startsWith("ranktopfabulous")) {
            if (!this.isCanThumbUp(key, false)) {
                return;
            }
            this.createFabulous(key, false);
            // The target user id was cached under this image key by cacheRankingUserId when the
            // ranking was drawn.
            String targetUserId = (String) this.getPageCache().get(key);
            int count = this.getFabulousOne(targetUserId, false, true, false);
            // The number label key is derived from the image key by replacing its prefix, so both
            // must share the same slot suffix.
            String labelKey = key.replace("ranktopfabulous", "ranktopfabulousnum");
            ((Label) this.getControl(labelKey)).setText(String.valueOf(count));
            String url = UrlService.getImageFullUrl("/icons/pc/state/praised.png");
            ((Image) this.getControl(key)).setUrl(url);
        } else if (key.startsWith("quaranktopfabulous")) {
            if (!this.isCanThumbUp(key, true)) {
                return;
            }
            this.createFabulous(key, true);
            String targetUserId = (String) this.getPageCache().get(key);
            int count = this.getFabulousOne(targetUserId, false, true, true);
            String labelKey = key.replace("quaranktopfabulous", "qualitranktopfabulousnum");
            ((Label) this.getControl(labelKey)).setText(String.valueOf(count));
            String url = UrlService.getImageFullUrl("/icons/pc/state/praised.png");
            ((Image) this.getControl(key)).setUrl(url);
        } else if ("refreshbtn".equalsIgnoreCase(key)) {

            // Runs before refreshData, which then reloads every card, ranking and chart for the
            // combo centre.
            IndexDataAutoCalculateTask task = new IndexDataAutoCalculateTask();
            task.execute(null, null);
            Long userId = getCurrentUserId();
            refreshData(userId);

            // refreshData draws the per-person charts in daily mode, so the daily tab and the task
            // ranking tab are activated to match.
            Tab taskNumTab = (Tab) this.getControl("tabap");
            taskNumTab.activeTab("avgday");

            Tab topTab = (Tab) this.getControl("tabap21");
            topTab.activeTab("tasktab1");

        }
    }

    /**
     * Returns a filter on the combo centre, or null when the request user id is not positive or
     * the centre is null or not positive.
     */
    private QFilter getSSCFilter() {
        long userid = Long.parseLong(RequestContext.get().getUserId());
        if (userid <= 0) {
            return null;
        }
        Long sscid = getSSCId(false, userid);
        if (sscid != null && sscid > 0) {
            return new QFilter("sscid", QCP.equals, sscid);
        }
        return null;
    }

    /**
     * Every list starts with the current user as personid plus either the quality-check or the
     * ordinary-task filter; callers append centre, pool and state filters.
     */
    private List<QFilter> getCommonFilter(boolean isQuality) {
        List<QFilter> filters = new ArrayList<>();
        long userid = Long.parseLong(RequestContext.get().getUserId());
        filters.add(new QFilter("personid", QCP.equals, userid));
        if (isQuality) {
            filters.add(quaCheckTask);
        } else {
            filters.add(notQuaCheckTask);
        }
        return filters;
    }

    /**
     * With isOut the result is the expirestate filter; otherwise the given filters are queried on
     * task_task right away and replaced by an id-in filter over the matching ids. The
     * ordinary-task filter is appended in both cases.
     */
    private List<QFilter> getExpirestateFilter(List<QFilter> filters, boolean isOut) {
        List<QFilter> goToMyTaskfilters = new ArrayList<>();
        if (isOut) {
            QFilter expirestateQFilter = new QFilter("expirestate", QCP.equals, "2");
            goToMyTaskfilters.add(expirestateQFilter);
        } else {
            // pooltype=true makes getTaskNumber query task_task rather than task_taskhistory.
            goToMyTaskfilters.add(new QFilter("id", QCP.in, getTaskNumber("ssc.task.tasksalesindex.tasknumbergotomytask", filters.toArray(new QFilter[0]), true, false)));
        }
        goToMyTaskfilters.add(notQuaCheckTask);
        return goToMyTaskfilters;
    }

    /**
     * ANDs the filters into one QFilter and opens the task list in a new main tab, passing the
     * serialized filter, pool type, card code, task property and combo centre as custom
     * parameters. A null or empty list opens nothing.
     */
    private void goMyTaskListPage(List<QFilter> filters, String poolType, String item, boolean isQuality) {
        if (filters != null && !filters.isEmpty()) {
            // Folds left: for [a, b, c] the result is a.and(b).and(c).
            QFilter ultimately = filters.get(0);
            for (int i = 1; i < filters.size(); i++) {
                ultimately = ultimately.and(filters.get(i));
            }
            // The list receives "1" for quality cards and "0" for ordinary ones.
            String taskproperty = isQuality ? "1" : "0";
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("task_task");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setCustomParam("tasksaleindex_pooltype", poolType);
            parameter.setCustomParam("tasksaleindex_item", item);
            parameter.setCustomParam("sources", TaskSalesIndexPlugin.class.getSimpleName());
            parameter.setCustomParam("qfilter", ultimately.toSerializedString());
            parameter.setCustomParam("taskproperty", taskproperty);

            long userid = Long.parseLong(RequestContext.get().getUserId());
            Long sscid = getSSCId(false, userid);
            parameter.setCustomParam("sscid", sscid);

            parameter.setCaption(ResManager.loadKDString("我的任务", "TaskSalesIndexPlugin_2", "ssc-task-formplugin", new Object[0]));
            // The new tab gets this page's parent page id as its parent, not this page's own id.
            FormShowParameter parent = this.getView().getFormShowParameter();
            parameter.setParentPageId(parent.getParentPageId());
            this.getView().showForm(parameter);
        }
    }

    /**
     * Redraws the per-person line chart: the user's series and the department average share one x
     * axis built from dateMap's labels. The y scale comes from the largest per-label sum of the
     * two series, passed through calculationYMax. A null or empty dateMap leaves the chart
     * untouched.
     */
    private void updateChartTasks(Map<String, Object> dateMap, boolean isDaily, boolean isQuality) {
        if (dateMap != null && !dateMap.isEmpty()) {
            Chart customchart = this.getControl(isQuality ? "qualitycharttasks" : "charttasks");
            customchart.clearData();
            Integer[] personAvgSeriesData = getPersonAvgSeriesData(dateMap, isDaily, isQuality);
            Integer[] departAvgData = getDepartAvgData(dateMap, isDaily, isQuality);
            // Example: person [3, 5] and department [4, 2] give sums 7 and 7, so max is 7;
            // calculationYMax turns that into interval 5 and max 25.
            int max = getDataMax(personAvgSeriesData, departAvgData);
            Map<String, Integer> scaleMap = calculationYMax(max);
            setXaxisTick(customchart, dateMap);
            Axis yAxis = customchart.createYAxis(ResManager.loadKDString("张数", "TaskSalesIndexPlugin_3", "ssc-task-formplugin", new Object[0]), AxisType.value);
            yAxis.setInterval(scaleMap.get("interval"));
            Map<String, Object> axisTick = new HashMap();
            axisTick.put("show", false);
            yAxis.setPropValue("axisTick", axisTick);
            yAxis.setMax(scaleMap.get("max"));
            setLineColor(yAxis, "#666666");
            // setLineColor on the line above has just written axisLine with a colour; this writes
            // axisLine again, with the same {show: false} map used for axisTick.
            yAxis.setPropValue("axisLine", axisTick);
            String stack = ResManager.loadKDString("个人总量", "TaskSalesIndexPlugin_4", "ssc-task-formplugin", new Object[0]);
            LineSeries personAvgSeries = customchart.createLineSeries(ResManager.loadKDString("个人实际值", "TaskSalesIndexPlugin_5", "ssc-task-formplugin", new Object[0]));
            // The two lines get different stack names, so ECharts draws them as separate lines
            // instead of stacking one on the other.
            personAvgSeries.setStack(stack);
            personAvgSeries.setSmooth(true);
            personAvgSeries.setColor("#799AFF");
            personAvgSeries.setData(personAvgSeriesData);
            LineSeries departAvgSeries = customchart.createLineSeries(ResManager.loadKDString("部门平均值", "TaskSalesIndexPlugin_6", "ssc-task-formplugin", new Object[0]));
            departAvgSeries.setStack(ResManager.loadKDString("部门平均值", "TaskSalesIndexPlugin_6", "ssc-task-formplugin", new Object[0]));
            departAvgSeries.setSmooth(true);
            departAvgSeries.setColor("#73DDDE");
            departAvgSeries.setData(departAvgData);
            customchart.setShowTooltip(true);
            customchart.bindData(null);
        }
    }

    /**
     * Creates the category x axis from dateMap's "xtitle" labels, with tick marks hidden, and sets
     * the grey axis line.
     */
    private Axis setXaxisTick(Chart customchart, Map<String, Object> dateMap) {
        Axis xaxis = customchart.createXAxis((String) null, AxisType.category);
        List<String> xDimensions = (List) dateMap.get("xtitle");
        xaxis.setCategorys(xDimensions);
        Map<String, Object> axisTick = new HashMap();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        this.setLineColor(xaxis, "#666666");
        return xaxis;
    }

    /**
     * Wraps the colour as {lineStyle: {color}} and stores it under the axis's axisLine property.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap();
        Map<String, Object> lineStyleMap = new HashMap();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Returns one count per x label for the current user. It loads daily rows for dateMap's range,
     * the combo centre and the quality flag, and keeps num = normalnum + expirenum. For the
     * monthly view it rolls rows up to one per month. Each row's date is formatted with the same
     * pattern as the labels and stored at that label's index, so rows whose label is not on the
     * axis are dropped.
     */
    private Integer[] getPersonAvgSeriesData(Map<String, Object> dateMap, boolean isDaily, boolean isQuality) {
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        String dateFormat = InteServiceHelper.getDateFormat(userid);
        String dailyDateFormat = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(dailyPatternRegex, "") : defaultDailyPattern;
        String monthlyDateFormat = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(monthlyPatternRegex, "") : defaultMonthlyPattern;
        Long sscId = getSSCId(false, userid);
        // The user id is passed here, so only this user's rows come back; getDepartAvgData passes
        // null to get every user's rows.
        DataSet taskNumDaily = TaskIndexDataUtil.getTaskNumDaily(dateMap, userid,sscId,isQuality);
        if (isDaily) {
            taskNumDaily = taskNumDaily.select(new String[]{"id", "user", "(normalnum + expirenum) as num", "date"});
        } else {
            // The month is encoded as an integer: month 7 of year Y becomes Y*100+7, and the loop
            // below decodes it with / 100 and % 100.
            taskNumDaily = taskNumDaily.select(new String[]{"id", "user", "(normalnum + expirenum) as num", "(cast(year(date) as integer)*100+cast(month(date) as integer)) as date"}).groupBy(new String[]{"date"}).sum("num").finish();
        }
        // Stays the one-element {0} when the DataSet is null; otherwise it is replaced by an array
        // sized to the labels.
        Integer[] personAvg = new Integer[]{0};
        if (taskNumDaily != null) {
            Iterator it = taskNumDaily.iterator();
            List<String> xDimensions = (List) dateMap.get("xtitle");
            // Slots with no matching row stay null until castnulltoZero fills them.
            personAvg = new Integer[xDimensions.size()];
            String element = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (isDaily) {
                    element = DateUtil.format(row.get("date"), dailyDateFormat);
                } else {
                    int year = row.getInteger("date").intValue() / 100;
                    int month = row.getInteger("date").intValue() % 100;
                    Calendar calendar = Calendar.getInstance();
                    // MONTH is zero-based, so month - 1 converts the stored 1-based month.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    element = DateUtil.format(calendar.getTime(), monthlyDateFormat);
                }
                // The formatted label must equal one produced by processDate or getMonthDate with
                // the same pattern, or the value is not placed.
                int index = xDimensions.indexOf(element);
                if (index > -1) {
                    personAvg[index] = row.getInteger("num");
                }
            }

            taskNumDaily.close();
        }

        // Zero-fills in place, so getDataMax can unbox every element.
        this.castnulltoZero(personAvg, true);
        return personAvg;
    }

    /**
     * Returns the department average per x label: total tasks divided by the number of people with
     * rows, for every user of the combo centre. Labels with no rows become 0. Like the personal
     * series, rows are matched to labels by formatting their date with the pattern derived from
     * the user's date format.
     */
    private Integer[] getDepartAvgData(Map<String, Object> dateMap, boolean isDaily, boolean isQuality) {
        List<String> list = (List) dateMap.get("xtitle");
        Integer[] departAvgData = new Integer[list.size()];
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        String dateFormat = InteServiceHelper.getDateFormat(userid);
        String dailyDateFormat = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(dailyPatternRegex, "") : defaultDailyPattern;
        String monthlyDateFormat = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(monthlyPatternRegex, "") : defaultMonthlyPattern;
        Long sscId = getSSCId(false, userid);
        // Passing null for the user gets rows for all users in the centre.
        DataSet taskNumDaily = TaskIndexDataUtil.getTaskNumDaily(dateMap, null,sscId,isQuality);

        if (isDaily) {

            // Daily: peoples is the number of rows for that date and totalunit their summed num.
            taskNumDaily = taskNumDaily.select(new String[]{"id", "user", "(normalnum + expirenum) as num", "date"}).groupBy(new String[]{"date"}).count("peoples").sum("num", "totalunit").finish();
        } else {
            // Monthly needs two passes so that each person counts once per month. Example: user A
            // has days with 2, 4 and 6 tasks and user B one day with 5; the first pass gives A 12
            // and B 5, and the second gives peoples 2 and totalunit 17, so the average is 9.
            taskNumDaily = taskNumDaily.select(new String[]{"id", "user", "(normalnum + expirenum) as num", "(cast(year(date) as integer)*100+cast(month(date) as integer)) as date"}).groupBy(new String[]{"date", "user"}).sum("num").finish();
            taskNumDaily = taskNumDaily.groupBy(new String[]{"date"}).count("peoples").sum("num", "totalunit").finish();
        }

        if (taskNumDaily != null) {
            Iterator it = taskNumDaily.iterator();

            while (it.hasNext()) {
                Row row = (Row) it.next();
                String element = null;
                if (isDaily) {
                    element = DateUtil.format(row.get("date"), dailyDateFormat);
                } else {
                    int year = row.getInteger("date").intValue() / 100;
                    int month = row.getInteger("date").intValue() % 100;
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    element = DateUtil.format(calendar.getTime(), monthlyDateFormat);
                }

                int index = list.indexOf(element);
                if (index > -1) {
                    BigDecimal totalunit = row.getBigDecimal("totalunit");
                    BigDecimal peoples = row.getBigDecimal("peoples");
                    // Scale 0 with HALF_UP. Example: 7 tasks over 2 people
                    // gives 3.5, which is shown as 4.
                    departAvgData[index] = totalunit.divide(peoples, 0, RoundingMode.HALF_UP).intValue();
                }
            }

            taskNumDaily.close();
        }

        // Labels with no department rows are set to 0 so the chart and getDataMax get no nulls.
        for (int i = 0; i < departAvgData.length; ++i) {
            if (departAvgData[i] == null) {
                departAvgData[i] = 0;
            }
        }

        return departAvgData;
    }

    /**
     * Redraws the overdue chart: overdue and on-time bars stacked per day on the count axis, and
     * an overdue percentage line on a second 0–100 axis. The y scale comes from the largest
     * per-day bar height. A null or empty dateMap leaves the chart as it is.
     */
    private void updateChartDaily(Map<String, Object> dateMap, boolean isQuality, String monthlyPattern) {
        if (dateMap != null && !dateMap.isEmpty()) {
            Chart customchart = this.getControl(isQuality ? "qualitychartdaily" : "chartdaily");
            customchart.clearData();
            Map<String, Object> result = getChartDailyData(dateMap, isQuality, monthlyPattern);
            Integer[] expireData = (Integer[]) result.get(expireNum);
            Integer[] normalData = (Integer[]) result.get(normalNum);
            // Both bar series share one stack, so the per-day sum that getDataMax takes is exactly
            // the height of each stacked bar.
            int max = getDataMax(expireData, normalData);
            Map<String, Integer> scaleMap = calculationYMax(max);
            this.setXaxisTick(customchart, dateMap);
            Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("张数", "TaskSalesIndexPlugin_3", "ssc-task-formplugin", new Object[0]), AxisType.value);
            taskNumberAxis.setInterval(scaleMap.get("interval"));
            Map<String, Object> axisTick = new HashMap();
            axisTick.put("show", false);
            taskNumberAxis.setPropValue("axisTick", axisTick);
            taskNumberAxis.setMax(scaleMap.get("max"));
            this.setLineColor(taskNumberAxis, "#666666");
            taskNumberAxis.setPropValue("axisLine", axisTick);
            Axis proportionAxis = customchart.createYAxis(ResManager.loadKDString("比例(%)", "TaskSalesIndexPlugin_7", "ssc-task-formplugin", new Object[0]), AxisType.value);
            // The percentage axis is fixed at 0 to 100 in steps of 20, whatever the data.
            proportionAxis.setInterval(20);
            proportionAxis.setMax(100);
            proportionAxis.setPropValue("axisTick", axisTick);
            this.setLineColor(proportionAxis, "#666666");
            proportionAxis.setPropValue("axisLine", axisTick);
            String stack = ResManager.loadKDString("总量", "TaskSalesIndexPlugin_8", "ssc-task-formplugin", new Object[0]);
            BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("超期", "TaskSalesIndexPlugin_9", "ssc-task-formplugin", new Object[0]));
            expireSeries.setBarWidth("20%");
            // Same stack name on both bar series makes ECharts stack overdue on top of on-time for
            // each day.
            expireSeries.setStack(stack);
            expireSeries.setColor("#E1453E");
            expireSeries.setData(expireData);
            BarSeries normalSeries = customchart.createBarSeries(ResManager.loadKDString("未超期", "TaskSalesIndexPlugin_14", "ssc-task-formplugin", new Object[0]));
            normalSeries.setBarWidth("20%");
            normalSeries.setStack(stack);
            normalSeries.setColor("#6282F2");
            normalSeries.setData(normalData);
            LineSeries expireProportion = customchart.createLineSeries(ResManager.loadKDString("超期占比", "TaskSalesIndexPlugin_11", "ssc-task-formplugin", new Object[0]));
            // Index 1 is the percentage axis, the second y axis created above.
            expireProportion.setYAxisIndex(1);
            expireProportion.setColor("#FC8055");
            expireProportion.setAreaColor((String) null);
            Float[] expireProportionData = (Float[]) result.get("proportion");
            expireProportion.setData(expireProportionData);
            customchart.setShowTooltip(true);
            customchart.setMargin(Position.right, "20px");
            customchart.bindData(null);
        }
    }

    /**
     * Returns per-label arrays of overdue counts, on-time counts and overdue percentage for the
     * current user. Rows are keyed by their date, so a later row for the same date replaces an
     * earlier one. Each date is formatted with dailyPattern and placed at its label's index;
     * labels without a row become 0.
     */
    private Map<String, Object> getChartDailyData(Map<String, Object> dateMap, boolean isQuality, String dailyPattern) {
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> dailyData = new HashMap();
        Long sscId = getSSCId(false, userid);
        DataSet taskNumDaily = TaskIndexDataUtil.getTaskNumDaily(dateMap, userid,sscId,isQuality);

        // A null DataSet yields an empty map, without the three arrays.
        if (taskNumDaily == null) {
            return dailyData;
        } else {
            Iterator it = taskNumDaily.iterator();
            Map<Date, Map<String, Integer>> calssfyMap = new HashMap();

            while (it.hasNext()) {
                Row row = (Row) it.next();
                Map<String, Integer> temp = new HashMap();
                temp.put("expireNum", row.getInteger("expirenum"));
                temp.put("normalNum", row.getInteger("normalnum"));
                // HashMap keyed by Date: entries are placed by label index below, so their
                // iteration order does not matter.
                calssfyMap.put(row.getDate("date"), temp);
            }

            taskNumDaily.close();
            List<String> dateCategory = (List) dateMap.get("xtitle");
            Integer[] expireNumbers = new Integer[dateCategory.size()];
            Integer[] normalNumbers = new Integer[dateCategory.size()];
            Float[] expireProportion = new Float[dateCategory.size()];
            if (!calssfyMap.isEmpty()) {
                Map<String, Integer> temp = null;
                Set<Entry<Date, Map<String, Integer>>> calssfySet = calssfyMap.entrySet();
                Iterator calssfyIterator = calssfySet.iterator();

                while (calssfyIterator.hasNext()) {
                    Entry<Date, Map<String, Integer>> calssfy = (Entry) calssfyIterator.next();
                    temp = (Map) calssfy.getValue();
                    String element = DateUtil.format(calssfy.getKey(), dailyPattern);
                    int index = dateCategory.indexOf(element);
                    if (index > -1) {
                        expireNumbers[index] = temp.get("expireNum") == null ? 0 : (Integer) temp.get("expireNum");
                        normalNumbers[index] = temp.get("normalNum") == null ? 0 : (Integer) temp.get("normalNum");
                        BigDecimal expire = new BigDecimal(expireNumbers[index]);
                        BigDecimal sum = expire.add(new BigDecimal(normalNumbers[index]));
                        // Percentage at 4 decimals, half up, times 100. Example: 1 overdue and 2
                        // on time gives 1/3 = 0.3333, shown as 33.33; a day with no tasks gives
                        // 0.0 instead of dividing by zero.
                        expireProportion[index] = sum.compareTo(BigDecimal.ZERO) == 0 ? 0.0F : expire.divide(sum, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).floatValue();
                    }
                }
            }

            // Integer arrays are zero-filled with 0 and the Float array with 0.0F, matching each
            // array's element type.
            dailyData.put("expireNum", this.castnulltoZero(expireNumbers, true));
            dailyData.put("normalNum", this.castnulltoZero(normalNumbers, true));
            dailyData.put("proportion", this.castnulltoZero(expireProportion, false));
            return dailyData;
        }
    }

    /**
     * Default seven-day window: labels for the six preceding days and today, startDate six days
     * back and endDate now. Unlike processDate, both dates keep the current time of day instead of
     * being set to 00:00:00 or 23:59:59.
     */
    private Map<String, Object> getDefaultDate(String dailyPattern) throws Exception {
        Map<String, Object> map = new HashMap();
        List<String> xAisTitle = new ArrayList();
        Date nowDate = new Date();
        Date intervalDate = null;

        for (int i = -6; i < 0; ++i) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            // The offsets -6 to -1 give the six days before today.
            calendar.add(Calendar.DAY_OF_YEAR, i);
            intervalDate = calendar.getTime();
            xAisTitle.add(DateUtil.format(intervalDate, dailyPattern));
            if (i == -6) {
                map.put("startDate", intervalDate);
            }
        }

        // Today's label is added after the loop, making seven labels in total.
        xAisTitle.add(DateUtil.format(nowDate, dailyPattern));
        map.put("xtitle", xAisTitle);
        map.put("endDate", nowDate);
        return map;
    }

    /**
     * Year-to-date window: from January 1 at 00:00:00.000 to today at 23:59:59.999, with one label
     * per month from January to the current month. Exceptions are wrapped in a KDException.
     */
    private Map<String, Object> getMonthDate(String monthlyPattern) {
        Map<String, Object> map = new HashMap();

        try {
            Date startDate = this.getYearStartTime();
            Date endDate = this.getTodayEndTime();
            map.put("startDate", startDate);
            map.put("endDate", endDate);
            // MONTH is zero-based, so the loop runs to month + 1 to include the
            // current month. In the third month this gives three labels.
            int month = Calendar.getInstance().get(Calendar.MONTH);
            List<String> xAisTitle = new ArrayList(10);

            for (int i = 1; i <= month + 1; ++i) {
                // Labels use DateTimeFormatter, while getPersonAvgSeriesData formats rows with
                // DateUtil; both must turn the same pattern into identical text, or monthly points
                // are dropped.
                xAisTitle.add(LocalDate.of(Calendar.getInstance().get(Calendar.YEAR), i, 1).format(DateTimeFormatter.ofPattern(monthlyPattern)));
            }

            map.put("xtitle", xAisTitle);
            return map;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 00:00:00.000 on the first day of the current year.
     */
    private Date getYearStartTime() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MONTH, 0);
        today.set(Calendar.DAY_OF_MONTH, 1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Last millisecond of today; the monthly range ends here, while getDateForm's end of day stops
     * at 23:59:59.
     */
    private Date getTodayEndTime() {
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 999);
        return todayEnd.getTime();
    }

    /**
     * Builds a daily window from two dates. It returns null when either date is null or when the
     * start lies after today at 00:00:00. An end later than today is clamped to today. The start
     * becomes 00:00:00 of its day and the end 23:59:59, with one label per day in between.
     */
    private Map<String, Object> processDate(Date startDate, Date endDate, String dailyPattern) throws Exception {
        if (startDate != null && endDate != null) {
            Map<String, Object> map = new HashMap();
            // Today at 00:00:00; an end date of today at midnight is not before it, so it takes
            // the unclamped branch with the same result.
            Date nowDate = this.getDateForm(new Date(), true);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(nowDate);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            List<String> xaissList = new ArrayList();
            if (startCalendar.after(nowCalendar)) {
                return null;
            } else if (nowCalendar.before(endCalendar)) {
                // startDate must be stored before processXAiss, because processXAiss moves
                // startCalendar forward to the end date.
                map.put("startDate", this.getDateForm(startCalendar.getTime(), true));
                // Example: a start three days ago at 00:00 and an end five days ahead are clamped,
                // giving four labels (three days back to today) and endDate today at 23:59:59.
                this.processXAiss(xaissList, startCalendar, nowCalendar, dailyPattern);
                map.put("endDate", this.getDateForm(nowCalendar.getTime(), false));
                map.put("xtitle", xaissList);
                return map;
            } else {
                map.put("startDate", this.getDateForm(startCalendar.getTime(), true));
                this.processXAiss(xaissList, startCalendar, endCalendar, dailyPattern);
                map.put("endDate", this.getDateForm(endCalendar.getTime(), false));
                map.put("xtitle", xaissList);
                return map;
            }
        } else {
            return null;
        }
    }

    /**
     * Appends one label per day while the start is before the end, moving the caller's start
     * calendar forward, then appends the end's own label. When the start is not before the end,
     * only the end label is added.
     */
    private void processXAiss(List<String> titles, Calendar startCalendar, Calendar endCalendar, String dailyPattern) {
        while (startCalendar.before(endCalendar)) {
            String xtitle = DateUtil.format(startCalendar.getTime(), dailyPattern);
            titles.add(xtitle);
            // This steps one calendar day and rolls over year ends.
            startCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // The end label is added after the loop even when the loop stopped exactly on the end
        // date, so that day is not missed.
        String endtitle = DateUtil.format(endCalendar.getTime(), dailyPattern);
        titles.add(endtitle);
    }

    /**
     * Fetches the card counts for the user and the combo centre as one map, replaces each missing
     * key with 0 and converts each to int for createCardState. All thirteen keys are always
     * written, so createCardState finds every one.
     */
    private void updateMyNeedDealtNew(long userid) {
        Long sscId = getSSCId(false, userid);
        // Keys are read with the "sale_" prefix and stored without it, matching the label keys.
        Map<String, Long> dataMap = TaskIndexDataUtil.getSaleIndexData(userid,sscId);
        Map<String, Integer> stayDealt = new HashMap();
        Long myprocess = 0L;
        Long normal = 0L;
        Long pause = 0L;
        Long rescan = 0L;
        Long expirestate = 0L;
        Long complet = 0L;
        myprocess = (Long) dataMap.get("sale_myprocess");
        if (myprocess == null) {
            myprocess = 0L;
        }

        normal = (Long) dataMap.get("sale_normal");
        if (normal == null) {
            normal = 0L;
        }

        pause = (Long) dataMap.get("sale_pause");
        if (pause == null) {
            pause = 0L;
        }

        rescan = (Long) dataMap.get("sale_rescan");
        if (rescan == null) {
            rescan = 0L;
        }

        expirestate = (Long) dataMap.get("sale_expirestate");
        if (expirestate == null) {
            expirestate = 0L;
        }

        complet = (Long) dataMap.get("sale_complet");
        if (complet == null) {
            complet = 0L;
        }

        Long pendinghandle = 0L;
        Long pendingreform = 0L;
        Long pendingrecheck = 0L;
        Long overduequality = 0L;
        Long completedquality = 0L;
        Long pending = 0L;
        Long quamyprocess = 0L;
        quamyprocess = (Long) dataMap.get("sale_quamyprocess");
        if (quamyprocess == null) {
            quamyprocess = 0L;
        }

        pendinghandle = (Long) dataMap.get("sale_pendinghandle");
        if (pendinghandle == null) {
            pendinghandle = 0L;
        }

        pending = (Long) dataMap.get("sale_pending");
        if (pending == null) {
            pending = 0L;
        }

        pendingreform = (Long) dataMap.get("sale_pendingreform");
        if (pendingreform == null) {
            pendingreform = 0L;
        }

        pendingrecheck = (Long) dataMap.get("sale_pendingrecheck");
        if (pendingrecheck == null) {
            pendingrecheck = 0L;
        }

        overduequality = (Long) dataMap.get("sale_overduequality");
        if (overduequality == null) {
            overduequality = 0L;
        }

        completedquality = (Long) dataMap.get("sale_completedquality");
        if (completedquality == null) {
            completedquality = 0L;
        }

        stayDealt.put("quamyprocess", quamyprocess.intValue());
        stayDealt.put("myprocess", myprocess.intValue());
        stayDealt.put("normal", normal.intValue());
        stayDealt.put("pause", pause.intValue());
        stayDealt.put("rescan", rescan.intValue());
        stayDealt.put("expirestate", expirestate.intValue());
        stayDealt.put("complet", complet.intValue());
        stayDealt.put("pendinghandle", pendinghandle.intValue());
        stayDealt.put("pendingreform", pendingreform.intValue());
        stayDealt.put("pendingrecheck", pendingrecheck.intValue());
        stayDealt.put("overduequality", overduequality.intValue());
        stayDealt.put("completedquality", completedquality.intValue());
        stayDealt.put("pending", pending.intValue());
        createCardState(stayDealt);
    }

    /**
     * Writes each count into the label of the same key; it relies on every key being present, as
     * updateMyNeedDealtNew ensures.
     */
    private void createCardState(Map<String, Integer> stayDealt) {
        ((Label) this.getControl("normal")).setText(stayDealt.get("normal").toString());
        ((Label) this.getControl("pause")).setText(stayDealt.get("pause").toString());
        ((Label) this.getControl("expirestate")).setText(stayDealt.get("expirestate").toString());
        ((Label) this.getControl("rescan")).setText(stayDealt.get("rescan").toString());
        ((Label) this.getControl("complet")).setText(stayDealt.get("complet").toString());
        ((Label) this.getControl("myprocess")).setText(stayDealt.get("myprocess").toString());
        ((Label) this.getControl("pendinghandle")).setText(stayDealt.get("pendinghandle").toString());
        ((Label) this.getControl("pendingreform")).setText(stayDealt.get("pendingreform").toString());
        ((Label) this.getControl("pendingrecheck")).setText(stayDealt.get("pendingrecheck").toString());
        ((Label) this.getControl("overduequality")).setText(stayDealt.get("overduequality").toString());
        ((Label) this.getControl("completedquality")).setText(stayDealt.get("completedquality").toString());
        ((Label) this.getControl("pending")).setText(stayDealt.get("pending").toString());
        ((Label) this.getControl("quamyprocess")).setText(stayDealt.get("quamyprocess").toString());
    }

    /**
     * Resets the current-user labels and the five ordinary slots to placeholders (0, empty rank,
     * default name and avatar). Slots left without a ranked user keep these values. It then
     * renders the ordinary and the quality ranking for the combo centre.
     */
    private void updateRanking(long userid) {
        ((Label) this.getControl("curusercount")).setText("0");
        ((Label) this.getControl("curusertop")).setText("");
        ((Label) this.getControl("curfabulousnum")).setText("0");

        // Slots are numbered 1 to 5, matching the topn values renderRankingInfo assigns.
        for (int i = 1; i <= 5; ++i) {
            ((Image) this.getControl("ranktopimg" + i)).setUrl(COMMON_URL);
            ((Label) this.getControl("ranktopcount" + i)).setText("0");
            ((Label) this.getControl("ranktopname" + i)).setText(ResManager.loadKDString("用户", "TaskSalesIndexPlugin_16", "ssc-task-formplugin", new Object[0]));
            ((Label) this.getControl("ranktopfabulousnum" + i)).setText("0");
        }

        // One ORM instance serves the user lookups of both renderings.
        ORM orm = ORM.create();
        Long sscId = getSSCId(false, userid);
        QFilter sscFilter = new QFilter("sscid", QCP.equals, sscId);
        List<QFilter> filters = new ArrayList();
        filters.add(sscFilter);
        DataSet ranking = null;
        DataSet rankingOfQuality = null;
        // The second argument selects the ordinary (false) or the quality (true) ranking.
        ranking = TaskIndexDataUtil.getSaleIndexRankData(filters,false);
        rankingOfQuality = TaskIndexDataUtil.getSaleIndexRankData(filters,true);
        this.renderRankingInfo(ranking, userid, false, orm);
        this.renderRankingInfo(rankingOfQuality, userid, true, orm);
    }

    /**
     * Reads ranked rows in the order getSaleIndexRankData returns them, position counting from 1.
     * The first five go into rankMap by topn, and the current user is recorded wherever they
     * appear. Then it loads names and pictures for those users from bos_user and fills the
     * ranking, the current-user block and the like counts.
     */
    private void renderRankingInfo(DataSet ranking, long userid, boolean isQuality, ORM orm) {
        Iterator it = ranking.iterator();
        Map<Long, Map<String, Object>> rankMap = new HashMap();
        Set<Long> userIdSet = new HashSet();
        Map<String, Object> currentUser = null;
        // Example: if the current user is row 8, rows 1 to 8 are read and the loop stops there; if
        // they are in the top five, it stops at row 6; if absent, all rows are read.
        int len = 1;
        Row row = null;

        while (it.hasNext()) {
            row = (Row) it.next();
            long scpuserid = row.getLong("personid");
            // A current user inside the top five lands in both currentUser and rankMap, as two
            // separate maps.
            if (scpuserid == userid) {
                currentUser = new HashMap();
                currentUser.put("userid", scpuserid);
                currentUser.put("taskcount", row.getLong("count"));
                currentUser.put("topn", len);
                userIdSet.add(userid);
            }

            // Only positions 1 to 5 enter rankMap, which keeps the control suffixes in setranking
            // within the five existing slots.
            if (len < 6) {
                Map<String, Object> temp = new HashMap();
                temp.put("userid", scpuserid);
                temp.put("taskcount", row.get("count"));
                temp.put("topn", len);
                userIdSet.add(row.getLong("personid"));
                rankMap.put(scpuserid, temp);
            }

            // The loop only stops once the current user has been found and the top five are
            // complete.
            if (currentUser != null && len > 5) {
                break;
            }

            ++len;
        }

        ranking.close();
        // When no rows were read, no user query runs and the placeholders from updateRanking
        // remain.
        if (!userIdSet.isEmpty()) {
            DataSet userDataSet = orm.queryDataSet("ssc.task.tasksalesindex.rankuser", "bos_user", "id,name,picturefield", new QFilter[]{new QFilter("id", QCP.in, userIdSet)});
            it = userDataSet.iterator();

            while (it.hasNext()) {
                row = (Row) it.next();
                long scpuserid = row.getLong("id");
                Map<String, Object> temp = rankMap.get(scpuserid);
                if (temp != null) {

                    temp.put("name", row.get("name"));
                    temp.put("picturefield", row.get("picturefield"));
                }

                // The current user's map is a separate object from their rankMap entry, so it is
                // given name and picture separately.
                if (currentUser != null && scpuserid == ((Long) currentUser.get("userid")).longValue()) {
                    if (row.get("picturefield") == null) {
                        log.info("picturefield is null-----------");
                    } else {
                        log.info("picturefield is not null correct ----------");
                    }

                    currentUser.put("name", row.get("name"));
                    currentUser.put("picturefield", row.get("picturefield"));
                }
            }

            userDataSet.close();
        }

        // setranking also caches the slot-to-user mapping that the thumbs-up clicks read, so it
        // must run before any click on this ranking.
        this.setranking(rankMap, isQuality);
        this.setCurrentUser(currentUser, isQuality);
        this.setRankingAndCurFabulous(rankMap, isQuality);
    }

    /**
     * Fills the current-user block, choosing ordinary or quality control keys. A ranked user gets
     * their avatar, position, count and name. Otherwise the name and avatar come from bos_user,
     * and rank and count keep the values already set.
     */
    private void setCurrentUser(Map<String, Object> currentUser, boolean isQuality) {
        String name = isQuality ? "quacurusername" : "curusername";
        String top = isQuality ? "quacurusertop" : "curusertop";
        String count = isQuality ? "quacurusercount" : "curusercount";
        String img = isQuality ? "quacuruserimg" : "curuserimg";
        // currentUser is null when the user had no ranked row, and the else branch then loads
        // their basic data.
        if (currentUser != null && !currentUser.isEmpty()) {
            if (currentUser.get("userid") != null) {
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(Long.parseLong(currentUser.get("userid").toString())), true);
                if (StringUtils.isNotEmpty(userAvatarPath.get(currentUser.get("userid")))) {
                    ((Image) this.getControl(img)).setUrl(userAvatarPath.get(currentUser.get("userid")));
                } else {
                    ((Image) this.getControl(img)).setUrl(COMMON_URL);
                }
            }

            if (currentUser.get("topn") != null) {
                ((Label) this.getControl(top)).setText(String.format(ResManager.loadKDString("第%s名", "TaskSalesIndexPlugin_12", "ssc-task-formplugin", new Object[0]), currentUser.get("topn").toString()));
            }

            if (currentUser.get("taskcount") != null) {
                ((Label) this.getControl(count)).setText(currentUser.get("taskcount").toString());
            }

            if (currentUser.get("name") != null) {
                ((Label) this.getControl(name)).setText(currentUser.get("name").toString());
            }
        } else {
            // Fallback for a user with no ranked row, read by the request's user id.
            long userid = Long.parseLong(RequestContext.get().getUserId());
            DynamicObject user = ORM.create().getById("bos_user", userid);
            Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userid), true);
            if (StringUtils.isNotEmpty(userAvatarPath.get(userid))) {
                ((Image) this.getControl(img)).setUrl(userAvatarPath.get(userid));
            } else {
                ((Image) this.getControl(img)).setUrl(COMMON_URL);
            }

            if (user.get("name").toString() != null) {
                ((Label) this.getControl(name)).setText(user.get("name").toString());
            }
        }
    }

    /**
     * Fills each occupied slot N with the user's avatar (or the placeholder), count and name, then
     * caches which user sits in which slot for the thumbs-up clicks.
     */
    private void setranking(Map<Long, Map<String, Object>> rankMap, boolean isQuality) {
        Set<Entry<Long, Map<String, Object>>> rankSet = rankMap.entrySet();

        for (Entry<Long, Map<String, Object>> rank : rankSet) {
            Map<String, Object> rankUser = (Map) rank.getValue();
            // topn is 1 to 5, so it picks an existing slot control such as ranktopimg1 to
            // ranktopimg5.
            int topn = (Integer) rankUser.get("topn");
            if (isQuality) {
                // One avatar lookup per ranked user, at most five calls per ranking.
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(rank.getKey()), true);
                if (StringUtils.isNotEmpty(userAvatarPath.get(rank.getKey()))) {
                    ((Image) this.getControl("qualityranktopimg" + topn)).setUrl(userAvatarPath.get(rank.getKey()));
                } else {
                    ((Image) this.getControl("qualityranktopimg" + topn)).setUrl(COMMON_URL);
                }

                ((Label) this.getControl("qualityranktopcount" + topn)).setText(String.valueOf(rankUser.get("taskcount")));
                ((Label) this.getControl("qualityranktopname" + topn)).setText((String) rankUser.get("name"));
            } else {
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(rank.getKey()), true);
                if (StringUtils.isNotEmpty(userAvatarPath.get(rank.getKey()))) {
                    ((Image) this.getControl("ranktopimg" + topn)).setUrl(userAvatarPath.get(rank.getKey()));
                } else {
                    ((Image) this.getControl("ranktopimg" + topn)).setUrl(COMMON_URL);
                }

                ((Label) this.getControl("ranktopcount" + topn)).setText(String.valueOf(rankUser.get("taskcount")));
                ((Label) this.getControl("ranktopname" + topn)).setText((String) rankUser.get("name"));
            }
        }

        cacheRankingUserId(rankMap, isQuality);
    }

    /**
     * Returns the same day at 00:00:00 (isStart) or 23:59:59 by formatting to yyyy-MM-dd,
     * appending the time and parsing back. Example: any moment of a day D with isStart=false gives
     * D 23:59:59. It throws when the built string does not have the expected shape.
     */
    private Date getDateForm(Date date, boolean isStart) throws Exception {
        String dateStr = DateUtil.format(date, "yyyy-MM-dd");
        String suffix = " 00:00:00";
        if (!isStart) {
            suffix = " 23:59:59";
        }

        String result = dateStr + suffix;
        // Checks for four digits, two dash-separated pairs, a space and three colon-separated
        // pairs before parsing.
        Pattern p = Pattern.compile("\\d{4}(-\\d{2}){2}\\s\\d{2}(:\\d{2}){2}");
        Matcher m = p.matcher(result);
        boolean b = m.matches();
        if (b) {
            log.info("getDateForm date is " + date);
            log.info("getDateForm dateStr is " + dateStr);
            log.info("getDateForm result is " + result);
            return DateUtil.parse(result, "yyyy-MM-dd HH:mm:ss");
        } else {
            throw new Exception("getDateForm is error TaskSalesIndexPlugin ----------" + result);
        }
    }

    /**
     * First day of the month of nowDate at 00:00:00, built from its yyyy-MM text; a new
     * SimpleDateFormat is created on each call.
     */
    private Date getMonthFirstDate(Date nowDate) throws Exception {
        SimpleDateFormat monthformat = new SimpleDateFormat("yyyy-MM");
        String dateStr = monthformat.format(nowDate);
        return DateUtil.parse(dateStr + "-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Replaces nulls in place with Integer 0 or Float 0.0F and returns the same array. The
     * replacement must fit the array's element type: an Integer[] needs isInt true and a Float[]
     * needs false, or Java throws ArrayStoreException.
     */
    private Object[] castnulltoZero(Object[] arrays, boolean isInt) {
        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] == null) {
                if (isInt) {
                    arrays[i] = 0;
                } else {
                    arrays[i] = 0.0F;
                }
            }
        }

        return arrays;
    }

    /**
     * Collects the ids of tasks matching the filters from task_task (pooltype true) or
     * task_taskhistory (false); duplicate ids collapse in the set.
     */
    private Set<Long> getTaskNumber(String queryKey, QFilter[] qfilters, boolean pooltype, boolean isQuality) {
        String entityType = pooltype ? entityName : completentityName;
        DataSet expirestatenotrescan = ORM.create().queryDataSet(queryKey, entityType, "id", qfilters);
        Iterator it = expirestatenotrescan.iterator();
        Set<Long> set = new HashSet();

        while (it.hasNext()) {
            Row row = (Row) it.next();
            set.add(row.getLong("id"));
        }

        expirestatenotrescan.close();
        return set;
    }

    /**
     * Turns the data maximum into a y-axis maximum split into five equal intervals, after first
     * leaving headroom by dividing by 0.7. The resulting max is never below 5.
     */
    private Map<String, Integer> calculationYMax(int max) {
        int model = 5;
        float factor = 0.7F;
        // Divides by 0.7 at scale 5 rounding down, then truncates to int.
        // Example: 14 / 0.7 = 20.00000, which becomes 20.
        max = BigDecimal.valueOf((long) max).divide(BigDecimal.valueOf(factor), 5, RoundingMode.DOWN).intValue();
        int cd = 1;
        // Above 5, the interval is raised to the next multiple of 5 strictly above max/5. Example:
        // 20 gives interval 4, remainder 4, lack 1, so interval 5 and max 25; 50 gives 10,
        // remainder 0, lack 5, so interval 15 and max 75.
        if (max > 5) {
            int interval = max / model;
            int Surplus = interval % model;
            int lack = model - Surplus;
            cd = interval + lack;
            max = cd * model;
        } else {
            // At 5 or less, max is raised to the next multiple of 5 strictly above it. Example: 0
            // or 4 becomes 5 with interval 1; 5 becomes 10 with interval 2.
            int Surplus = max % model;
            int lack = model - Surplus;
            max += lack;
            cd = max / model;
        }

        Map<String, Integer> map = new HashMap();
        map.put("interval", cd);
        map.put("max", max);
        return map;
    }

    /**
     * Largest element-wise sum of two equal-length arrays, used to size a y axis. Example: [1, 4]
     * and [3, 1] give sums 4 and 5, so 5. Arrays of different lengths give 0, and elements must be
     * non-null because Integer.sum unboxes them.
     */
    private int getDataMax(Integer[] data1, Integer[] data2) {
        if (data1.length != data2.length) {
            return 0;
        } else {
            int sum = 0;

            for (int i = 0; i < data1.length; ++i) {
                int temp = Integer.sum(data1[i], data2[i]);
                if (temp > sum) {
                    sum = temp;
                }
            }

            return sum;
        }
    }

    /**
     * Periodic refresh, after refreshData has set the cache flag. It redraws the cards, rankings
     * and both overdue charts from the current date fields. Each per-person chart is redrawn in
     * daily mode with its num range or in monthly mode, depending on its tab. The progress value
     * is set to 12 on every call, including calls that skip the refresh.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The flag is only present after refreshData succeeded, so nothing is drawn before the
        // first full load.
        if (!"true".equals(getPageCache().get(AFTERCREATENEWDATA_TAG))) {
            return;
        }
        // This same value is passed to setProgress on every call, whether or not the refresh ran.
        int value = 12;
        long userid = Long.parseLong(RequestContext.get().getUserId());
        String dateFormat = InteServiceHelper.getDateFormat(userid);
        String monthlyPattern = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(monthlyPatternRegex, "") : defaultMonthlyPattern;
        String dailyPattern = StringUtils.isNotEmpty(dateFormat) ? dateFormat.replaceAll(dailyPatternRegex, "") : defaultDailyPattern;
        Control control = this.getControl("ranktopimg5");
        Control quacontrol = this.getControl("qualityranktopimg5");
        // The refresh runs only with a positive user id and when the fifth ranking image controls
        // of both rankings exist.
        if (userid > 0l && null != control && quacontrol != null) {
            updateMyNeedDealtNew(userid);
            updateRanking(userid);

            try {
                Date startDate = (Date) this.getModel().getValue("daterangedaily_startdate");
                Date endDate = (Date) this.getModel().getValue("daterangedaily_enddate");
                Date quaStartDate = (Date) this.getModel().getValue("quadaterangedaily_startdate");
                Date quaEndDate = (Date) this.getModel().getValue("quadaterangedaily_enddate");
                Map<String, Object> dateMap = processDate(startDate, endDate, dailyPattern);
                Map<String, Object> quaDateMap = processDate(quaStartDate, quaEndDate, dailyPattern);

                this.updateChartDaily(dateMap, false, dailyPattern);
                this.updateChartDaily(quaDateMap, true, dailyPattern);

                // The tab selection decides between the daily range and the year-to-date month
                // window, separately for the ordinary and the quality chart.
                boolean isAvgDay = ((Tab) this.getControl("tabap")).getCurrentTab().equals("avgday");
                boolean isQualityAvgDay = ((Tab) this.getControl("tabap2")).getCurrentTab().equals("qualityavgday");
                if (isAvgDay) {
                    startDate = (Date) this.getModel().getValue("daterangenum_startdate");
                    endDate = (Date) this.getModel().getValue("daterangenum_enddate");
                    dateMap = processDate(startDate, endDate, dailyPattern);
                } else {
                    dateMap = getMonthDate(monthlyPattern);
                }

                this.updateChartTasks(dateMap, isAvgDay, false);

                if (isQualityAvgDay) {
                    quaStartDate = (Date) this.getModel().getValue("quadaterangenum_startdate");
                    quaEndDate = (Date) this.getModel().getValue("quadaterangenum_enddate");
                    quaDateMap = processDate(quaStartDate, quaEndDate, dailyPattern);
                } else {
                    quaDateMap = getMonthDate(monthlyPattern);
                }

                this.updateChartTasks(quaDateMap, isQualityAvgDay, true);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.fulltextException, new Object[]{e});
            }
        }

        progressEvent.setProgress(value);
    }

    /**
     * Stores each slot's user id in the page cache under that slot's thumbs-up image key, for
     * example "ranktopfabulous2" or "quaranktopfabulous2". click, isCanThumbUp and createFabulous
     * read this key to find the target user.
     */
    private void cacheRankingUserId(Map<Long, Map<String, Object>> rankMap, boolean isQuality) {
        IPageCache pageCache = this.getPageCache();
        Entry<Long, Map<String, Object>> entry = null;
        Iterator iter = rankMap.entrySet().iterator();

        while (iter.hasNext()) {
            entry = (Entry) iter.next();
            Long mapKey = (Long) entry.getKey();
            Map<String, Object> rankUser = (Map) entry.getValue();
            int topn = (Integer) rankUser.get("topn");
            // The key must equal the clicked image's control key, so the prefixes match those
            // registered in initialize.
            String key = isQuality ? "quaranktopfabulous" + topn : "ranktopfabulous" + topn;
            pageCache.put(key, mapKey == null ? null : mapKey.toString());
        }

    }

    //isTodyDay是否统计今天，isAll是否统计全部用户
    private Map<Long, Integer> getFabulous(List<Long> tagetUserID, boolean isTodyDay, boolean isAll, boolean isQuality) {
        // Counts likes in task_fabulous per liked user for the given ids and task property,
        // grouped by bythumbupuser. Users with no likes are missing from the map, so callers treat
        // absence as 0.
        List<QFilter> qfilters = new ArrayList<>();
        QFilter tagetUserFilter = new QFilter("bythumbupuser", QCP.in, tagetUserID);
        QFilter typepropFilter = new QFilter("taskproperty", QCP.equals, isQuality ? TaskPropertyEnum.QUACHECKTASK.getValue() : TaskPropertyEnum.APPROVETASK.getValue());
        qfilters.add(tagetUserFilter);
        qfilters.add(typepropFilter);
        if (isTodyDay) {
            try {
                // Matches the date createFabulous stores, which is also today at 00:00:00 from
                // getDateForm, so "today" is an exact-value match.
                qfilters.add(new QFilter("date", QCP.equals, this.getDateForm(new Date(), true)));
            } catch (Exception e1) {
                throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
            }
        }

        // Without isAll, only likes given by the current user are counted.
        if (!isAll) {
            Long userid = Long.valueOf(RequestContext.get().getUserId());
            qfilters.add(new QFilter("thumbupuser", QCP.equals, userid));
        }

        DataSet dataSet = ORM.create().queryDataSet("ssc.TaskSalesIndexPlugin.getFabulous", "task_fabulous", "id,bythumbupuser", (QFilter[]) qfilters.toArray(new QFilter[0]));
        // count() adds a column named "count", which the loop below reads.
        GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[]{"bythumbupuser"});
        groupByDataSet.count();
        DataSet result = groupByDataSet.finish();
        Iterator it = result.iterator();
        Map<Long, Integer> map = new HashMap();

        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put(row.getLong("bythumbupuser"), row.getInteger("count"));
        }

        return map;
    }

    /**
     * Like count for one user, 0 when absent; the id arrives as the string cached in the page
     * cache and is parsed to Long.
     */
    private int getFabulousOne(String targetUserId, boolean isTodyDay, boolean isAll, boolean isQuality) {
        List<Long> idList = new ArrayList();
        Long id = Long.valueOf(targetUserId);
        idList.add(id);
        Map<Long, Integer> map = this.getFabulous(idList, isTodyDay, isAll, isQuality);
        return map.get(id) == null ? 0 : (Integer) map.get(id);
    }

    /**
     * Returns true when the current user has given the target no like today, for the given
     * ordinary or quality property.
     */
    private boolean isThumbUp(String targetUserId, boolean isQuality) {
        return this.getFabulousOne(targetUserId, true, false, isQuality) < 1;
    }

    /**
     * A like is allowed only when the slot has a cached target, that target is not the current
     * user, and isThumbUp finds no like from the current user today.
     */
    private boolean isCanThumbUp(String key, boolean isQuality) {
        String targetUserId = (String) this.getPageCache().get(key);
        String currUserid = RequestContext.get().getUserId();
        return !StringUtils.isEmpty(targetUserId) && !targetUserId.equals(currUserid) ? this.isThumbUp(targetUserId, isQuality) : false;
    }

    /**
     * Shows all-time like totals on the ranked slots and on the current user, and switches a
     * slot's icon to the liked image when the current user liked that person today or the slot is
     * the current user. Only users present in allFabulousMap are visited, so users with no likes
     * keep the reset "0".
     */
    private void setRankingAndCurFabulous(Map<Long, Map<String, Object>> rankMap, boolean isQuality) {
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        List<Long> idList = new ArrayList(rankMap.keySet());
        // Today's likes from the current user to the ranked users, used only to choose each slot's
        // icon.
        Map<Long, Integer> thumbUpMap = this.getFabulous(idList, true, false, isQuality);
        idList.add(userid);
        // The current user's id is added after the first query, so their own all-time total is
        // included here but not in the today map.
        Map<Long, Integer> allFabulousMap = this.getFabulous(idList, false, true, isQuality);
        String url = UrlService.getImageFullUrl("/icons/pc/state/praised.png");
        Iterator rank = allFabulousMap.entrySet().iterator();

        while (rank.hasNext()) {
            Entry<Long, Integer> entry = (Entry) rank.next();
            Long key = (Long) entry.getKey();
            if (userid.equals(key)) {
                ((Label) this.getControl(isQuality ? "qualitycurfabulousnum" : "curfabulousnum")).setText(allFabulousMap.get(key) + "");
            }

            Map<String, Object> rank1 = (Map) rankMap.get(key);
            if (rank1 != null) {
                int topn = (Integer) rank1.get("topn");
                ((Label) this.getControl(isQuality ? "qualitranktopfabulousnum" + topn : "ranktopfabulousnum" + topn)).setText(allFabulousMap.get(key) + "");
                Integer thumbUpMapKey = (Integer) thumbUpMap.get(key);
                // The current user's own slot also shows the liked icon, since isCanThumbUp never
                // lets them like themselves.
                if (thumbUpMapKey != null && thumbUpMapKey > 0 || userid.equals(key)) {
                    ((Image) this.getControl(isQuality ? "quaranktopfabulous" + topn : "ranktopfabulous" + topn)).setUrl(url);
                }
            }
        }

    }

    /**
     * Writes one like from the current user to the user cached under the image key, for the
     * ordinary or quality property, dated today at 00:00:00. It does not check for duplicates;
     * click calls isCanThumbUp first for that.
     */
    private void createFabulous(String key, boolean isQuality) {
        ORM orm = ORM.create();
        DynamicObject fabulous = orm.newDynamicObject("task_fabulous");
        Long userid = Long.valueOf(RequestContext.get().getUserId());
        String targetUserId = (String) this.getPageCache().get(key);
        fabulous.set("bythumbupuser", Long.valueOf(targetUserId));
        fabulous.set("thumbupuser", userid);
        fabulous.set("taskproperty", isQuality ? TaskPropertyEnum.QUACHECKTASK.getValue() : TaskPropertyEnum.APPROVETASK.getValue());

        try {
            // The stored date must be the start of day, because getFabulous finds today's likes by
            // equality with getDateForm(new Date(), true).
            fabulous.set("date", this.getDateForm(new Date(), true));
        } catch (Exception e1) {
            throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
        }

        // Saved directly with BusinessDataWriter.
        BusinessDataWriter.save(orm.getDataEntityType("task_fabulous"), new Object[]{fabulous});
    }

    /**
     * With userFirst false, the id is parsed from the sharecenter combo value through
     * getCurrentOrgId, so the combo must hold a numeric value by then.
     */
    private Long getSSCId(boolean userFirst, Long userId) {
        if (userFirst) {//处理用户首次打开工作台才会判断选择哪个共享中心
            return getUserFirstSSCId(userId);
        } else {//当用户操作共享中心下拉框后就取下拉框选择的那个作为当前共享中心
            return Long.parseLong(this.getCurrentOrgId());
        }
    }

    /**
     * Resolves the first centre for a user and caches it in the page cache under the user id
     * string. It tries the request org first, then, depending on the permission result, the
     * default org of the structure view or the smallest permitted org with the duty. If neither
     * finds an org, the request org id is kept.
     */
    private Long getUserFirstSSCId(Long userId) {
        String user = String.valueOf(userId);
        // A cached value is returned directly, so later permission changes take effect only on a
        // new page cache.
        String cacheSSCId = getPageCache().get(user);
        if (StringUtils.isNotEmpty(cacheSSCId)) {
            return Long.valueOf(cacheSSCId);
        }
        // sscid starts as the request org, so when the later branches find nothing that org is
        // returned.
        Long sscid = 0L;
        String appId = "ssc";
        String entityName = "task_task";
        sscid = RequestContext.get().getOrgId();
        int checkPermission = PermissionServiceHelper.checkPermission(userId, sscid, "12", appId, entityName, "47150e89000000ac");
        if (checkPermission == 1) {//有默认共享中心权限则返回默认共享中心
            boolean isScc = OrgUnitServiceHelper.checkOrgFunction(sscid, "12");
            if (isScc) {
                getPageCache().put(user, String.valueOf(sscid));
                return sscid;
            }
        }

        // Reached when the permission check is not 1 or the request org lacks the function, using
        // the same app, entity and permission item.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityName, "47150e89000000ac");
        boolean isHasAllOrgPerm = allPermOrgs.hasAllOrgPerm();
        if (isHasAllOrgPerm) {//有全组织权限返回默认共享中心
            QFilter f1 = new QFilter("view.number", "=", "12");
            QFilter f3 = new QFilter("view.isdefault", "=", Boolean.TRUE);
            DynamicObject bosorgItem = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[]{f1, f3});
            if (bosorgItem != null) {
                sscid = bosorgItem.getLong("org");
            }
        } else {//用户在所有有权限的组织中筛选出共享中心，按组织ID排序，返回第一个
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            List<Long> sscOrgList = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgs, "12");
            if (sscOrgList != null && sscOrgList.size() > 0) {
                // Sorts the list returned by filterOrgDuty in place, ascending, so the smallest
                // org id is picked.
                sscOrgList.sort(Long::compareTo);
                sscid = sscOrgList.get(0);
            }
        }
        if (sscid != null) {
            getPageCache().put(user, String.valueOf(sscid));
        }
        return sscid;
    }

    /**
     * Cancels opening with a message when the current user has no permitted centre for this form
     * in the ssc app.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC=SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),"task_salesindex","ssc");
        if(allPermSSC.size()==0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "TaskSalesIndexPlugin_15", "ssc-task-formplugin", new Object[0]));
        }
    }
}
