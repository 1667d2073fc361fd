/*
 * Recomputes the task-center home-page statistics on a schedule and writes them into summary
 * entities. execute works out the day and month bounds once and then runs a fixed sequence of
 * counting steps. Each step queries task_task (live tasks) or task_taskhistory (finished tasks)
 * through the algo DataSet API and groups the rows either by service center and user group or by
 * person and service center. It then hands the counts to saveIndexData or saveIndexDataExt, which
 * delete the old rows and insert fresh ones. calAvgDaily keeps a per-day table and uses the
 * parameter row that checkInitCompleted caches in paramObj to choose between rebuilding all
 * history and refreshing only today.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.util.DateUtil;

/**
 * 任务中心-首页统计指标，自动计算
 */

public class IndexDataAutoCalculateTask extends AbstractTask {

    /**
     * Used only by checkInitCompleted to report a missing parameter row; the counting steps report
     * their own failures through BizLog instead.
     */
    private static final Log log = LogFactory.getLog(IndexDataAutoCalculateTask.class);

    /**
     * Column key for the service center, used both to read DataSet rows and to set the same field
     * on every saved entity.
     */
    private static final String sscId = "sscid";

    /**
     * Column key for the user group; only the center-level rows and the ext table carry it, while
     * the person-level rows do not.
     */
    private static final String usergroup = "usergroup";

