/*
 * Assembles the data for a shared-service-center expense dashboard from two entities: current
 * tasks ("task_task") and task history ("task_taskhistory"). getExpenseBoardShowData is the entry
 * point: it returns a "top" block of three pool counts, then a "bottom" block of completion
 * totals, a per-person progress chart and a per-person rank list, each filtered to one center id.
 * The date-bound queries take their window from getDayRange, and person ids become display names
 * through getUserName, one user load per id. getExpenseBoardOrgData separately lists the centers
 * the current user may choose from. Each query helper closes its DataSets in a finally block; most
 * of them also catch errors and return whatever map they had filled so far.
 */
package kd.ssc.task.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.Expirestate;

public class ExpenseBoardApiServiceUtil {

    /**
     * Entity holding live tasks; counted by pool type and expiry state.
     */
    private static String entityName = "task_task";
    private static String algoPrefix = "kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithFilters.";
    private static String algoPrefix2 = "kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithDateRange.";
    /**
     * Entity holding finished tasks; every completion-time query reads this one.
     */
    private static String completentityName = "task_taskhistory";
    private static final Log log = LogFactory
            .getLog(ExpenseBoardApiServiceUtil.class);

    /**
     * The three values getDayRange accepts; any other flag yields an empty date map.
     */
    private static final String FLAG_DAY = "day";
    private static final String FLAG_MONTH = "month";
    private static final String FLAG_YEAR = "year";
    private static String algoPrefix3 = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getMonthTaskRankMap";
    private static String algoPrefix4 = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getTaskAmountWithDateRangeWithRank.";
    private static String algoPrefix5 = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getExpiredTaskAmountWithDateRangeWithRank";
    private static String algoPrefix6 = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getUnExpiredTaskAmountWithDateRangeWithRank";
    private static String algoPrefix7 = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getAllTaskAmountWithDateRangeWithRank";
    private static final String TABLE_BOS_USER = "bos_user";
    private static final String TABLE_BOS_ORG = "bos_org";

    /**
     * Background images for the first three rank rows; every later row gets the default.
     */
    private static final String IMAGE_PATH_RANK_FIRST = "url(.//images//first.png)";
    private static final String IMAGE_PATH_RANK_SECOND = "url(.//images//second.png)";
    private static final String IMAGE_PATH_RANK_THIRD = "url(.//images//third.png)";
    private static final String IMAGE_PATH_RANK_DEFAULT = "url(.//images//background.png)";
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");

    /**
     * Returns an empty list when sscId is absent or not a long: Long.parseLong throws
     * NumberFormatException on null as well, so that case also takes the early return. Otherwise
     * the list has exactly two maps, keyed "top" and "bottom", in that order.
     */
    public static List<Map<String, Object>> getExpenseBoardShowData(Map<Object, Object> params) {
        List<Map<String, Object>> retList = new ArrayList<>();
       String sscIdStr = (String) params.get("sscId");
        long sscId;
        try {
           sscId = Long.parseLong(sscIdStr);
        } catch (NumberFormatException e) {
            log.error("transfer billId error,only support long type sscId:"+sscIdStr);
            return retList;
        }
        List<Map<String, Object>> topList = getBoardTopShowData(sscId);
        Map<String, Object> topMap = new HashMap<>();
        topMap.put("top", topList);
        List<Map<String, Object>> bottomList = getBoardBottomShowData(sscId);
        Map<String, Object> bottomMap = new HashMap<>();
        bottomMap.put("bottom", bottomList);
        retList.add(topMap);
        retList.add(bottomMap);
        return retList;
    }

