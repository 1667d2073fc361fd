/*
 * Builds per-day statistics on how long shared tasks waited in workflow nodes, and serves two read
 * views over them. statisticsWfTime picks one day from the input map and reads task-history rows
 * and workflow-task rows completed in it. It inner-joins them on the history id, groups them, and
 * writes count, sum and max of costwaittime into the statistics table, stamped with the day's
 * start. If that day already has rows, they are deleted and rewritten inside one new transaction.
 * getStaticsByNode and getStaticsByUser re-aggregate stored rows over a date range and return
 * durations in milliseconds.
 */
package kd.ssc.task.service.wf.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.wf.TaskWfTimeService;
import kd.ssc.task.util.DateUtil;

/**
 * 任务工作流时长统计服务
 */
public class TaskWfTimeServiceImpl implements TaskWfTimeService {

    /**
     * One static logger is shared by every instance and used by all the methods below.
     */
    private static final Log log =  LogFactory.getLog(TaskWfTimeServiceImpl.class);

    /** 共享任务处理历史 **/
    private static final String TASK_HIS = "task_taskhistory";

    /** 共享任务工作流关系 **/
    private static final String TASK_WF = "task_wftask";

    /** 共享时长统计表 **/
    private static final String TASK_WF_STATICS = "task_wftimestatistics";

    /** 任务处理历史统计字段 **/
    private static final String TASK_FIELDS = "id, tasktypeid, billtype, orgid, sscid, personid, costwaittime";

    /** 任务工作流关系统计字段 **/
    private static final String TASK_WF_FIELDS = "id, processdefinitionid, taskdefinitionkey, processinstanceid, taskhistoryid, assignid";

    /** 时长统计表字段 **/
    private static final String TASK_WF_STATICS_FIELDS =
            "id, processdefinitionid as PROCDEFID, taskdefinitionkey as PROCDEFKEY, "
                    + "tasktypeid.id as NODEID, tasktypeid.name as NODENAME, personid as USERID, "
                    + "count, timesum, timemax";

    /** 任务处理历史表join字段 **/
    private static final String[] TASK_JOIN = { "id", "tasktypeid", "billtype", "orgid", "sscid", "personid", "costwaittime" };

    /** 任务工作流关系表join字段 **/
    private static final String[] TASK_WF_JOIN = { "processdefinitionid", "taskdefinitionkey", "processinstanceid", "taskhistoryid", "assignid" };

