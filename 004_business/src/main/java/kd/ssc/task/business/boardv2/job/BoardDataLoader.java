/*
 * Scheduled task that collects board statistics by driving the workflow, expense-control and
 * task-history data processors. Each run of execute first gathers the current month, then attempts
 * a one-time backfill of expense-control data from January of the previous year. The backfill is
 * guarded by the som_board_last_year parameter. Once that parameter holds a non-blank value the
 * backfill is skipped, and it is set to 1 only after the backfill query returns.
 */
package kd.ssc.task.business.boardv2.job;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.boardv2.query.FircmDataProcessor;
import kd.ssc.task.business.boardv2.query.TaskHistoryDataProcessor;
import kd.ssc.task.business.boardv2.query.WFDataProcessor;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskParamControlUtil;

/**
 * 从各模块采集看板数据
 *
 */
public class BoardDataLoader extends AbstractTask {



    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        currentMonthOnly(context, params);
        lastYearToLastMonth(context, params);
    }

    /**
     * 统计<b><font color="red">去年1月份</font>起</b>的费控数据</br>
     * 只执行一次，执行后写回状态
     */
    private void lastYearToLastMonth(RequestContext context, Map<String, Object> params) {
        // 更新状态只执行一次，若存在参数则不再执行
        String paramValue = TaskParamControlUtil.querySscParam("som_board_last_year");
        // If the backfill query throws, the flag is never written, so a later run tries the
        // backfill again.
        if (!StringUtils.isBlank(paramValue)) {
            return;
        }

        // 去年1月份起始时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Moving to the first day of the year makes the MONTH read below January; without it the
        // start would fall in the current month of last year. For a run in year Y the result is
        // January 1 of Y-1 at 00:00:00.000.
        calendar.set(calendar.DAY_OF_YEAR, 1);
        calendar.set(calendar.get(calendar.YEAR) - 1, calendar.get(calendar.MONTH), 1,0, 0, 0);
        calendar.set(calendar.MILLISECOND, 0);
        Date lastYear = calendar.getTime();

        // 费控
        FircmDataProcessor fircmDataProcessor = new FircmDataProcessor();
        fircmDataProcessor.query(lastYear);

        // 写回更新记录
        boolean written = TaskParamControlUtil.writeBackParam("som_board_last_year", "1");
        // When write-back reports false, a task_paramcontrol record with the same name and value
        // is saved instead, so the flag exists for later runs.
        if (!written) {
            DynamicObject paramObject = BusinessDataServiceHelper.newDynamicObject("task_paramcontrol");
            paramObject.set("paramname", "som_board_last_year");
            paramObject.set("paramvalue", "1");
            SaveServiceHelper.save(new DynamicObject[]{paramObject});
        }
    }

    /**
     * 统计本月工作流、费控及任务历史数据
     */
    private void currentMonthOnly(RequestContext context, Map<String, Object> params) {
        // 工作流
        WFDataProcessor wfDataProcessor = new WFDataProcessor();
        // The same month start goes to both date-based processors; the task-history processor
        // takes no date.
        Date start = DateUtil.getCurMonthStartTime();
        wfDataProcessor.query(start);

        FircmDataProcessor fircmDataProcessor = new FircmDataProcessor();
        fircmDataProcessor.query(start);

        TaskHistoryDataProcessor taskHistoryDataProcessor = new TaskHistoryDataProcessor();
        taskHistoryDataProcessor.processData();
    }

}