    /**
     * The centers come from the current user's permitted orgs, kept only where "fisscc" equals
     * "1". The result maps org id to display name and is empty when nothing matches.
     */
    public static Map<Long, String> getExpenseBoardOrgData() {
        long userid = Long.parseLong(RequestContext.get().getUserId());
        List<Long> orgIDs = PermissionServiceHelper.getUserOrgs(userid);
        QFilter idFilter = new QFilter("id", "in", orgIDs);
        QFilter issccFilter = new QFilter("fisscc", "=", "1");
        List<QFilter> qFList = new ArrayList<>();
        qFList.add(idFilter);
        qFList.add(issccFilter);
        QFilter[] qF = qFList.toArray(new QFilter[qFList.size()]);
        DynamicObject[] result = BusinessDataServiceHelper.load(TABLE_BOS_ORG, "id,name", qF, null);
        Map<Long, String> orgMap = new HashMap<>(16);
        if (result == null || result.length == 0) {
            return orgMap;
        }
        for (DynamicObject dynObj : result) {
            Long orgId = dynObj.getLong("id");
            // The localized name is tried first; if it is empty, the plain name field is used
            // instead.
            String orgName = dynObj.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(orgName)) {
                orgName = dynObj.getString("name");
            }
            orgMap.put(orgId, orgName);//将组织ID和名称放入Map
        }
        return orgMap;
    }


    /**
     * Builds three cards in a fixed order (pending, to-scan, overdue), each holding a "value"
     * string and a localized "name". The value is String.valueOf of "currentValue", so it is the
     * text form of the count.
     */
    private static List<Map<String, Object>> getBoardTopShowData(Long sscId) {
        List<Map<String, Object>> retList = new ArrayList<>();
        Map<String, Object> progressingMap = new HashMap<>();
        Map<String, Object> uploadImageMap = new HashMap<>();
        Map<String, Object> expiredMap = new HashMap<>();
        // Pending counts tasks in either the to-be-distributed pool or the processing pool.
        Map<String, Object> processingValueMap = getTaskAmountWithFilters(
                Arrays.asList(TaskPoolTypeEnum.TO_BE_DIS.getValue(),
                        TaskPoolTypeEnum.PROCESSING.getValue()), sscId);
        String processingValue = String.valueOf(processingValueMap.get("currentValue"));
        progressingMap.put("value", processingValue);
        progressingMap.put("name", ResManager.loadKDString("待处理", "ExpenseBoardApiServiceUtil_0", "ssc-task-ext", new Object[0]));
        Map<String, Object> uploadImageValueMap = getTaskAmountWithFilters(
                Collections.singletonList(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()), sscId);
        String uploadImageValue = String.valueOf(uploadImageValueMap.get("currentValue"));
        uploadImageMap.put("value", uploadImageValue);
        uploadImageMap.put("name", ResManager.loadKDString("待扫描", "ExpenseBoardApiServiceUtil_1", "ssc-task-ext", new Object[0]));
        // Passing the COMPLETE pool value does not count completed tasks. getTaskAmountWithFilters
        // reads it as a switch and counts overdue tasks in the processing pool instead.
        Map<String, Object> expiredValueMap = getTaskAmountWithFilters(
                Collections.singletonList(TaskPoolTypeEnum.COMPLETE.getValue()),sscId);
        String expiredValue = String.valueOf(expiredValueMap.get("currentValue"));
        expiredMap.put("value", expiredValue);
        expiredMap.put("name", ResManager.loadKDString("已超期", "ExpenseBoardApiServiceUtil_2", "ssc-task-ext", new Object[0]));
        retList.add(progressingMap);
        retList.add(uploadImageMap);
        retList.add(expiredMap);
        return retList;
    }

    private static List<Map<String, Object>> getBoardBottomShowData(Long sscId) {
        List<Map<String, Object>> retList = new ArrayList<>();
        getBoardTopShowData(sscId);

        // Output order is the completion totals, then the progress chart for the current month
        // limited to 12 people, then the monthly rank list.
        Map<String, Object> taskMap = getDifferentRangeCompleteTaskMap(sscId);
        Map<String, Object> progressMap = getAllTaskAmountWithDateRangeWithRank(
                FLAG_MONTH, 12, sscId);
        Map<String, Object> rankMap = getMonthTaskRankMap(FLAG_MONTH, sscId);

        retList.add(taskMap);
        retList.add(progressMap);
        retList.add(rankMap);
        return retList;
    }

    /**
     * Fills "currentValue" with a count, "avgValue" with 0, and "maxValue" with a fixed gauge
     * ceiling that depends on the branch taken. On an error the map is returned as far as it got,
     * possibly empty.
     */
    private static Map<String, Object> getTaskAmountWithFilters(
            List<String> poolTypeList, Long sscId) {
        Map<String, Object> retMap = new HashMap<>();
        ORM orm = ORM.create();
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);
        QFilter poolTypeFilter = null;
        String alogKey = ExpenseBoardApiServiceUtil.class + ".getTaskAmountWithFilters() ";
        DataSet retDs = null;
        try {
            // COMPLETE in the list selects the overdue branch; any other values in the list are
            // then ignored.
            if (poolTypeList.contains(TaskPoolTypeEnum.COMPLETE.getValue())) {
                poolTypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
                QFilter outDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());
                QFilter[] filters = new QFilter[]{poolTypeFilter, shareCenterFilter, outDateFilter};
                retDs = QueryServiceHelper.queryDataSet(alogKey + "_0", entityName, "id", filters, null);
                int expireCount = retDs.count("id", true);
                retMap.put("avgValue", 0);
                retMap.put("currentValue", expireCount);
                // Overdue gauge ceiling is 200.
                retMap.put("maxValue", 200);
            } else {
                poolTypeFilter = new QFilter("pooltype", "in", poolTypeList);
                // The query key appends the list's string form, so each distinct pool list gets
                // its own key.
                retDs = orm.queryDataSet(algoPrefix + poolTypeList, entityName, "id", new QFilter[]{poolTypeFilter, shareCenterFilter});
                long currentCount = retDs.count("id", false);
                retMap.put("avgValue", 0);
                retMap.put("currentValue", currentCount);
                // The to-scan gauge tops out at 2000 and the pending gauge at 1500. For example, a
                // list holding only TO_UPLOAD_IMAGE gets 2000.
                if (poolTypeList.contains(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())) {
                    retMap.put("maxValue", 2000);
                } else {
                    retMap.put("maxValue", 1500);
                }
            }
            return retMap;
        } catch (Exception e) {
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithFilters", e);
            return retMap;
        } finally {
            if (retDs != null) {
                retDs.close();
            }
        }
    }

    /**
     * 按指定时间维度获取当前服务中心的任务处理数，支持3个维度：本日，本月，本年
     *
     * @param dateFlag 日期标识
     * @return 返回处理结果集
     */
    private static Map<String, Object> getTaskAmountWithDateRange(String dateFlag, Long sscId) {
        // Counts history rows in this center whose completion time falls inside the window from
        // getDayRange. The result map holds "sum" and a localized "text" label for the day, month
        // or year.
        Map<String, Object> retMap = new HashMap<>();
        //获取指点的日期范围，包含开始时间与结束时间
        Map<String, Date> dateMap = getDayRange(dateFlag);
        //过滤共享中心
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);


        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");

        //完成时间范围过滤条件，查询大于等于开始时间，小于等于结束时间
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", startDate, endDate);

        DataSet completetimeDataSet = null;
        ORM orm = ORM.create();
        try {
            //按指定维度查询完成任务数
            completetimeDataSet = orm.queryDataSet(algoPrefix2 + dateFlag, completentityName, "id", new QFilter[]{completetimeFilter, shareCenterFilter});
            // This count is stored even for an unrecognized flag; in that case no "text" entry is
            // added.
            int completetimeCount = completetimeDataSet.count("id", false);
            retMap.put("sum", completetimeCount);
            switch (dateFlag) {
                case FLAG_DAY:
                    retMap.put("text", ResManager.loadKDString("本日完成任务数", "ExpenseBoardApiServiceUtil_3", "ssc-task-ext", new Object[0]));
                    break;
                case FLAG_MONTH:
                    retMap.put("text", ResManager.loadKDString("本月完成任务数", "ExpenseBoardApiServiceUtil_4", "ssc-task-ext", new Object[0]));
                    break;
                case FLAG_YEAR:
                    retMap.put("text", ResManager.loadKDString("本年完成任务数", "ExpenseBoardApiServiceUtil_5", "ssc-task-ext", new Object[0]));
                    break;
                default:
                    break;
            }
            return retMap;
        } catch (Exception e) {
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithDateRange", e);
            return retMap;
        } finally {
            if (completetimeDataSet != null) {
                completetimeDataSet.close();
            }
        }
    }

    /**
     * 按指定时间维度查询指点时间范围内的按人员统计的处理进度
     *
     * @param dateFlag 日期标识
     * @param rows     排名返回条数
     * @return 返回处理结果集
     */
    private static Map<String, Object> getAllTaskAmountWithDateRangeWithRank(
            String dateFlag, int rows, Long sscId) {
        // Output shape is {"progress": [{"xAxisData": names}, {"data": [{"achieved"},
        // {"processing"}, {"expired"}]}]}. The four lists are parallel by index, so entry k of
        // each list belongs to the same person.
        Map<String, Object> retMap = new HashMap<>();
        //获取指点的日期范围，包含开始时间与结束时间
        Map<String, Date> dateMap = getDayRange(dateFlag);
        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");

        // Only the completed counts and the history side of the person list use this window.
        // Processing and expired counts cover all current tasks regardless of date.
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", startDate, endDate);

        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);


        QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter outOfDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());

        DataSet allDataSet = null;
        DataSet taskDataSet = null;
        DataSet taskhistoryDataSet = null;
        DataSet completetimeDataSet = null;
        DataSet processingDataSet = null;
        DataSet expiredDataSet = null;
        DataSet partDs = null;
        DataSet partDs2 = null;
        DataSet partDs3 = null;
        DataSet unexpiredDataSet = null;
        DataSet retDs = null;

        // Each query gives its person column a different alias (personid, xpersonid, ypersonid,
        // zpersonid) so that the later joins on "personid" see no duplicate column names.
        String selectFields = "personid.id as personid, id";
        String completeSelectFields = "personid.id as xpersonid, id";
        String processingSlectFields = "personid.id as ypersonid, id";
        String expiredSelectFields = "personid.id as zpersonid, id";
        ORM orm = ORM.create();
        try {

            // The person list is every person holding any current task in the center, plus every
            // person who completed a task in the window. Both sides are grouped so that each side
            // carries one row per person.
            taskDataSet = QueryServiceHelper.queryDataSet(algoPrefix7 + ".alltasks", entityName, selectFields, new QFilter[]{shareCenterFilter}, null);
            taskDataSet = taskDataSet.select(new String[]{"personid"}).groupBy(new String[]{"personid"}).finish();
            taskhistoryDataSet = QueryServiceHelper.queryDataSet(algoPrefix7 + ".alltaskhistory", completentityName, selectFields, new QFilter[]{completetimeFilter, shareCenterFilter}, null);
            taskhistoryDataSet = taskhistoryDataSet.select(new String[]{"personid"}).groupBy(new String[]{"personid"}).finish();
            // A person found on both sides may occur twice after this union. The loop below keeps
            // only the first row per id.
            allDataSet = taskDataSet.union(taskhistoryDataSet);

            //获取完成时间在指定范围内的按人统计的完成任务数
            completetimeDataSet = orm.queryDataSet(algoPrefix7 + dateFlag, completentityName, completeSelectFields, new QFilter[]{completetimeFilter, shareCenterFilter});
            // Grouping by xpersonid and counting rows gives one completed count per person.
            completetimeDataSet = completetimeDataSet.select(new String[]{"xpersonid", "id"}).groupBy(new String[]{"xpersonid"}).count("completetaskcount").finish();
            completetimeDataSet = completetimeDataSet.select(new String[]{"xpersonid", "completetaskcount"});
            // The left join keeps every listed person, and people with no completions get 0
            // instead of null. Keeping the zero matters because the later subtraction and sum
            // would otherwise work on nulls.
            partDs = allDataSet.join(completetimeDataSet, JoinType.LEFT).on("personid", "xpersonid").select(new String[]{"personid", "(case when completetaskcount is null then 0 else completetaskcount end) as completetaskcount"}).finish();

            //获取待处理的任务，按人统计数量
            processingDataSet = QueryServiceHelper.queryDataSet(algoPrefix7 + ".processing", entityName, processingSlectFields, new QFilter[]{processingFilter, shareCenterFilter}, null);
            // Counts each person's tasks currently in the processing pool, whether overdue or not.
            processingDataSet = processingDataSet.select(new String[]{"ypersonid", "id"}).groupBy(new String[]{"ypersonid"}).count("processingtaskcount").finish();
            processingDataSet = processingDataSet.select(new String[]{"ypersonid", "processingtaskcount"});
            partDs2 = partDs.join(processingDataSet, JoinType.LEFT).on("personid", "ypersonid").select(new String[]{"personid", "completetaskcount", "(case when processingtaskcount is null then 0 else processingtaskcount end) as processingtaskcount"}).finish();

            //获取超期待处理按人统计
            expiredDataSet = QueryServiceHelper.queryDataSet(algoPrefix7 + ".expired", entityName, expiredSelectFields, new QFilter[]{processingFilter, shareCenterFilter, outOfDateFilter}, null);
            // Overdue tasks are the subset of processing tasks whose expiry state is Yes, so
            // expiredtaskcount never exceeds processingtaskcount for a person.
            expiredDataSet = expiredDataSet.select(new String[]{"zpersonid", "id"}).groupBy(new String[]{"zpersonid"}).count("expiredtaskcount").finish();
            expiredDataSet = expiredDataSet.select(new String[]{"zpersonid", "expiredtaskcount"});
            partDs3 = partDs2.join(expiredDataSet, JoinType.LEFT).on("personid", "zpersonid").select(new String[]{"personid", "completetaskcount", "processingtaskcount", "(case when expiredtaskcount is null then 0 else expiredtaskcount end) as expiredtaskcount"}).finish();

            //获取未超期待处理按人统计
            unexpiredDataSet = partDs3.select(new String[]{"personid", "(processingtaskcount - expiredtaskcount) as unexpiredtaskcount"});

            // Worked example: 5 completed and 3 processing, 1 of them overdue, gives unexpired 2
            // and alltaskcount 8. Rows are sorted by alltaskcount, highest first.
            retDs = partDs3.select(new String[]{"personid", "completetaskcount", "processingtaskcount", "expiredtaskcount", "(processingtaskcount - expiredtaskcount) as unexpiredtaskcount", "(completetaskcount + processingtaskcount) as alltaskcount"}).orderBy(new String[]{"alltaskcount desc"});

            List<String> xAxisDataList = new ArrayList<>();
            List<Integer> achievedList = new ArrayList<>();
            List<Integer> processingList = new ArrayList<>();
            List<Integer> expiredList = new ArrayList<>();

            int rowCount = 0;
            // Records ids already emitted, so a repeated union row for the same person is skipped.
            Set<Long> personIdSet = new HashSet<>();

            for (Row row : retDs) {
                Long personid = row.getLong("personid");
                // Rows with a null or 0 person id are skipped and do not use up one of the `rows`
                // slots. The loop stops adding once `rows` people are taken, keeping the highest
                // totals.
                if (personid != null && personid != 0 && rowCount < rows && personIdSet.add(personid)) {
                    // One user lookup per emitted person; the name is null if no user record
                    // exists.
                    String name = getUserName(personid);
                    Integer completetaskcount = row.getInteger("completetaskcount");
                    Integer unexpiredtaskcount = row.getInteger("unexpiredtaskcount");
                    Integer expiredtaskcount = row.getInteger("expiredtaskcount");
                    xAxisDataList.add(name);
                    achievedList.add(completetaskcount);
                    // The "processing" bar takes the unexpired count, so the processing and
                    // expired bars split the processing total without counting a task twice.
                    processingList.add(unexpiredtaskcount);
                    expiredList.add(expiredtaskcount);
                    rowCount++;
                }
            }

            Map<String, Object> xAxisDataMap = new HashMap<>();
            Map<String, Object> achievedMap = new HashMap<>();
            Map<String, Object> processingMap = new HashMap<>();
            Map<String, Object> expiredMap = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            List<Map<String, Object>> dataList = new ArrayList<>();

            List<Map<String, Object>> progressList = new ArrayList<>();

            xAxisDataMap.put("xAxisData", xAxisDataList);
            achievedMap.put("achieved", achievedList);
            processingMap.put("processing", processingList);
            expiredMap.put("expired", expiredList);
            dataList.add(achievedMap);
            dataList.add(processingMap);
            dataList.add(expiredMap);
            dataMap.put("data", dataList);
            progressList.add(xAxisDataMap);
            progressList.add(dataMap);
            retMap.put("progress", progressList);
            return retMap;
        } catch (Exception e) {
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getAllTaskAmountWithDateRangeWithRank", e);
            return retMap;
        } finally {
            if (allDataSet != null) {
                allDataSet.close();
            }
            if (taskDataSet != null) {
                taskDataSet.close();
            }
            if (taskhistoryDataSet != null) {
                taskhistoryDataSet.close();
            }
            if (completetimeDataSet != null) {
                completetimeDataSet.close();
            }
            if (processingDataSet != null) {
                processingDataSet.close();
            }
            if (expiredDataSet != null) {
                expiredDataSet.close();
            }
            if (partDs != null) {
                partDs.close();
            }
            if (partDs2 != null) {
                partDs2.close();
            }
            if (partDs3 != null) {
                partDs3.close();
            }
            if (unexpiredDataSet != null) {
                unexpiredDataSet.close();
            }
            if (retDs != null) {
                retDs.close();
            }
        }
    }

    /**
     * 生成不同维度的完成任务Map
     *
     * @return 返回处理结果集
     */
    private static Map<String, Object> getDifferentRangeCompleteTaskMap(Long sscId) {
        // Produces {"task": [day, month, year]}, three separate history counts over windows that
        // all end now, so the day count is included in the month count and the month count in the
        // year count.
        Map<String, Object> retMap = new HashMap<>();
        List<Map<String, Object>> listMap = new ArrayList<>();
        //本日完成单量
        Map<String, Object> dayMap = getTaskAmountWithDateRange(FLAG_DAY, sscId);
        //本月完成单量
        Map<String, Object> monthMap = getTaskAmountWithDateRange(FLAG_MONTH, sscId);
        //本年完成单量
        Map<String, Object> yearMap = getTaskAmountWithDateRange(FLAG_YEAR, sscId);
        listMap.add(dayMap);
        listMap.add(monthMap);
        listMap.add(yearMap);
        retMap.put("task", listMap);
        return retMap;
    }

    /**
     * 获取指定时间范围的按月统计的执行效率数据
     *
     * @param dateFlag 日期标识
     * @return 返回处理结果集
     */
    private static Map<String, Object> getMonthTaskRankMap(String dateFlag, Long sscId) {
        // Ranks people by the tasks they finished in this center during the window. The source is
        // history rows with pool type COMPLETE and autoprocess "0". Unlike the other helpers there
        // is no catch here, so a query error reaches the caller after ds is closed.
        Map<String, Object> retMap = new HashMap<>();
        Map<String, Date> dateMap = getDayRange(dateFlag);
        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");
        List<QFilter> qfList = new ArrayList<>();
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);
        QFilter receivetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", startDate, endDate);

        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        QFilter pooltypeUnauto = new QFilter("autoprocess", "=", "0");
        qfList.add(shareCenterFilter);
        qfList.add(receivetimeFilter);
        qfList.add(pooltypeFilter);
        qfList.add(pooltypeUnauto);
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("费用看板：").append(qfList);
        log.info(logInfo.toString());
        String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime";
        DataSet ds = QueryServiceHelper.queryDataSet(algoPrefix3, completentityName, selectFields, qfList.toArray(new QFilter[qfList.size()]), null);
        try {
            // Per row, a coefficient of 0 counts as 1, and a missing or zero wait time counts as
            // 0.01. Per person, "count" is the number of rows, "taskamount" is the sum of
            // coefficients and "costwaittime" is the total wait. For example, coefficients 1, 0,
            // 2, 1 give count 4 and taskamount 5.
            ds = ds.select(new String[]{"personid", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "pooltype", "(case when costwaittime is null or costwaittime = 0 then 0.01 else costwaittime end) as costwaittime"}).groupBy(new String[]{"personid"}).count().sum("coefficient", "taskamount").sum("costwaittime").finish();
            // Efficiency is total wait divided by taskamount; for example, a wait of 10 over
            // taskamount 5 gives 2. Sorting is by row count, highest first; ties go to the lower
            // efficiency value.
            ds = ds.select(new String[]{"personid", "count", "taskamount", "costwaittime", "cast(case when taskamount=0 then 0.0 else costwaittime/taskamount end as decimal) as taskefficiency"}).orderBy(new String[]{"count desc", "taskefficiency asc"});
            //效率，处理数，平均效率，平均处理数
            List<Map<String, Object>> retList = new ArrayList<>();
            List<Map<String, Object>> avgRetList = new ArrayList<>();
            Map<String, Object> avgMap = new HashMap<>();
            // i serves as both the 1-based rank used to choose the image and, after the loop, the
            // number of people.
            int i = 0;
            Long totalTaskCount = 0L;
            Long avgTaskCount = 0L;
            BigDecimal totalCostwaittime = new BigDecimal(0);
            BigDecimal avgTaskEfficiency = new BigDecimal(0);

            for (Row row : ds) {
                Map<String, Object> map = new HashMap<>();
                i++;

                Long personid = row.getLong("personid");
                String name = getUserName(personid);
                // "num" shows the coefficient-weighted taskamount, not the raw row count used for
                // sorting.
                Integer taskcount = row.getInteger("taskamount");
                String taskefficiency = String.valueOf(row.get("taskefficiency"));
                // Values are converted to text and back so that any numeric type returned by the
                // row becomes a BigDecimal; both are rounded half-up to two decimals.
                BigDecimal bgtaskefficiency = new BigDecimal(taskefficiency).setScale(2, BigDecimal.ROUND_HALF_UP);
                String costwaittime = String.valueOf(row.get("costwaittime"));
                BigDecimal bgcostwaittime = new BigDecimal(costwaittime).setScale(2, BigDecimal.ROUND_HALF_UP);
                map.put("name", name);
                map.put("num", taskcount);
                map.put("speed", bgtaskefficiency);
                //构建排名返回数据格式(名称，等级框图，效率，处理数)
                switch (i) {
                    case 1:
                        map.put("bg", IMAGE_PATH_RANK_FIRST);
                        break;
                    case 2:
                        map.put("bg", IMAGE_PATH_RANK_SECOND);
                        break;
                    case 3:
                        map.put("bg", IMAGE_PATH_RANK_THIRD);
                        break;
                    default:
                        map.put("bg", IMAGE_PATH_RANK_DEFAULT);
                        break;
                }
                // Totals use the weighted amounts and the already rounded per-person waits.
                totalTaskCount = totalTaskCount + taskcount;
                totalCostwaittime = totalCostwaittime.add(bgcostwaittime);
                retList.add(map);
            }
            // Long division truncates: a total of 25 over 3 people gives 8. With no rows the
            // average is 0.
            avgTaskCount = i > 0 ? (totalTaskCount / i) : 0L;
            if (totalTaskCount > 0) {
                // Overall efficiency is the total wait divided by the total weighted amount, not a
                // mean of the per-person speeds. It stays 0 when the total is 0, which avoids a
                // division by zero.
                avgTaskEfficiency = totalCostwaittime.divide(new BigDecimal(totalTaskCount), 2, BigDecimal.ROUND_HALF_UP);
            }
            avgMap.put("avgtaskcount", avgTaskCount);
            avgMap.put("avgtaskefficiency", avgTaskEfficiency);
            avgRetList.add(avgMap);

            retMap.put("rank", retList);
            retMap.put("avgrank", avgRetList);
            // "account" carries the current user id and the center id alongside the ranking.
            retMap.put("account", Arrays.asList(RequestContext.get().getUserId(), sscId));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return retMap;
    }

    /**
     * Returns "startDate" and "endDate". Day covers today, with getCurDateForm(true) as the start
     * bound and getCurDateForm(false) as the end. Month and year run from the normalized first day
     * of the period up to the current moment.
     */
    private static Map<String, Date> getDayRange(String dateFlag) {
        Map<String, Date> dateMap = new HashMap<>();
        try {
            Date nowDate = new Date();
            switch (dateFlag) {
                case FLAG_DAY:
                    dateMap.put("startDate", DateUtil.getCurDateForm(nowDate, true));
                    dateMap.put("endDate", DateUtil.getCurDateForm(nowDate, false));
                    break;
                case FLAG_MONTH:
                    Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
                    dateMap.put("startDate", DateUtil.getCurDateForm(firstDay, true));
                    dateMap.put("endDate", nowDate);
                    break;
                case FLAG_YEAR:
                    Date firstDay1 = DateUtil.getFirstDayOfYear(nowDate);
                    dateMap.put("startDate", DateUtil.getCurDateForm(firstDay1, true));
                    dateMap.put("endDate", nowDate);
                    break;
                // An unrecognized flag leaves the map empty, so callers read null for both dates.
                default:
                    break;
            }
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        return dateMap;
    }


    /**
     * 根据人Id换取人员名称
     *
     * @return 返回人员名称
     */
    private static String getUserName(Long personId) {
        // Returns null both for a null id and for an id with no bos_user record; callers store
        // that null as the display name.
        if (personId == null) {
            return null;
        }
        ORM orm = ORM.create();
        DynamicObject user = orm.getById(TABLE_BOS_USER, personId);
        if (user == null) {
            return null;
        }
        return user.getString("name");
    }


}