    /** 分组统计字段 **/
    private static final String[] TASK_WF_GROUPBY = { "processdefinitionid", "taskdefinitionkey", "tasktypeid", "billtype", "orgid", "sscid", "personid" };
    /**
     * These names are the uppercase aliases set in TASK_WF_STATICS_FIELDS. Grouping on them merges
     * stored rows of every person, bill type, org and day into one row per process definition,
     * node key and task type.
     */
    private static final String[] STATICS_NODE_GROUPBY = { "PROCDEFID", "PROCDEFKEY", "NODEID", "NODENAME"};
    /**
     * The same key as the node view plus USERID, so each person inside a node gets a separate row.
     */
    private static final String[] STATICS_USER_GROUPBY = { "PROCDEFID", "PROCDEFKEY", "NODEID", "NODENAME","USERID"};
    /**
     * The map may be null or lack a "date" entry; getDate then falls back to the current time, so
     * a scheduled call with no parameters summarises today.
     */
    @Override
    public void statisticsWfTime(Map<String,Date> map) {
        // getDate never returns null, but if DateUtil throws, its start and end stay unset and the
        // filters below receive them as they are.
        DateRange dateRange = getDate(map);
        // One filter array serves both queries, so task_taskhistory and task_wftask are both cut
        // on their own completetime field for the same day.
        QFilter[] filters = new QFilter[]{
                new QFilter("completetime", ">=", dateRange.getStartDate()),
                new QFilter("completetime", "<=", dateRange.getEndDate())
        };
        // 任务处理历史表
        DataSet taskHis = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_HIS, TASK_FIELDS, filters, null);
        DataSet taskWf = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF, TASK_WF_FIELDS, filters, null);
        // If either side is empty, nothing is deleted or written, so any statistics already stored
        // for that day remain untouched.
        if (!taskHis.isEmpty() && !taskWf.isEmpty()) {
            // An inner join drops history rows with no workflow link and links with no history. A
            // history row linked to two workflow tasks appears twice and is counted twice.
            DataSet taskAndWf = taskHis.join(taskWf, JoinType.INNER).select(TASK_JOIN, TASK_WF_JOIN)
                    .on("id", "taskhistoryid").finish();
            // Each distinct key yields one row: timesum adds costwaittime, timemax keeps the
            // largest, count counts joined rows. For example, waits of 1.0 and 2.5 in one group
            // give timesum 3.5, timemax 2.5 and count 2.
            DataSet taskStatics = taskAndWf.groupBy(TASK_WF_GROUPBY).sum("costwaittime", "timesum")
                    .max("costwaittime", "timemax").count("count").finish();
            // Saved rows carry the day's start date, which lies inside the day's range, so this
            // finds the output of an earlier run for the same day.
            boolean exist = existTaskStatics(dateRange);
            if (exist) {
                log.info("时长统计表中已存在数据，将删除重新统计");
                // Delete and save share one new transaction, so they commit or roll back together.
                // On any Throwable the rollback keeps the old rows, but the error is logged
                // without its stack trace and not rethrown, so the caller returns normally.
                try (TXHandle h = TX.requiresNew("ssc_task_taskWf")) {
                    try {
                        clearTaskStatics(dateRange);
                        saveTaskStatics(taskStatics, dateRange);
                    } catch (Throwable e) {
                        log.error("时长统计事务执行异常，将回滚");
                        h.markRollback();
                    }
                }
            } else {
                // With no prior rows there is nothing to delete, and the save runs without an
                // explicit transaction.
                saveTaskStatics(taskStatics, dateRange);
            }
        } else {
            log.info("时长统计事务执行异常，查询数据为空！");
        }
    }

    /**
     * Reads stored daily rows whose date falls in [begin, end], both ends inclusive, and returns
     * one map per process definition and node.
     */
    @Override
    public List<Map<String, Object>> getStaticsByNode(Date begin, Date end){
        log.info("共享时长统计表按节点查询, begin：{}, end: {}", begin, end);
        List<Map<String, Object>> result = new LinkedList<>();

        // A null bound returns an empty list at once instead of querying with an open range.
        if(begin==null || end == null){
            log.info("共享时长统计表按节点查询, 传入参数有空值！");
            return result;
        }

        QFilter [] filters = new QFilter[]{
                new QFilter("date", ">=", begin),
                new QFilter("date", "<=", end)
        };

        DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, TASK_WF_STATICS_FIELDS, filters, null);
        if(null==taskStatics) {
            log.info("共享时长统计表按节点查询, 统计数据为空！");
            return result;
        }

        // Counts and wait sums add up across days and people, while MAXDURATION is the largest of
        // the stored daily maxima.
        DataSet staticsData = taskStatics.groupBy(STATICS_NODE_GROUPBY)
                .sum("timesum", "SUMDURATION")
                .sum("count", "INSTANCECOUNT")
                .max("timemax", "MAXDURATION")
                .finish();

        result = new LinkedList<>();
        for(Row row : staticsData){
            Map<String, Object> data = new HashMap<>();
            data.put("PROCDEFID", row.getLong("PROCDEFID"));
            // The NODEID key is filled from PROCDEFKEY, the workflow node key. The NODEID column,
            // the task type id, only takes part in the grouping.
            data.put("NODEID", row.getString("PROCDEFKEY"));
            data.put("NODENAME", row.getString("NODENAME"));
            data.put("INSTANCECOUNT", row.getInteger("INSTANCECOUNT"));

            // Stored durations are turned into milliseconds by multiplying by 3600 × 1000, e.g.
            // 1.5 becomes 5,400,000. Any fractional millisecond left over is rounded half up,
            // e.g. 0.0000001 gives 0.36 and becomes 0. longValueExact throws ArithmeticException
            // if the value overflows a long.
            BigDecimal sum = row.getBigDecimal("SUMDURATION").multiply(new BigDecimal(3600)).multiply(new BigDecimal(1000));
            BigDecimal max = row.getBigDecimal("MAXDURATION").multiply(new BigDecimal(3600)).multiply(new BigDecimal(1000));

            data.put("SUMDURATION", sum.setScale(0, RoundingMode.HALF_UP).longValueExact());
            data.put("MAXDURATION", max.setScale(0, RoundingMode.HALF_UP).longValueExact());

            result.add(data);
        }
        log.info("共享时长统计表按节点查询, 统计结果：{}", result);
        return result;
    }

    /**
     * Works like getStaticsByNode, but the grouping and each map also carry USERID, the personid
     * stored with each row.
     */
    @Override
    public List<Map<String, Object>> getStaticsByUser(Date begin, Date end) {
        log.info("共享时长统计表按人员查询, begin：{}, end: {}", begin, end);
        List<Map<String, Object>> result = new LinkedList<>();

        if(begin==null || end == null){
            log.info("共享时长统计表按节点查询, 传入参数有空值！");
            return result;
        }

        QFilter [] filters = new QFilter[]{
                new QFilter("date", ">=", begin),
                new QFilter("date", "<=", end)
        };

        DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, TASK_WF_STATICS_FIELDS, filters, null);
        if(null==taskStatics) {
            log.info("共享时长统计表按人员查询, 统计数据为空！");
            return result;
        }

        DataSet staticsData = taskStatics.groupBy(STATICS_USER_GROUPBY)
                .sum("timesum", "SUMDURATION")
                .sum("count", "INSTANCECOUNT")
                .max("timemax", "MAXDURATION")
                .finish();

        result = new LinkedList<>();
        for(Row row : staticsData){
            Map<String, Object> data = new HashMap<>();
            data.put("PROCDEFID", row.getLong("PROCDEFID"));
            data.put("NODEID", row.getString("PROCDEFKEY"));
            data.put("NODENAME", row.getString("NODENAME"));
            // USERID is read as a long because personid was written with getLong when the rows
            // were saved.
            data.put("USERID", row.getLong("USERID"));
            data.put("INSTANCECOUNT", row.getInteger("INSTANCECOUNT"));

            // Same hour-to-millisecond conversion as the by-node query; the same rounding and
            // longValueExact rule apply.
            BigDecimal sum = row.getBigDecimal("SUMDURATION").multiply(new BigDecimal(3600)).multiply(new BigDecimal(1000));
            BigDecimal max = row.getBigDecimal("MAXDURATION").multiply(new BigDecimal(3600)).multiply(new BigDecimal(1000));

            data.put("SUMDURATION", sum.setScale(0, RoundingMode.HALF_UP).longValueExact());
            data.put("MAXDURATION", max.setScale(0, RoundingMode.HALF_UP).longValueExact());

            result.add(data);
        }
        log.info("共享时长统计表按人员查询, 统计结果：{}", result);
        return result;
    }

    /**
     * 根据时间删除已统计数据
     * @param dateRange 统计时间范围
     */
    private void clearTaskStatics(DateRange dateRange) {
        // This is the same inclusive date range that existTaskStatics checks, so it deletes
        // exactly the rows found there, across every process and person.
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", dateRange.getStartDate()),
                new QFilter("date", "<=", dateRange.getEndDate())
        };
        DeleteServiceHelper.delete(TASK_WF_STATICS, filters);
    }

    /**
     * 时长统计数据保存
     * @param taskStatics 分组统计结果
     * @param dateRange 统计时间范围
     */
    private void saveTaskStatics(DataSet taskStatics, DateRange dateRange) {
        // Builds one new entity per grouped row and saves them all with a single call at the end.
        List<DynamicObject> staticsList = new LinkedList<>();
        for (Row row : taskStatics) {
            DynamicObject staticsEntity = BusinessDataServiceHelper.newDynamicObject(TASK_WF_STATICS);
            staticsEntity.set("processdefinitionid", row.getLong("processdefinitionid"));
            staticsEntity.set("taskdefinitionkey", row.getString("taskdefinitionkey"));
            staticsEntity.set("tasktypeid", row.getLong("tasktypeid"));
            // Every row gets the range's start as its date, so a day's statistics are found by any
            // later range filter that covers that instant.
            staticsEntity.set("date", dateRange.getStartDate());
            staticsEntity.set("count", row.getInteger("count"));
            // The sums are stored as doubles here; the query methods read them back as BigDecimal
            // before scaling them to milliseconds.
            staticsEntity.set("timesum", row.getDouble("timesum"));
            staticsEntity.set("timemax", row.getDouble("timemax"));
            staticsEntity.set("billtype", row.getLong("billtype"));
            staticsEntity.set("orgid", row.getLong("orgid"));
            staticsEntity.set("sscid", row.getLong("sscid"));
            staticsEntity.set("personid", row.getLong("personid"));
            staticsList.add(staticsEntity);
        }
        SaveServiceHelper.save(staticsList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据时间查询已统计数据
     * @param dateRange 统计时间范围
     * @return 是否已存在统计数据
     */
    private boolean existTaskStatics(DateRange dateRange) {
        // Selecting only id is enough, since the caller needs only whether any row exists.
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", dateRange.getStartDate()),
                new QFilter("date", "<=", dateRange.getEndDate())
        };
        DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, "id", filters, null);
        return !taskStatics.isEmpty();
    }

    /**
     * Resolves the day to process: the map's "date" entry if present, otherwise now. DateUtil
     * turns it into the day's start and end bounds.
     */
    private DateRange getDate(Map<String,Date> map) {
        DateRange dateRange = new DateRange();
        try {
            Date date = new Date();
            if(null != map && null != map.get("date")) {
                date = map.get("date");
            }
            dateRange.setStartDate(DateUtil.getCurDateForm(date, true)); // 请求时间起始
            dateRange.setEndDate(DateUtil.getCurDateForm(date, false));  // 请求时间截止
        } catch (Exception e) {
            // The exception is swallowed, and the partly filled range is still returned to
            // statisticsWfTime.
            log.error("时长统计获取时间范围异常e: ", e);
        }
        return dateRange;
    }
}
