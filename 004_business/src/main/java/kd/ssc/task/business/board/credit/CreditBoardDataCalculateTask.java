/*
 * Scheduled task that refreshes two credit board tables. It first replaces the per-company average
 * credit score rows, then rebuilds per-shared-center daily board records either as a full rebuild
 * from a fixed start date in 30-day windows or incrementally over the last few days, as chosen by
 * an SSC parameter. Each window deletes the stored records whose bizdate falls in it, then fills
 * one map keyed "sscid-bizdate" with completed-task counts and with score detail entries from
 * credit modify logs joined to task history, and saves every map value. Only the incremental path
 * passes the saved records on to CreditBoardConfigUtil.
 */
package kd.ssc.task.business.board.credit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskParamControlUtil;

public class CreditBoardDataCalculateTask extends AbstractTask
{
    private static final Log log = LogFactory.getLog(CreditBoardDataCalculateTask.class);

    /**
     * Prefix for log messages and DataSet algo keys; concatenating the Class object gives its
     * toString form, e.g. "class kd.ssc....CreditBoardDataCalculateTask.execute():".
     */
    private static final String BASEINFO = CreditBoardDataCalculateTask.class + ".execute():";
    private static final String SSC_CREDITBOARDDATA = "ssc_creditboarddata";
    private static final String SSC_CREDITBOARDAVGSCORE = "ssc_creditboardavgscore";

    /**
     * Used only to parse the fixed start date of the full rebuild.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The average-score step runs first and outside the try, so an unchecked exception there skips
     * the board data step; a ParseException from the board data step is only logged.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException
    {
        // 计算信用看板-各公司平均信用分
        calOrgAvgCreditScore();

        // 计算信用看板-信用看板数据源
        try
        {
            calCreditBoardDataSource();
        }
        catch (ParseException e)
        {
            log.error(BASEINFO + " cannot to parse date");
        }
    }

    private void calCreditBoardDataSource() throws ParseException
    {
        // 是否需要全量初始化
        Date now = new Date();
        if (isNeedInitCreditBoardData())
        {
            // A full rebuild always begins at this fixed date, whatever data exists.
            Date start = dateFormat.parse("2015-01-01 00:00:00");
            // Windows are consecutive: 2015-01-01 to 2015-01-31, then from 2015-01-31, and so on;
            // the last window can end after now.
            while (start.before(now))
            {
                // 每30天计算一次保存一次
                Date end = DateUtil.addDay(start, 30);
                // The delete inside is inclusive of the end day while the queries are exclusive of
                // end, so the shared boundary day is cleared here and recomputed by the next
                // window, which starts at the same instant.
                calCreditBoardDataSource(start, end);
                start = end;
            }
            // 回写参数init to false
            writeBackParamOfNeedInit();
        }
        else
        {
            // 增量计算最近dateRange天的数据
            int dateRange = getDateRange();
            // Reaches back dateRange days from now, e.g. one day with the default range; the
            // result is normalized by DateUtil.getCurDateForm.
            Date start = DateUtil.getCurDateForm(DateUtil.addDay(now, -dateRange), true);
            Object[] dataObjs = calCreditBoardDataSource(start, now);
            if (dataObjs.length > 0)
            {
                // Called only when something was saved; the full rebuild never reaches this call.
                CreditBoardConfigUtil.updateCreditBoardData((DynamicObject[]) dataObjs);
            }
        }
    }

    /**
     * Rebuilds one window and returns what SaveServiceHelper saved, or an empty array when neither
     * source yields a row.
     */
    private Object[] calCreditBoardDataSource(Date start, Date end)
    {
        // These integers are compared with bizdate, which the calculations build as
        // year*10000+month*100+day.
        int startNum = DateUtil.convertIntFormate(start);
        int endNum = DateUtil.convertIntFormate(end);
        // 删除此时间段的数据, 重新计算
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", new Object[] { Integer.valueOf(startNum), Integer.valueOf(endNum) });
        // Existing records of the window are removed first, so rerunning a window replaces rather
        // than duplicates its days.
        DeleteServiceHelper.delete("ssc_creditboarddata", new QFilter[] { bizDateFil });

        // Both calculations share this map, so a shared center's day ends up as one record
        // carrying both the task count and the score entries.
        Map<String, DynamicObject> boardDataMap = new HashMap(8);
        // 计算完成作业数
        calCompletedTask(start, end, boardDataMap);
        // 从评级历史记录表计算信用分子项明细
        calSubScoreDetail(start, end, boardDataMap);
        // 保存数据
        Collection<DynamicObject> boardDataColl = boardDataMap.values();
        if (!CollectionUtils.isEmpty(boardDataColl))
        {
            return SaveServiceHelper.save((DynamicObject[])boardDataColl.toArray(new DynamicObject[boardDataColl.size()]));
        }
        return new Object[0];
    }