    /**
     * The shared filters are built once at class load. calTodayOrMonthTask, calHandleChart and
     * calToDoTask declare locals with the same names that shadow processingFilter, notQuaCheckTask
     * and expirestateQFilter, so a change to a static here does not reach those methods.
     */
    private static final QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());

    /**
     * COMPLETE pool filter, used by calMyToDoTask for today's completions and by calMonthlyRanking
     * for the month's completions.
     */
    private static final QFilter completFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());

    /**
     * Keeps tasks that are waiting for audit or waiting for an image re-upload, which gives the
     * sale_normal count.
     */
    private static final QFilter normalStateFilter = new QFilter("state", "in", new String[]{TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()});

    private static final QFilter pauseStateFilter = new QFilter("state", "=", TaskStateEnum.PAUSE.getValue());

    private static final QFilter rescanStateFilter = new QFilter("state", "=", TaskStateEnum.RESCAN.getValue());

    /**
     * An expirestate of "2" marks an overdue task in every step; calAvgDaily turns the same value
     * into expire '1'.
     */
    private static final QFilter expirestateQFilter = new QFilter("expirestate", "=", "2");

    /**
     * Equality with NOTQUACHECKTASK keeps ordinary tasks, and quaCheckTask below uses greater-than
     * on the same field, so the two filters split tasks into disjoint ordinary and quality-check
     * sets.
     */
    private static final QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

    private static final QFilter quaCheckTask = new QFilter("qualitysamplelibrary", ">", TaskFilterEnum.NOTQUACHECKTASK);

    /**
     * An autoprocess value of "0" keeps tasks that were handled by hand, which removes
     * automatically processed tasks from the efficiency and ranking counts.
     */
    private static final QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");

    /**
     * Covers the three active quality-check states; calMyToDoTask combines it with the overdue
     * filter to get sale_overduequality.
     */
    private static final QFilter overduequalityFilter = new QFilter("state", "in", new String[]{TaskStateEnum.CHECKING.getValue(), TaskStateEnum.RECTIFYING.getValue(), TaskStateEnum.REVIEW.getValue()});

    private static final QFilter pendinghandleFilter = new QFilter("state", "=", TaskStateEnum.CHECKING.getValue());

    /**
     * Covers the paused versions of the checking, rectifying and review states, which gives the
     * sale_pending count.
     */
    private static final QFilter pendingFilter = new QFilter("state", "in", new String[]{TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue()});

    private static final QFilter pendingreformFilter = new QFilter("state", "=", TaskStateEnum.RECTIFYING.getValue());

    private static final QFilter pendingrecheckFilter = new QFilter("state", "=", TaskStateEnum.REVIEW.getValue());

    private static final QFilter completedqualityFilter = new QFilter("state", "=", TaskStateEnum.QUA_CHECK_COMPLETED.getValue());

    /**
     * Holds the isCalAvgPerDay row loaded by checkInitCompleted so that calAvgDaily can write
     * paramvalue "1" back to the same object after a full rebuild. It is reloaded on every run and
     * is null when the row is missing.
     */
    private DynamicObject paramObj = null;

    /**
     * 1.查询各中心待办任务个数
     * 2.统计各中心已办任务个数
     * 3.统计小组组长/成员和各中心下 每天/本月 已处理任务数和处理时效
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // Every window in the run comes from this single instant, so all steps share exactly the
        // same bounds.
        Date nowDate = new Date();
        Date todayStart = null;
        Date todayEnd = null;
        Date monthStart = null;
        try {
            // With true or false, getCurDateForm yields the two bounds used as todayStart and
            // todayEnd, and monthStart applies the true form to the first day of the month. Every
            // window below ends at todayEnd.
            todayStart = DateUtil.getCurDateForm(nowDate, true);
            todayEnd = DateUtil.getCurDateForm(nowDate, false);
            Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
            monthStart = DateUtil.getCurDateForm(firstDay, true);
        } catch (ParseException e) {
            // A parse failure aborts the run before any metric rows are deleted or rewritten.
            throw new KDException(e, BosErrorCode.systemError);
        }

        //第1步，查询各个中心下任务接收今日/本月任务
        calTodayOrMonthTask(todayStart, todayEnd, true);

        // Runs the same routine with the month start as the lower bound; the boolean only switches
        // the saved names from today_ to curmonth_.
        calTodayOrMonthTask(monthStart, todayEnd, false);

        //第2步，查询各个中心待办任务
        calHandleChart(todayEnd);

        // These counts have no time filter and show the pools as they stand at run time. The
        // counting steps catch and log their own exceptions, so one failure does not stop the next
        // step. calTaskHandleCountAndEfficiency and calAvgDaily have no catch, so an exception in
        // the efficiency step leaves execute before the steps after it run.
        calToDoTask();

        //第3步，查询各个中心效率
        calTaskHandleCountAndEfficiency(DateUtil.addDay(todayStart, -6), todayEnd);

        //第4步，查询小组组长下任务数和各个中心下个人任务数
        calMyToDoTask(todayStart, todayEnd, monthStart);

        //查询本月当前处理人下任务数排行，按任务个数降序排
        calMonthlyRanking(monthStart, todayEnd);

        //第5步，统计每日任务量
        calAvgDaily(todayStart, todayEnd);

    }

    /**
     * 统计今日/本月 各中心接收并完成、已分配、已完成任务数
     */
    private void calTodayOrMonthTask(Date startDate, Date endDate, boolean isToday) {

        // task_task holds tasks that are still live, and task_taskhistory holds finished ones,
        // which is why the received-and-completed and completion counts read the history entity.
        String entityName = "task_task";
        String algoKey = "IndexDataAutoCalculateTask.calTodayOrMonthTask";
        String completentityName = "task_taskhistory";
        //1.今日/本月 接单
        QFilter receivetimeFilter = QFilter.of("receivetime >= ? and receivetime <= ?", new Object[]{startDate, endDate});
        //处理中任务
        QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);

        // Uses the same window on completetime. Combined with receivetimeFilter, it keeps tasks
        // that were both received and completed inside the window.
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});


        // Each variable is reassigned to its grouped form, so it holds the latest stage, and the
        // finally block closes whatever was produced last.
        DataSet processDataSet = null;
        DataSet receiveCompleteDataSet = null;

        DataSet receiveCompleteDSCpoy = null;
        DataSet distributedDataSet = null;

        DataSet completetimeDataSet = null;
        try {
            // Counts tasks received in the window that are still in the processing pool, excluding
            // quality-check tasks, per center and user group into taskcount.
            processDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{receivetimeFilter, processingFilter, notQuaCheckTask}, null);
            processDataSet = processDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();

            //接收并已完成任务数
            receiveCompleteDataSet = QueryServiceHelper.queryDataSet(algoKey, completentityName, "id,sscid,usergroup",
                    new QFilter[]{receivetimeFilter, completetimeFilter, notQuaCheckTask}, null);
            receiveCompleteDataSet = receiveCompleteDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();

            // A separate copy feeds the union, so the original set is still there for
            // saveIndexData below. The distributed count sums both sets per center and group. For
            // example, 4 still-processing tasks plus 3 received-and-completed tasks in one group
            // give 7, and a group found in only one set keeps its own count.
            receiveCompleteDSCpoy = receiveCompleteDataSet.copy();
            //已分配数
            distributedDataSet = processDataSet.union(receiveCompleteDSCpoy).groupBy(new String[]{"sscid", "usergroup"}).sum("taskcount").finish();

            //3.今日/本月完成任务
            completetimeDataSet = QueryServiceHelper.queryDataSet(algoKey, completentityName, "id,sscid,usergroup",
                    new QFilter[]{completetimeFilter, notQuaCheckTask}, null);
            // This count filters on completetime alone, so it includes tasks received before the
            // window. A task received yesterday and completed today counts in today_complete but
            // not in today_receivecomplete.
            completetimeDataSet = completetimeDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();

            // saveIndexData deletes all rows of a metric name before inserting, so each run
            // replaces the previous figures. The month call rewrites the curmonth_ names and
            // leaves the today_ ones untouched.
            if(isToday) {
                saveIndexData("today_receivecomplete", receiveCompleteDataSet, true);

                saveIndexData("today_distributed", distributedDataSet, true);
                saveIndexData("today_complete", completetimeDataSet, true);
            } else {
                saveIndexData("curmonth_receivecomplete", receiveCompleteDataSet, true);

                saveIndexData("curmonth_distributed", distributedDataSet, true);
                saveIndexData("curmonth_complete", completetimeDataSet, true);

            }

        } catch(Exception e) {
            //处理错误信息
            BizLog.log("IndexDataAutoCalculateTask_calTodayandThismonthTask" + e);
        } finally {
            // saveIndexData closes each set it is given after saving it. These closes cover
            // processDataSet, which is only an input to the union, and any set that was never
            // saved because an earlier step threw.
            if (processDataSet != null) {
                processDataSet.close();
            }
            if (receiveCompleteDataSet != null) {
                receiveCompleteDataSet.close();
            }
            if (receiveCompleteDSCpoy != null) {
                receiveCompleteDSCpoy.close();
            }
            if (distributedDataSet != null) {
                distributedDataSet.close();
            }
            if (completetimeDataSet != null) {
                completetimeDataSet.close();
            }
        }

    }



    /**
     * Replaces all rows of one metric: it deletes the rows whose propname matches, then inserts
     * one row per DataSet row with taskcount as propvalue. When isBusiness is true it writes
     * task_indexdata_update keyed by sscid and usergroup; otherwise it writes
     * task_saleindexdata_update keyed by personid, stored in user, and sscid. The caller's set is
     * consumed and closed here.
     */
    private void saveIndexData(String propName, DataSet dSet, boolean isBusiness) {
        // A null set returns before the delete, so the old rows stay. An empty set still deletes,
        // which leaves the metric with no rows.
        if (dSet == null) {
            return;
        }
        String entityName = isBusiness?"task_indexdata_update":"task_saleindexdata_update";
        //先删除
        QFilter propNameFil = new QFilter("propname", "=", propName);
        // The delete filters on the metric name only, across all centers. A center missing from
        // the new counts therefore loses its old row rather than keeping stale figures.
        DeleteServiceHelper.delete(entityName, new QFilter[]{propNameFil});
        //组装对象,逐个插入数据
        List<DynamicObject> dynObj = new ArrayList<>();
        for (Row row : dSet) {
            Integer taskcount = row.getInteger("taskcount");
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            newDynObj.set("propname", propName);
            newDynObj.set("propvalue", taskcount);
            // Each row takes its own timestamp at the moment it is built.
            newDynObj.set("updatetime", new Date());
            if(isBusiness) {
                Long sscid = row.getLong(sscId);
                newDynObj.set(sscId, sscid);
                String groupId = row.getString(usergroup);
                newDynObj.set(usergroup, groupId);
            } else {
                Long user = row.getLong("personid");
                newDynObj.set("user", user);
                Long sscid = row.getLong(sscId);
                newDynObj.set(sscId, sscid);
            }
            dynObj.add(newDynObj);
        }
        // The save is skipped when there are no rows, but the delete above has already run.
        if (dynObj.size() > 0) {
            SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
        }

        if (dSet != null) {
            dSet.close();
        }
    }

    /**
     * Rewrites task_indexdata_update_ext from the set built by calTaskHandleCountAndEfficiency,
     * with one row per person, center and user group. The delete uses a null filter, so the whole
     * table is emptied before the insert.
     */
    private void saveIndexDataExt(DataSet dSet) {
        if (dSet == null) {
            return;
        }
        String entityName = "task_indexdata_update_ext";
        //先删除
        DeleteServiceHelper.delete(entityName, null);
        //组装对象
        List<DynamicObject> dynObj = new ArrayList<>();
        for (Row row : dSet) {
            // The row column personid is stored in the entity field user, the same mapping as the
            // person branch of saveIndexData.
            Long user = row.getLong("personid");
            Long sscid = row.getLong(sscId);
            String usergroupId = row.getString(usergroup);
            Integer taskcount = row.getInteger("taskcount");
            // The scale is 2 with HALF_UP. Example: 3.145 becomes 3.15. A
            // null column value would throw here, before anything is saved, leaving the table
            // already emptied.
            BigDecimal taskamount = row.getBigDecimal("taskamount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal costwaittime = row.getBigDecimal("costwaittime").setScale(2, RoundingMode.HALF_UP);
            // Efficiency is rounded in the same way; for example, 4.326923 becomes 4.33.
            BigDecimal taskefficiency = row.getBigDecimal("taskefficiency").setScale(2, RoundingMode.HALF_UP);
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            newDynObj.set("user", user);
            newDynObj.set(sscId, sscid);
            newDynObj.set("taskcount", taskcount);
            newDynObj.set("taskamount", taskamount);
            newDynObj.set("costwaittime", costwaittime);
            newDynObj.set("taskefficiency", taskefficiency);
            newDynObj.set("updatetime", new Date());
            newDynObj.set(usergroup, usergroupId);
            dynObj.add(newDynObj);
        }

        if (dynObj.size() > 0) {
            SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
        }
        if (dSet != null) {
            dSet.close();
        }
    }

    /**
     * 统计今日待办中心维度处理中数量分布（含其中的超期数量）
     * 3日内，3到7日，7到10日，10到15日，15到20日，20到30日，30日以上
     */
    private void calHandleChart(Date date) {

        // Counts live processing tasks by age, measured back from the passed bound (todayEnd) on
        // receivetime, into seven buckets. Each bucket is split into a not-overdue count and an
        // overdue count, saved under paired names whose second name ends in _ood.
        String entityName = "task_task";
        String algoKey = "IndexDataAutoCalculateTask.calHandleChart";

        QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter expirestateQFilter = new QFilter("expirestate", "=", "2");
        // Not-overdue means any expirestate other than "2". For each bucket the plain and _ood
        // counts are therefore disjoint, and together they give that bucket's processing tasks.
        QFilter notexpireQFilter = new QFilter("expirestate", "!=", "2");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);

        // Each offset is a number of days before the bound; fifthDate is 15 days back and
        // monthDate is 30 days back.
        Date threeDate = DateUtil.addDay(date, -3);
        Date seventhDate = DateUtil.addDay(date, -7);
        Date tenthDate = DateUtil.addDay(date, -10);
        Date fifthDate = DateUtil.addDay(date, -15);
        Date twentyDate = DateUtil.addDay(date, -20);
        Date monthDate = DateUtil.addDay(date, -30);

        // Each bucket excludes its lower edge and includes its upper edge, so an instant on a
        // boundary falls in exactly one bucket. A task received exactly three days before the
        // bound, or five days before it, lands in the 3 to 7 day bucket.
        QFilter threedayFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{threeDate, date});
        QFilter seventhdayFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{seventhDate, threeDate});
        QFilter tenthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{tenthDate, seventhDate});
        QFilter fifthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{fifthDate, tenthDate});
        QFilter twentFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{twentyDate, fifthDate});
        QFilter monthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[]{monthDate, twentyDate});
        // The oldest bucket is open-ended and takes anything received 30 or more days before the
        // bound; a task received 31 days back counts here.
        QFilter gtmonthFilter = QFilter.of("receivetime <= ? ", new Object[]{monthDate});


        DataSet dataSet0_3 = null;
        DataSet oodDataSet0_3 = null;

        DataSet dataSet3_7 = null;
        DataSet oodDataSet3_7 = null;

        DataSet dataSet7_10 = null;
        DataSet oodDataSet7_10 = null;

        DataSet dataSet10_15 = null;
        DataSet oodDataSet10_15 = null;

        DataSet dataSet15_20 = null;
        DataSet oodDataSet15_20 = null;

        DataSet dataSet20_30 = null;
        DataSet oodDataSet20_30 = null;

        DataSet dataSet30_xx = null;
        DataSet oodDataSet30_xx = null;

        try {
            // Each bucket runs two queries that differ only in the expiry filter, and each query
            // is grouped by center and user group before it is saved.
            dataSet0_3 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{threedayFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet0_3 = dataSet0_3.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_threedays", dataSet0_3, true);

            //其中的超期数量
            oodDataSet0_3 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{threedayFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet0_3 = oodDataSet0_3.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_threedays_ood", oodDataSet0_3, true);

            dataSet3_7 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{seventhdayFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet3_7 = dataSet3_7.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_sevendays", dataSet3_7, true);

            //其中的超期数量
            oodDataSet3_7 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{seventhdayFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet3_7 = oodDataSet3_7.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_sevendays_ood", oodDataSet3_7, true);

            dataSet7_10 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{tenthFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet7_10 = dataSet7_10.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_tenthdays", dataSet7_10, true);

            //其中的超期数量
            oodDataSet7_10 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{tenthFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet7_10 = oodDataSet7_10.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_tenthdays_ood", oodDataSet7_10, true);

            dataSet10_15 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{fifthFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet10_15 = dataSet10_15.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_fifthdays", dataSet10_15, true);

            //其中的超期数量
            oodDataSet10_15 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{fifthFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet10_15 = oodDataSet10_15.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_fifthdays_ood", oodDataSet10_15, true);

            dataSet15_20 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{twentFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet15_20 = dataSet15_20.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_twentydays", dataSet15_20, true);

            //其中的超期数量
            oodDataSet15_20 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{twentFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet15_20 = oodDataSet15_20.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_twentydays_ood", oodDataSet15_20, true);

            dataSet20_30 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{monthFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet20_30 = dataSet20_30.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_monthdays", dataSet20_30, true);

            //其中的超期数量
            oodDataSet20_30 = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{monthFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet20_30 = oodDataSet20_30.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_monthdays_ood", oodDataSet20_30, true);

            dataSet30_xx = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{gtmonthFilter, processingFilter, notexpireQFilter, notQuaCheckTask}, null);
            dataSet30_xx = dataSet30_xx.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_monthdaysup", dataSet30_xx, true);

            //其中的超期数量
            oodDataSet30_xx = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,sscid,usergroup",
                    new QFilter[]{gtmonthFilter, processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            oodDataSet30_xx = oodDataSet30_xx.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("chart_monthdaysup_ood", oodDataSet30_xx, true);
        } catch(Exception e) {
            //处理错误信息
            BizLog.log("IndexDataAutoCalculateTask_calHandleChart" + e);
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

    }

    /**任务完成数
     * 统计每个人的完成任务数、累计任务金额和处理时长
     * 任务数：已完成任务中排除质检任务和自动处理任务
     * 任务金额：按任务系数累加（系数为0时按1计）
     * 任务效率：任务金额/处理时长
     */
    private void calTaskHandleCountAndEfficiency(Date startDate, Date endDate) {
        // This variable bounds completetime, not receivetime. execute passes todayStart minus six
        // days, so with addDay stepping whole days the window covers today and the six days before
        // it.
        QFilter receivetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        //已办任务
        QFilter ishandledFilter = new QFilter("ishandled", "=", "0");
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(receivetimeFilter);
        qfList.add(pooltypeFilter);
        qfList.add(ishandledFilter);
        //去掉质检任务
        qfList.add(notQuaCheckTask);
        //去掉自动处理任务
        qfList.add(notAutoProcess);
        String entityName = "task_taskhistory";
        String algoKey = "IndexDataAutoCalculateTask.calTaskHandleCountAndEfficiency";
        // Reference fields are read as ids and aliased, so the grouping keys are plain ids under
        // the column names that saveIndexDataExt reads.
        String selectFields = "personid.id as personid, sscid.id as sscid, usergroup.id as usergroup, pooltype, coefficient, costwaittime";
        // This method has no try/finally, so an exception here or in saveIndexDataExt propagates
        // out of execute.
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, qfList.toArray(new QFilter[0]), null);

        // A coefficient of 0 counts as 1, and a null or zero costwaittime counts as 0.02, so every
        // task adds weight and the divisor below stays positive. For example, three tasks with
        // coefficients 0, 2 and 1.5 and costwaittime 0, null and 1 give taskcount 3, taskamount
        // 4.5 and costwaittime 1.04.
        ds = ds.select(new String[]{"personid", "sscid", "usergroup",
                "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "pooltype",
                "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime"}
        ).groupBy(new String[]{"personid", "sscid", "usergroup"}).count("taskcount")
                .sum("coefficient", "taskamount").sum("costwaittime").finish();
        // Efficiency is taskamount divided by the summed costwaittime, cast to decimal. With the
        // numbers above, 4.5 / 1.04 ≈ 4.3269, which saveIndexDataExt rounds to 4.33.
        ds = ds.select(new String[]{"personid", "sscid", "usergroup", "taskcount", "taskamount",
                "costwaittime", "cast(case when taskcount=0 then 0 else taskamount/costwaittime end as decimal) as taskefficiency"});
        //统计数据，先删除所有记录再插入到 task_indexdata_update_ext
        saveIndexDataExt(ds);
    }

    /**
     * Takes snapshot counts of ordinary tasks per center and user group in the processing,
     * to-be-distributed and to-upload-image pools, plus overdue processing tasks. It saves them
     * under processing, tobeassigned, touploadimage and expire.
     */
    private void calToDoTask() {
        String entityName = "task_task";
        QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        //待分配任务
        QFilter todoFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        //待上传影像任务数
        QFilter touploadimageFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());

        QFilter expirestateQFilter = new QFilter("expirestate", "=", "2");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);
        DataSet processingDataSet = null;
        DataSet expirestateDataSet = null;
        DataSet todoDataSet = null;
        DataSet touploadimageDataSet = null;
        try {
            //处理中任务数（含超期）
            processingDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, "id,sscid,usergroup",
                    new QFilter[]{processingFilter, notQuaCheckTask}, null);


            // processing includes overdue tasks and expire is the overdue subset, so processing
            // minus expire gives the on-time count for a group.
            processingDataSet = processingDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("processing", processingDataSet, true);

            //超期任务数
            expirestateDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, "id,sscid,usergroup",
                    new QFilter[]{processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            expirestateDataSet = expirestateDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("expire", expirestateDataSet, true);

            //2.待分配任务数
            todoDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, "id,sscid,usergroup",
                    new QFilter[]{todoFilter, notQuaCheckTask}, null);
            todoDataSet = todoDataSet.select(new String[]{"sscid", "usergroup"}
            ).groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("tobeassigned", todoDataSet, true);

            //3.待上传影像任务数
            touploadimageDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, "id,sscid,usergroup",
                    new QFilter[]{touploadimageFilter, notQuaCheckTask}, null);
            // Grouping without a prior select still yields the sscid, usergroup and taskcount
            // columns that saveIndexData reads.
            touploadimageDataSet = touploadimageDataSet.groupBy(new String[]{"sscid", "usergroup"}).count("taskcount").finish();
            saveIndexData("touploadimage", touploadimageDataSet, true);

        } catch(Exception e) {
            //处理错误信息
            BizLog.log("IndexDataAutoCalculateTask_calToDoTask" + e);
        } finally {
            if (processingDataSet != null) {
                processingDataSet.close();
            }
            if (expirestateDataSet != null) {
                expirestateDataSet.close();
            }
            if (todoDataSet != null) {
                todoDataSet.close();
            }
            if (touploadimageDataSet != null) {
                touploadimageDataSet.close();
            }
        }

    }

    /**
     * 统计待办任务数
     */
    private void calMyToDoTask(Date startDate, Date endDate, Date monthStart) {
        // Today and month-to-date windows on completetime, used only by the history queries; the
        // live-task counts below have no time window.
        QFilter daytimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        QFilter monthFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{monthStart, endDate});
        DataSet myProcessDataSet = null;

        DataSet normalDataSet = null;
        DataSet pauseDataSet = null;
        DataSet rescanDataSet = null;
        DataSet expirestateDataSet = null;
        DataSet completeDataSet = null;
        DataSet quamyProcessDataSet = null;
        DataSet pendinghandleDataSet = null;
        DataSet pendingreformDataSet = null;
        DataSet pendingrecheckDataSet = null;
        DataSet overduequalityDataSet = null;
        DataSet completedqualityDataSet = null;
        DataSet pendingDataSet = null;
        try {
            //1.统计销售人员 处理中任务
            myProcessDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, notQuaCheckTask}, null);
            myProcessDataSet = myProcessDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            //保存统计数据
            saveIndexData("sale_myprocess", myProcessDataSet, false);

            //3.今日已完成任务
            completeDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_taskhistory", "id,personid,sscid",
                    new QFilter[]{completFilter, daytimeFilter, notQuaCheckTask}, null);
            completeDataSet = completeDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_complet", completeDataSet, false);

            //2.今日待办任务
            normalDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, normalStateFilter, notQuaCheckTask}, null);
            normalDataSet = normalDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_normal", normalDataSet, false);


            //6.暂停重扫
            pauseDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, pauseStateFilter, notQuaCheckTask}, null);
            pauseDataSet = pauseDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_pause", pauseDataSet, false);

            rescanDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, rescanStateFilter, notQuaCheckTask}, null);
            rescanDataSet = rescanDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_rescan", rescanDataSet, false);

            //7.今日超期任务
            expirestateDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, expirestateQFilter, notQuaCheckTask}, null);
            expirestateDataSet = expirestateDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_expirestate", expirestateDataSet, false);

            //8.质检任务数
            quamyProcessDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{processingFilter, quaCheckTask}, null);
            quamyProcessDataSet = quamyProcessDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_quamyprocess", quamyProcessDataSet, false);

            //待质检任务
            pendinghandleDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, pendinghandleFilter}, null);
            pendinghandleDataSet = pendinghandleDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_pendinghandle", pendinghandleDataSet, false);

            //暂存任务
            pendingDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, pendingFilter}, null);
            pendingDataSet = pendingDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_pending", pendingDataSet, false);

            //待整改任务
            pendingreformDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, pendingreformFilter}, null);
            pendingreformDataSet = pendingreformDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_pendingreform", pendingreformDataSet, false);

            //待复审任务
            pendingrecheckDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, pendingrecheckFilter}, null);
            pendingrecheckDataSet = pendingrecheckDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_pendingrecheck", pendingrecheckDataSet, false);

            //质检完成任务数-本月
            completedqualityDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_taskhistory", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, completedqualityFilter, monthFilter}, null);
            completedqualityDataSet = completedqualityDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_completedquality", completedqualityDataSet, false);

            //超期质检任务数
            overduequalityDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calToDoTask", "task_task", "id,personid,sscid",
                    new QFilter[]{overduequalityFilter, expirestateQFilter, quaCheckTask}, null);
            overduequalityDataSet = overduequalityDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            saveIndexData("sale_overduequality", overduequalityDataSet, false);

        } catch(Exception e) {
            //处理错误信息
            BizLog.log("IndexDataAutoCalculateTask_calMyToDoTask" + e);
        } finally {

            if (normalDataSet != null) {
                normalDataSet.close();
            }
            if (pauseDataSet != null) {
                pauseDataSet.close();
            }
            if (rescanDataSet != null) {
                rescanDataSet.close();
            }
            if (expirestateDataSet != null) {
                expirestateDataSet.close();
            }
            if (completeDataSet != null) {
                completeDataSet.close();
            }
            if (pendinghandleDataSet != null) {
                pendinghandleDataSet.close();
            }
            if (pendingreformDataSet != null) {
                pendingreformDataSet.close();
            }
            if (pendingrecheckDataSet != null) {
                pendingrecheckDataSet.close();
            }
            if (overduequalityDataSet != null) {
                overduequalityDataSet.close();
            }

            if (completedqualityDataSet != null) {
                completedqualityDataSet.close();
            }
        }

    }

    /**
     * 统计本月按处理人和业务中心分组的完成任务数排行与质检完成任务数排行，
     * 按任务数降序排列
     */

    private void calMonthlyRanking(Date startDate, Date endDate) {
        //本月
        QFilter monthtimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        DataSet dataSet = null;
        DataSet quaDataSet = null;
        try {

            //已完成任务数-本月
            dataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMonthlyRanking", "task_taskhistory", "id,personid,sscid",
                    new QFilter[]{completFilter, monthtimeFilter, notAutoProcess, notQuaCheckTask}, null);
            dataSet = dataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            // The sort runs before saveIndexData, which iterates the rows and builds its insert
            // list in this order. No rank field is set on the saved rows.
            dataSet = dataSet.orderBy(new String[]{"taskcount desc"});
            //保存统计数据
            saveIndexData("sale_ranking", dataSet, false);

            //质检完成任务数-本月
            quaDataSet = QueryServiceHelper.queryDataSet("IndexDataAutoCalculateTask.calMonthlyRanking", "task_taskhistory", "id,personid,sscid",
                    new QFilter[]{quaCheckTask, completedqualityFilter, monthtimeFilter}, null);
            quaDataSet = quaDataSet.select(new String[]{"personid", "sscid"}
            ).groupBy(new String[]{"personid", "sscid"}).count("taskcount").finish();
            quaDataSet = quaDataSet.orderBy(new String[]{"taskcount desc"});
            //保存统计数据
            saveIndexData("sale_ranking_quality", quaDataSet, false);
        } catch(Exception e) {
            //处理错误信息
            BizLog.log("IndexDataAutoCalculateTask_calMonthlyRanking" + e);
        } finally {

            if (dataSet != null) {
                dataSet.close();
            }

            if (quaDataSet != null) {
                quaDataSet.close();
            }

        }

    }

    /**
     * Loads the isCalAvgPerDay row from task_paramcontrol into paramObj. It returns false only
     * when paramvalue is exactly "0". A missing row, which is logged, or any other value,
     * including empty, returns true, so calAvgDaily then refreshes only the current day.
     */
    private boolean checkInitCompleted() {
        boolean isInitCompleted = true;
        String entityName = "task_paramcontrol";
        String selectProp = "paramname,paramvalue";
        QFilter nameFilter = new QFilter("paramname", "=", "isCalAvgPerDay");
        paramObj = BusinessDataServiceHelper.loadSingle(entityName, selectProp, new QFilter[]{nameFilter});

        if(paramObj == null) {
            log.error("共享系统控制参数isCalAvgPerDay丢失，请尽快处理。");
            return isInitCompleted;
        }
        String isInitDisRule = paramObj.getString("paramvalue");
        if (StringUtils.isNotEmpty(isInitDisRule) && "0".equals(isInitDisRule)) {
            isInitCompleted = false;
        }
        return isInitCompleted;
    }

    /**
     * 按人员、中心、是否质检统计每日完成任务数（正常/超期），
     * 未初始化时按历史全量重新计算，已初始化时只计算当天
     */
    private void calAvgDaily(Date startDate, Date endDate) {
        // This call has to come first, because it also loads paramObj, which the flag update at
        // the end saves back.
        boolean isCompleted = checkInitCompleted();

        String algoKey = "IndexDataAutoCalculateTask.calAvgPerDay";
        DataSet todayTaskSet = null, allTaskSet = null, resultSet = null;
        List<DynamicObject> dynObjs = new ArrayList<>();

        // Incremental path: it takes only tasks completed between startDate and endDate. Each task
        // gets isquality 1 when qualitysamplelibrary is above 0, and expire '1' when expirestate
        // is "2". Rows dated startDate are deleted before the insert, so a rerun on the same day
        // replaces them.
        if(isCompleted) {
            QFilter completeFilter = QFilter.of("completetime >= ? and completetime <= ?",
                    new Object[]{startDate, endDate});
            todayTaskSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory",
                    "id,personid,qualitysamplelibrary,expirestate,sscid",
                    new QFilter[]{completeFilter}, null);

            todayTaskSet = todayTaskSet.select(new String[]{"id", "personid", "sscid",
                            "cast(case when qualitysamplelibrary>0 then 1 else 0 end as integer) as isquality",
                            "cast(case when expirestate='2' then '1' else '0' end as String) as expire"});

            todayTaskSet = todayTaskSet.groupBy(new String[]{"personid", "sscid", "isquality", "expire"}).count("tasknum").finish();

            todayTaskSet = todayTaskSet.select(
                            new String[]{"personid", "sscid", "isquality", "cast(case when expire='0' then tasknum else 0 end as integer) as normalnum",
                                    "cast(case when expire='1' then tasknum else 0 end as integer) as expirenum"});

            // The expire column is pivoted into two counts. For example, a person with 5 on-time
            // and 2 overdue ordinary tasks first yields the rows (expire '0', 5) and (expire '1',
            // 2). These become (5, 0) and (0, 2) and sum to one row with normalnum 5 and expirenum
            // 2.
            resultSet = todayTaskSet.groupBy(new String[]{"personid", "sscid", "isquality"}).sum("normalnum")
                    .sum("expirenum").finish();
            //预先清除当天数据
            DeleteServiceHelper.delete("task_saleindex_avgdaily", new QFilter[]{new QFilter("date", "=", startDate)});
        } else {
            //查询全部历史任务，按完成时间排序
            allTaskSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory",
                    "id,personid,qualitysamplelibrary,expirestate,completetime as ct, sscid",
                    null, "completetime asc");

            // Full rebuild: the query has no filter and reads every history row. The date column
            // cuts completetime to year, month and day, so counts are grouped per calendar day,
            // and the whole table is emptied before the insert.
            allTaskSet = allTaskSet.select(new String[]{"id", "personid", "sscid",
                            "cast(case when qualitysamplelibrary>0 then 1 else 0 end as integer) as isquality",
                            "cast(case when expirestate='2' then '1' else '0' end as String) as expire",
                            "date(year(ct),month(ct),day(ct)) as date"});

            allTaskSet = allTaskSet.groupBy(new String[]{"date","personid", "sscid", "isquality", "expire"}).count("tasknum").finish();

            allTaskSet = allTaskSet.select(
                            new String[]{"date","personid", "sscid", "isquality", "cast(case when expire='0' then tasknum else 0 end as integer) as normalnum",
                                    "cast(case when expire='1' then tasknum else 0 end as integer) as expirenum"});

            // Uses the same pivot as the incremental path, with date added to the grouping keys.
            resultSet = allTaskSet.groupBy(new String[]{"date","personid", "sscid", "isquality"}).sum("normalnum")
                    .sum("expirenum").finish();
            //清除全量数据
            DeleteServiceHelper.delete("task_saleindex_avgdaily", null);
        }

        if(todayTaskSet != null) {
            todayTaskSet.close();
        }
        if(allTaskSet != null) {
            allTaskSet.close();
        }

        if(resultSet == null) {
            return;
        }
        Iterator<Row> it = resultSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            // The incremental path stamps every row with startDate, while the rebuild uses each
            // group's own day.
            Date completeDate = isCompleted ? startDate : row.getDate("date");
            Long personid = row.getLong("personid");
            int isquality = row.getInteger("isquality");
            int normalnum = row.getInteger("normalnum");
            int expirenum = row.getInteger("expirenum");
            Long sscid = row.getLong("sscid");

            DynamicObject avgperday = BusinessDataServiceHelper.newDynamicObject("task_saleindex_avgdaily");
            avgperday.set("user", personid);
            avgperday.set(sscId, sscid);
            // isquality is stored as the string "1" or "0".
            avgperday.set("isquality", String.valueOf(isquality));
            avgperday.set("normalnum", normalnum);
            avgperday.set("expirenum", expirenum);
            avgperday.set("date", completeDate);
            dynObjs.add(avgperday);
            // Saves in batches of 1000 to limit memory. With 2500 rows it saves at the 1000th and
            // 2000th rows, and the remaining 500 are saved after the loop.
            if (dynObjs.size() % 1000 == 0) {
                SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[dynObjs.size()]));
                dynObjs.clear();
            }
        }
        if (dynObjs.size() > 0) {
            SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[dynObjs.size()]));
        }

        // The parameter is set to "1" only after every row is saved. A run that throws before this
        // point leaves it at "0", so the next run deletes and rebuilds the full history again.
        if(!isCompleted && paramObj != null) {
            paramObj.set("paramvalue", "1");
            SaveServiceHelper.save(new DynamicObject[]{paramObj});
        }

        if (resultSet != null) {
            resultSet.close();
        }

    }

}
