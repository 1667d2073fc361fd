/*
 * Rebuilds one day's online workload records from task history and clears them by the same day and
 * SSC bounds. saveWorkLoadBybeforeDay queries the history rows completed within the day,
 * optionally limited to the given SSC ids. It turns each row into a workload record through
 * buildWorkLoadDynByTaskDyn and saves them all in one batch. deleteWorkLoadByDay removes
 * ssc_workloadonline rows matching the same completetime window and SSC list. Both methods build
 * that window with getDayFilter, so a caller can clear a day and rebuild it with matching bounds.
 */
package kd.ssc.task.formplugin.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.formplugin.pojo.achieve.WorkLoadOnline;

public class WorkLoadOnlineRecountUtil {

    private static final Log log = LogFactory.getLog(WorkLoadOnlineRecountUtil.class);

    /**
     * 按时间段批量重新统计线上工作量
     * 
     * @param oneDay
     *            待统计日期
     * @param sscIds
     *            待统计SSCid为空则统计所有SSC
     */
    public static void saveWorkLoadBybeforeDay(Date oneDay, List<Long> sscIds) {
        // 过滤条件每天完成的
        QFilter oneDayCompleteFilter = getDayFilter("completetime", oneDay);
        // 过滤条件ssc
        if (sscIds != null && !sscIds.isEmpty()) {
            oneDayCompleteFilter.and("sscid", "in", sscIds);
        }
        // 过滤后的任务
        DynamicObjectCollection oneDayCompleteTasks = QueryServiceHelper.query("task_taskhistory",
            "id,sscid,billnumber,billtype,completetime,orgid,usergroup,personid,tasktypeid,coefficient", new QFilter[] {
                oneDayCompleteFilter});
        List<DynamicObject> workLoadOnlineObjs = new ArrayList<>(16);
        // Each history row yields exactly one workload record; a day with no completed tasks
        // passes an empty array to save.
        for (DynamicObject task : oneDayCompleteTasks) {
            DynamicObject workLoadOnlineObj = buildWorkLoadDynByTaskDyn(task);
            workLoadOnlineObjs.add(workLoadOnlineObj);
        }
        try {
            // A failed save is logged and rethrown, so the caller is told that the day was not
            // rebuilt.
            SaveServiceHelper.save(workLoadOnlineObjs.toArray(new DynamicObject[workLoadOnlineObjs.size()]));
        } catch (Exception e) {
            log.error(WorkLoadOnlineRecountUtil.class.getName() + ":新增" + oneDay.toString() + "的线上工作量统计出错：", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the task's ids, bill data and handler into a new WorkLoadOnline and fixes the task
     * count at one. It then issues one task-type load per call, so a batch of N tasks makes N
     * extra queries.
     */
    public static DynamicObject buildWorkLoadDynByTaskDyn(DynamicObject taskDyn) {
        WorkLoadOnline workLoadOnline = new WorkLoadOnline();
        workLoadOnline.setTaskid(taskDyn.getLong("id"));
        workLoadOnline.setSscid(taskDyn.getLong("sscid"));
        workLoadOnline.setBillno(taskDyn.getString("billnumber"));
        workLoadOnline.setBilltypeid(taskDyn.getLong("billtype"));
        workLoadOnline.setCompletetime(taskDyn.getDate("completetime"));
        workLoadOnline.setOrgid(taskDyn.getLong("orgid"));
        workLoadOnline.setGroupid(taskDyn.getLong("usergroup"));
        workLoadOnline.setHandlerid(taskDyn.getLong("personid"));
        workLoadOnline.setTasktype(taskDyn.getLong("tasktypeid"));
        // 难度系数
        workLoadOnline.setTaskcoefficent(taskDyn.getBigDecimal("coefficient"));
        // 设置任务数量为1、标准数量为任务数量*难度系数
        workLoadOnline.setTasknum(1);
        // Since tasknum is always 1 here, standardnum equals the coefficient, e.g. coefficient 2.5
        // gives 2.5 × 1 = 2.5.
        BigDecimal standardNum =
            workLoadOnline.getTaskcoefficent().multiply(new BigDecimal(workLoadOnline.getTasknum()));
        workLoadOnline.setStandardnum(standardNum);
        // 取出对应的任务类型，再取出任务类型的属性
        QFilter taskTypeFilter = new QFilter("id", "=", workLoadOnline.getTasktype());
        DynamicObject taskTypeObj = BusinessDataServiceHelper.loadSingle("task_tasktype", "qualityjudge",
            new QFilter[] {taskTypeFilter});
        // When no task type row matches, the attribute is not set and keeps whatever
        // WorkLoadOnline holds by default.
        if (taskTypeObj != null) {
            workLoadOnline.setAttribute(taskTypeObj.getString("qualityjudge"));
        }
        return workLoadOnline.getDynamicObject();
    }

    /**
     * 按时间段删除线上工作量数据
     * 
     * @param oneDay
     * @param sscIds
     */
    public static void deleteWorkLoadByDay(Date oneDay, List<Long> sscIds) {
        // 过滤条件每天完成的
        QFilter oneDayCompleteFilter = getDayFilter("completetime", oneDay);
        // 过滤条件ssc
        if (sscIds != null && !sscIds.isEmpty()) {
            oneDayCompleteFilter.and("sscid", "in", sscIds);
        }
        // The filter is applied to the workload table's own completetime and sscid, not to task
        // history.
        DeleteServiceHelper.delete("ssc_workloadonline", new QFilter[] {oneDayCompleteFilter});
    }

    /**
     * 获得某天的过滤日期
     * 
     * @param dateName
     * @param dateValue
     * @return
     */
    private static QFilter getDayFilter(String dateName, Date dateValue) {
        Date oneDayStart = null;
        Date oneDayEnd = null;
        try {
            // The true flag yields the value used as the day's lower bound and false the upper
            // bound, both derived from the same input date.
            oneDayStart = kd.ssc.task.util.DateUtil.getCurDateForm(dateValue, true);
            oneDayEnd = kd.ssc.task.util.DateUtil.getCurDateForm(dateValue, false);
        } catch (ParseException e) {
            log.error("WorkLoadOnlineRecountUtil.getDayFilter error:" + e.getMessage(), e);
        }
        // Both ends are inclusive, so a completion time equal to the upper bound still counts for
        // this day.
        QFilter oneDayFilter = new QFilter(dateName, ">=", oneDayStart);
        oneDayFilter.and(new QFilter(dateName, "<=", oneDayEnd));
        return oneDayFilter;
    }

}