    /**
     * 读取参数isNeedInitCreditBoardData，判断是否需要全量初始化信用看板数据
     * @return boolean ：参数不存在或为空时返回false
     */
    private boolean isNeedInitCreditBoardData()
    {
        String isNeed = TaskParamControlUtil.querySscParam("isNeedInitCreditBoardData");
        if (StringUtils.isEmpty(isNeed))
        {
            log.error(BASEINFO + " parameter \"isNeedInitCreditBoardData\" not exist or is empty");
            return false;
        }
        // Only a case-insensitive "true" enables the rebuild; any other non-empty text yields
        // false.
        return Boolean.parseBoolean(isNeed);
    }

    /**
     * 作业初始化完成后，需要修改全量初始化参数：isNeedInitCreditBoardData = false
     */
    private void writeBackParamOfNeedInit()
    {
        // A failed write is only logged, not thrown, so the run still finishes normally.
        boolean result = TaskParamControlUtil.writeBackParam("isNeedInitCreditBoardData", "false");
        if (result)
        {
            log.info(BASEINFO + " success_writeBackParamOfNeedInit()");
        }
        else
        {
            log.error(BASEINFO + " write back parameter failed_writeBackParamOfNeedInit()");
        }
    }

    /**
     * 计算信用看板-各公司平均信用分
     */
    private void calOrgAvgCreditScore()
    {
        String algoKey = BASEINFO + "calOrgAvgCreditScore()";
        String selFields = "company,creditvalue";
        // Rows with status 'D' and rows without a positive company id are left out of the
        // averages.
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        QFilter companyFilter = new QFilter("company.id", ">", Long.valueOf(0L));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "task_creditfiles", selFields, new QFilter[] { statusFilter, companyFilter }, null);)
        {
            // 按公司计算平均分数，取前10条
            try (DataSet groupedSet = dataSet.groupBy(new String[] { "company" }).avg("creditvalue", "avgscore").finish().top(10))
            {
                List<DynamicObject> dynObjs = new ArrayList<>(10);
                // One timestamp is shared by every row written in this run.
                Date date = new Date();
                for (Row row : groupedSet)
                {
                    DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("ssc_creditboardavgscore");
                    dynObj.set("company", row.getLong("company"));
                    dynObj.set("avgscore", row.getBigDecimal("avgscore"));
                    dynObj.set("modifytime", date);
                    dynObjs.add(dynObj);
                }

                // 更新数据
                DeleteServiceHelper.delete("ssc_creditboardavgscore", null);
                SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[dynObjs.size()]));
            }
        }
    }

    /**
     * 统计-每个共享中心每天完成的作业数（历史作业任务表）
     * DataSet格式：
     *            |--------------------------------------|
     *            |  sscid       | bizdate   | tasknum   |
     *            |--------------------------------------|
     *            |  1693985103079523328 | 20170421 | 2  |
     *            |  1693985103079523328 | 20170422 | 3  |
     *            |---------------------------------------
     * @param start 开始时间点
     * @param end 结束时间点
     * @param boardDataMap 数据集
     */
    private void calCompletedTask(Date start, Date end, Map<String, DynamicObject> boardDataMap)
    {
        String algoKey = BASEINFO + "calCreditBoardCompletedTask()";

        // Half-open interval: a task completed exactly at end belongs to the next window.
        QFilter timeFil = QFilter.of("completetime >= ? and completetime < ?", new Object[] { start, end });
        String selFields = "sscid,completetime ctime";

        //历史作业任务表
        try (DataSet taskHisData = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory", selFields, new QFilter[] { timeFil }, null);)
        {
            // 根据共享中心和日期分组
            try (DataSet resultData = taskHisData.select(new String[] { "sscid", "year(ctime)*10000+month(ctime)*100+day(ctime) bizdate" }).groupBy(new String[] { "sscid", "bizdate" }).count("tasknum").finish())
            {
                for (Row row : resultData)
                {
                    Long sscid = row.getLong("sscid");
                    Integer bizDate = row.getInteger("bizdate");
                    Integer taskNum = row.getInteger("tasknum");
                    // The key format must match the one used in calSubScoreDetail, otherwise one
                    // day would get two records.
                    DynamicObject boardData = boardDataMap.get(sscid + "-" + bizDate);
                    if (boardData == null)
                    {
                        boardData = BusinessDataServiceHelper.newDynamicObject("ssc_creditboarddata");
                        boardDataMap.put(sscid + "-" + bizDate, boardData);
                        boardData.set("sscid", sscid);
                        boardData.set("bizdate", bizDate);
                    }
                    // Grouping by sscid and bizdate yields each key once, so this set does not
                    // overwrite an earlier count.
                    boardData.set("taskcompletednum", taskNum);
                }
            }
        }
    }

    private int getDateRange()
    {
        String dateRangeStr = TaskParamControlUtil.querySscParam("creditBoardDataCalDate");
        if (StringUtils.isEmpty(dateRangeStr))
        {
            log.info(BASEINFO + " parameter \"creditBoardDataCalDate\" not exist or is empty");
            // Missing parameter falls back to a range of one day; a non-integer value falls back
            // the same way below.
            return 1;
        }
        try
        {
            // The parsed number is returned as is, without a range check.
            int dateRange = Integer.parseInt(dateRangeStr);
            return dateRange;
        }
        catch (NumberFormatException e)
        {
            log.error(BASEINFO + " exception is parameter \"creditBoardDataCalDate\" to parse integer", e);
        }
        return 1;
    }

    /**
     * 计算信用看板信用分子项明细
     * @param start 开始时间点
     * @param end 结束时间点
     * @param boardDataMap 数据集
     */
    private void calSubScoreDetail(Date start, Date end, Map<String, DynamicObject> boardDataMap)
    {
        String algoKey = BASEINFO + "calCreditBoardSubScoreDetail()";
        String selFields = "raiser,company,modifysource source,changedscore,modifydate,taskid";
        QFilter[] filters = new QFilter[4];
        // The same filter array drives both the task id lookup and the log query, so the ids match
        // exactly the logs selected.
        filters[0] = QFilter.of("modifydate >= ? and modifydate < ?", new Object[] { start, end });
        filters[1] = new QFilter("modifytype", "in", Arrays.asList(new Character[] { Character.valueOf('2'), Character.valueOf('4') }));
        filters[2] = new QFilter("modifysource", "in", Arrays.asList(new Character[] { Character.valueOf('2'), Character.valueOf('3'), Character.valueOf('4') }));
        filters[3] = new QFilter("taskid", ">", Integer.valueOf(0));
        String selhisTaskFields = "id,sscid,billtype.bindbill.number billentity,billtype.externalerp bizsys,billid";

        // Collecting the task ids first lets the task history query fetch only the tasks these
        // logs refer to.
        Set<Long> taskIds = getTaskIdsByCreditModifyLog(filters);
        // With no matching logs, no score entries are added; records already created by
        // calCompletedTask are still saved.
        if (taskIds.isEmpty())
        {
            log.info("calSubScoreDetail().taskIds is empty");
            return;
        }
        QFilter taskIdFil = new QFilter("id", "in", taskIds);

        //任务评级历史表
        try (DataSet creditLogs = QueryServiceHelper.queryDataSet(algoKey + "_0", "task_creditmodifylog", selFields, filters, null);)
        {
            // The score is the negated changed score, e.g. changedscore -5 becomes subscore 5;
            // modifydate is turned into a yyyyMMdd number as in calCompletedTask.
            try (DataSet selectedLogs = creditLogs.select(new String[] { "raiser", "company", "source", "-changedscore score", "year(modifydate)*10000+month(modifydate)*100+day(modifydate) date", "taskid" }))
            {
                //历史作业任务表
                try (DataSet taskHisData = QueryServiceHelper.queryDataSet(algoKey + "_1", "task_taskhistory", selhisTaskFields, new QFilter[] { taskIdFil }, null);)
                {
                    // The inner join drops logs whose task is not in task history; ordering by
                    // sscid and date keeps rows of one key adjacent so the cache below is usually
                    // hit.
                    try (DataSet resultData = selectedLogs.join(taskHisData, JoinType.INNER).on("taskid", "id").select(new String[] { "date", "raiser", "company", "source", "score", "taskid" }, new String[] { "sscid", "billentity", "bizsys", "billid" }).finish().orderBy(new String[] { "sscid", "date" }))
                    {
                        String cacheKey = null;
                        DynamicObjectCollection cacheEntryColl = null;
                        for (Row row : resultData)
                        {
                            Long sscid = row.getLong("sscid");
                            Integer bizDate = row.getInteger("date");
                            String key = sscid + "-" + bizDate;
                            DynamicObjectCollection entryColl = null;
                            // The cache only saves a map lookup; if rows of one key were not
                            // adjacent, the map would still return the same record.
                            if (key.equals(cacheKey))
                            {
                                entryColl = cacheEntryColl;
                            }
                            else
                            {
                                DynamicObject boardData = boardDataMap.get(key);
                                if (boardData == null)
                                {
                                    boardData = BusinessDataServiceHelper.newDynamicObject("ssc_creditboarddata");
                                    boardDataMap.put(key, boardData);
                                    boardData.set("sscid", sscid);
                                    boardData.set("bizdate", bizDate);
                                }
                                entryColl = boardData.getDynamicObjectCollection("entry");
                                cacheKey = key;
                                cacheEntryColl = entryColl;
                            }
                            if (entryColl != null)
                            {
                                DynamicObject entry = entryColl.addNew();
                                entry.set("user", row.getLong("raiser"));
                                entry.set("company", row.getLong("company"));
                                entry.set("subscore", row.getBigDecimal("score"));
                                entry.set("subscoretype", row.getString("source"));
                                entry.set("taskid", row.getLong("taskid"));
                                // The external ERP reference of the bill type is stored as the
                                // business system.
                                entry.set("bizsys", row.getLong("bizsys"));
                                String billId = row.getString("billid");
                                String billEntity = row.getString("billentity");
                                entry.set("bizbill", billEntity);
                                try
                                {
                                    // A null or non-numeric bill id throws NumberFormatException;
                                    // it is logged and the entry is kept without billid.
                                    Long billId_ = Long.parseLong(billId);
                                    entry.set("billid", billId_);
                                }
                                catch (NumberFormatException parseError)
                                {
                                    log.warn(String.format("can't cast to Long, billentity = %s, billid = %s", new Object[] { billEntity, billId }));
                                }

                                // Every entry gets the same fixed business type name in three
                                // locales; the cast requires biztypename to be a multi-language
                                // field.
                                OrmLocaleValue mulLang = (OrmLocaleValue)entry.get("biztypename");
                                mulLang.setLocaleValue_zh_CN("其它");
                                mulLang.setLocaleValue_zh_TW("其它");
                                mulLang.setLocaleValue_en("else");
                            }
                        }
                    }
                }
            }
        }
    }

    private Set<Long> getTaskIdsByCreditModifyLog(QFilter[] filters)
    {
        // A set keeps each task id once even when a task has several modify logs.
        Set<Long> taskIds = new HashSet(32);
        String algoKey = getClass() + ".getTaskIdsByCreditModifyLog()";
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_creditmodifylog", "taskid", filters, null);)
        {
            for (Row r : dSet)
            {
                taskIds.add(r.getLong("taskid"));
            }
        }
        return taskIds;
    }
}
