/*
 * Builds the data behind a shared-service-center credit-deduction dashboard, and also offers
 * lookups of enabled credit models and of bill responsible persons. queryCreditBoardData parses
 * the date range and settles which center to use, taking the user's first permitted center when
 * the id is 0. It then calls the section builders in a fixed order; each queries
 * ssc_creditboarddata and fills one part of a shared CreditBoardDataResult.
 * setSubScoreCauseAnalyze stores the total deducted score in that result, and
 * setSubScoreBillTypeTop10 later divides by it, so their order matters. The bill-type pie passes
 * through dataset building, naming, top-10 folding and child repair, in that order.
 */
package kd.ssc.task.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.CreditModifySourceEnum;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.board.credit.pojo.BarChart;
import kd.ssc.task.business.board.credit.pojo.CreditBoardDataResult;
import kd.ssc.task.business.board.credit.pojo.EmpoyeeCreditSubScore;
import kd.ssc.task.business.board.credit.pojo.MLABSeriesDataItem;
import kd.ssc.task.business.board.credit.pojo.MixedLineAndBar;
import kd.ssc.task.business.board.credit.pojo.NestedPies;
import kd.ssc.task.business.board.credit.pojo.NestedPiesChildData;
import kd.ssc.task.business.board.credit.pojo.NestedPiesData;
import kd.ssc.task.business.board.credit.pojo.OrgAvgCredit;
import kd.ssc.task.business.board.credit.pojo.SscCombobox;
import kd.ssc.task.util.DateUtil;

/**
 * Stateless static helper; its only fields are the logger and the entity names it queries.
 */
public class CreditServiceHelper {
    private static final Log log = LogFactory.getLog(CreditServiceHelper.class);


    /**
     * The dashboard source table, with one header row per bizdate and child rows reached as
     * entry.*; a query selecting entry fields returns one row per entry.
     */
    private static final String SSC_CREDITBOARDDATA = "ssc_creditboarddata";
    private static final String SSC_CREDITBOARDAVGSCORE = "ssc_creditboardavgscore";
    /**
     * Passed as the entity number when asking the permission service which organizations the user
     * may see.
     */
    private static final String SSC_CREDITBOARD = "ssc_creditboard";
    /**
     * 根据单据上的字段配置，查询单据的业务组织
     * @param fieldMapCol
     * @param billEntity
     * @return
     */
    private static DynamicObject getBillOrgByFieldMap(DynamicObjectCollection fieldMapCol,DynamicObject billEntity){
        // Takes the first field-map row whose fieldconfiguration is the ORG key and whose
        // sourcefieldnumber is non-empty, then reads that field from the bill. Rows with an empty
        // source field are passed over and the search continues. Returns null when no row matches
        // or the field value is not a DynamicObject.
        Object orgObj = null;
        for (DynamicObject fieldMap : fieldMapCol) {
            String fieldName = (String) fieldMap.get("fieldconfiguration");
            if (!TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldName)) {
                continue;
            }
            String fieldNumber = (String) fieldMap.get("sourcefieldnumber");
            if (StringUtils.isNotEmpty(fieldNumber)) {
                orgObj = billEntity.get(fieldNumber);
                break;
            }
        }
        if(orgObj instanceof DynamicObject){
            return (DynamicObject) orgObj;
        }
        return null;
    }

    /**
     * 匹配单据上的业务组织是否关联了共享中心组织
     * @param org
     * @param sscBillOrgParColl
     * @return
     */
    private static boolean matchSscBillOrgPar(DynamicObject org,DynamicObjectCollection sscBillOrgParColl){
        // Returns true as soon as one row's fbasedataid_id equals the org id, and false for an
        // empty collection. org must be non-null, because its id is read inside the loop.
        for (DynamicObject sscBillOrgPar : sscBillOrgParColl) {
            Long orgId = org.getLong("id");
            if (orgId.longValue() == sscBillOrgPar.getLong("fbasedataid_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询信用扣分看板数据
     * @param params
     * @return
     */
    public static CreditBoardDataResult queryCreditBoardData(Map<String, Object> params) {
        //返回结果
        CreditBoardDataResult dataResult = new CreditBoardDataResult();
        //接口参数：共享中心
        Long sscid = Long.parseLong((String) params.get("sscid"));
        //接口参数：日期范围
        String startTimeStr = (String) params.get("starttime");
        String endTimeStr = (String) params.get("endtime");
        //日期参数处理
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startTime, endTime;
        // A date string that does not match yyyy-MM-dd is logged, and the result is returned with
        // no section filled.
        try {
            startTime = dateFormat.parse(startTimeStr);
            endTime = dateFormat.parse(endTimeStr);
            endTime = DateUtil.getCurDateForm(endTime, false);
        } catch (ParseException e) {
            log.error(CreditServiceHelper.class + ".queryCreditBoardData()", e);
            return dataResult;
        }
        //统计queryCreditBoardData()方法中的各子方法执行耗时（毫秒）,用于分析方法执行瓶颈
        StringBuilder sb = new StringBuilder("queryCreditBoardData() cost time statistics:");
        // t1 starts equal to t0, so when a center id is supplied, the first timing below is
        // measured from the start of the method.
        long t0 = System.currentTimeMillis(), t1 = t0;
        // An sscid of 0 means no center was chosen. The full permitted list is returned so the
        // caller can offer a choice, and the first entry in query order becomes the center. With
        // no permitted center, only the empty list is returned.
        if (sscid.longValue() == 0L) {
            //接口参数共享中心为空,获取当前用户有权限的共享组织列表
            String userId = RequestContext.get().getUserId();
            List<SscCombobox> allPermSSC = getAllPermSSC(Long.parseLong(userId));
            dataResult.setSscid(allPermSSC);
            if (allPermSSC.isEmpty()) {
                return dataResult;
            }
            SscCombobox sscObj = allPermSSC.get(0);
            sscid = Long.parseLong(sscObj.getValue());
            t1 = System.currentTimeMillis();
            sb.append(" getSscid = ").append((t1 - t0)).append(',');
        }
        //已完成任务数、信用扣分任务数
        int start = DateUtil.convertIntFormate(startTime);
        int end = DateUtil.convertIntFormate(endTime);
        setBoardTopData(dataResult, sscid, start, end);
        long t2 = System.currentTimeMillis();
        sb.append(" setBoardTopData() = ").append((t2 - t1)).append(',');
        //信用扣分Top10组织
        setSubScoreOrgTop10(dataResult, sscid, start, end);
        long t3 = System.currentTimeMillis();
        sb.append(" setSubScoreOrgTop10() = ").append((t3 - t2)).append(',');
        //信用扣分走势
        setSubScoreTendency(dataResult, sscid, end);
        long t4 = System.currentTimeMillis();
        sb.append(" setSubScoreTendency() = ").append((t4 - t3)).append(',');
        //信用扣分原因分析
        setSubScoreCauseAnalyze(dataResult, sscid, start, end);
        long t5 = System.currentTimeMillis();
        sb.append(" setSubScoreCauseAnalyze() = ").append((t5 - t4)).append(',');
        //员工扣分预警
        setEmpoyeeScoreWarn(dataResult, sscid, start, end);
        long t6 = System.currentTimeMillis();
        sb.append(" setEmpoyeeScoreWarn() = ").append((t6 - t5)).append(',');
        //组织平均扣分分析
        setOrgAvgScore(dataResult, sscid);
        long t7 = System.currentTimeMillis();
        sb.append(" setOrgAvgScore() = ").append((t7 - t6)).append(',');
        //扣分业务单据类型占比情况Top10
        setSubScoreBillTypeTop10(dataResult, sscid, start, end);
        long t8 = System.currentTimeMillis();
        sb.append(" setSubScoreBillTypeTop10() = ").append((t8 - t7));
        //日志输出各步骤耗时
        log.info(sb.toString());
        return dataResult;
    }

    /**
     * 获取当前用户有权限的共享组织列表
     * @param userId
     * @return
     */
    private static List<SscCombobox> getAllPermSSC(Long userId) {
        List<SscCombobox> sscList = new ArrayList(16);
        // The permission query is scoped to this dashboard's entity. Full-org permission or a
        // super user selects every organization flagged fisscc = '1'. Otherwise only the ids
        // granted to the user are selected, and an empty grant returns an empty list without
        // querying.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", "som", SSC_CREDITBOARD, "47150e89000000ac");
        QFilter filter;
        if (allPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userId)) {
            filter = new QFilter("fisscc", "=", '1');
        } else {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            if (CollectionUtils.isEmpty(hasPermOrgs)) {
                return sscList;
            }
            filter = new QFilter("id", "in", hasPermOrgs);
        }
        String algoKey = CreditServiceHelper.class + ".getAllPermSSC()";
        QFilter[] filters = new QFilter[]{filter};
        // The DataSet is closed by try-with-resources. Column 0 (id) is kept as a string in value
        // and parsed back to long by queryCreditBoardData.
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", filters, null)) {
            for (Row row : orgDataSet) {
                SscCombobox combobox = new SscCombobox();
                combobox.setValue(row.getString(0));
                combobox.setTitle(row.getString(1));
                sscList.add(combobox);
            }
        }
        log.info(algoKey + sscList.size());
        return sscList;
    }

    /**
     * 已完成任务数、信用扣分任务数、信用扣分任务率
     * @param dataResult
     * @param sscid
     * @param start
     * @param end
     */
    private static void setBoardTopData(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        String algoKey = CreditServiceHelper.class + ".setBoardTopData()";
        String selFields = "taskcompletednum";
        // The three filters are shared by both queries. entryIdFil keeps only header rows that
        // have at least one deduction entry.
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        //已完成任务数sql：select sum(taskcompletednum) from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <=?3
        try (DataSet completedTasks = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields, new QFilter[]{sscidFil, bizDateFil}, null);
             DataSet resultSet = completedTasks.groupBy(null).sum("taskcompletednum").finish()) {
            if (resultSet.hasNext()) {
                Row row = resultSet.next();
                dataResult.setCompletedTaskNum(row.getInteger("taskcompletednum"));
            }
        }
        //信用扣分任务数(及任务数率)sql：select count(taskid) tasksubscorenum, sum(repeat) taskdetailnum from (select entry.taskid taskid, count(*) repeat from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <= ?3 and entry.id is not null group by entry.taskid) a
        selFields = "entry.taskid taskid";
        // Two-level grouping: first it counts entries per task as repeat, then it counts tasks and
        // sums repeat. For example, task A with 3 entries and task B with 1 give tasksubscorenum 2
        // and taskdetailnum 4.
        try (DataSet taskIds = QueryServiceHelper.queryDataSet(algoKey + "_1", SSC_CREDITBOARDDATA, selFields, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
             DataSet tempDSet = taskIds.groupBy(new String[]{"taskid"}).count("repeat").finish();
             DataSet resultSet = tempDSet.groupBy(null).count("tasksubscorenum").sum("repeat", "taskdetailnum").finish()) {
            //信用扣分任务数、信用扣分打分详情数、信用扣分任务率
            int tssn = 0;
            int tssd =0;
            int percent = 0;
            if (resultSet.hasNext()) {
                Row row = resultSet.next();
                tssn = row.getInteger("tasksubscorenum");
                tssd = row.getInteger("taskdetailnum");
                // Relies on setCompletedTaskNum above having run on the same result.
                int ctn = dataResult.getCompletedTaskNum();
                // The ratio is rounded to 2 decimals HALF_UP before scaling, so the percent is a
                // whole number. For example, 7 of 30 gives 0.2333, then 0.23, then 23. No
                // completed tasks gives 0.
                percent = ctn == 0 ? 0 : BigDecimal.valueOf(tssn).divide(BigDecimal.valueOf(ctn), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).intValue();
            }
            // When no deduction rows exist, all three values are written as 0.
            dataResult.setCreditSubScoreTaskNum(tssn);
            dataResult.setCreditSubScoreDetail(tssd);
            dataResult.setPercentOfScoreTaskNum(percent);
        }
    }

    /**
     * 信用扣分Top10组织
     * @param dataResult
     * @param sscid
     * @param start
     * @param end
     */
    private static void setSubScoreOrgTop10(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        BarChart bar = new BarChart();
        List<Integer> data = new ArrayList<>(10);
        List<String> xAxisData = new ArrayList<>(10);
        String algoKey = CreditServiceHelper.class + ".setSubScoreOrgTop10()";
        String selFields = "entry.company company,entry.company.name companyname,entry.subscore subscore";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // company > 0 drops entries that have no company, so they never take a bar.
        QFilter orgIdFil = new QFilter("entry.company", ">", 0);
        //扣分预警主组织（共享中心）扣分明细sql：select entry.company company,entry.company.name companyname, sum(entry.subscore) subscore from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <=?3 and entry.id is not null and entry.company > 0 group by company,companyname order by subscore desc limit 10
        try (DataSet subScoreSet = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields, new QFilter[]{sscidFil, bizDateFil, entryIdFil, orgIdFil}, null);
             DataSet resultSet = subScoreSet.groupBy(new String[]{"company", "companyname"}).sum("subscore").finish().orderBy(new String[]{"subscore desc"}).top(10)) {
            for (Row row : resultSet) {
                BigDecimal subscore = row.getBigDecimal("subscore");
                // Rounded HALF_UP to a whole number, so 12.5 becomes 13.
                int score_ = subscore.setScale(0, RoundingMode.HALF_UP).intValue();
                data.add(score_);
                xAxisData.add(row.getString("companyname"));
                if (data.size() == 10) {
                    break;
                }
            }
            // data and xAxisData are filled together, so index i in each list describes the same
            // company.
            bar.setData(data);
            bar.setxAxisData(xAxisData);
        }
        dataResult.setSubScoreOrg(bar);
    }

    /**
     * 扣分业务单据类型占比情况TOP10
     * @param dataResult
     * @param sscid
     * @param start
     * @param end
     */
    private static void setSubScoreBillTypeTop10(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        // Builds a two-level pie. Each outer slice is a bill type (bizbill) as a percent of the
        // total deducted score, and its children are up to three business types plus a remainder.
        // Rows arrive sorted by billsubscore, bizbill, then biztypesubscore, all descending, so
        // each bill's rows are contiguous and its largest business types come first.
        NestedPies subScoreBillType = new NestedPies();
        // At most 11 bills can arrive from the dataset: ten slices plus one that may become the
        // "其它" slice.
        List<NestedPiesData> npList = new ArrayList<>(11);
        DataSet resultData = calSubScoreBillTypeDataSet(sscid, start, end);
        try (DataSet tempData = resultData) {
            // Set earlier by setSubScoreCauseAnalyze. BigDecimal.divide throws ArithmeticException
            // on zero, so it must be non-zero whenever any row arrives.
            BigDecimal totalSubScore = dataResult.getTotalSubScore();
            // Running sum, per bizbill, of the child percents added so far. It is compared with
            // the bill percent to size the remainder child.
            Map<String, BigDecimal> tempMap = new HashMap<>(10);
            for (Row row : tempData) {
                String bizbill = row.getString("bizbill");
                BigDecimal billSubScore = row.getBigDecimal("billsubscore");
                // Linear search for a slice already created for this bill. The first row of a bill
                // creates it, and later rows reuse it.
                List<NestedPiesData> existsNpData = npList.stream().filter(p -> p.getNumber().equals(bizbill)).limit(1L).collect(Collectors.toList());
                NestedPiesData npData;
                BigDecimal billPercent;
                List<NestedPiesChildData> npChildList;
                if (CollectionUtils.isEmpty(existsNpData)) {
                    // Rounded to 4 decimals HALF_UP, then scaled by 100 with trailing zeros
                    // stripped. For example, 37 of 120 gives 0.3083, then 30.83. A bill that
                    // rounds to 0 is skipped, and its later rows recompute the percent and skip
                    // again.
                    billPercent = billSubScore.divide(totalSubScore, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).stripTrailingZeros();
                    if (billPercent.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    npData = new NestedPiesData();
                    npChildList = new ArrayList(4);
                    npData.setNumber(bizbill);
                    npData.setValue(billPercent);
                    npData.setChild(npChildList);
                    npList.add(npData);
                } else {
                    npData = existsNpData.get(0);
                    billPercent = npData.getValue();
                    npChildList = existsNpData.get(0).getChild();
                }
                int size = npChildList.size();
                BigDecimal addUpPercent = tempMap.get(bizbill);
                // The first three non-zero business types become children. A business type
                // rounding to 0 percent is skipped without taking a slot or adding to tempMap.
                if (size < 3) {
                    NestedPiesChildData npChildData = new NestedPiesChildData();
                    npChildData.setName(row.getString("biztypename"));
                    BigDecimal bizTypeSubScore = row.getBigDecimal("biztypesubscore");
                    BigDecimal bizTypePercent = bizTypeSubScore.divide(totalSubScore, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).stripTrailingZeros();
                    if (bizTypePercent.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    if (addUpPercent == null) {
                        tempMap.put(bizbill, bizTypePercent);
                    } else {
                        tempMap.put(bizbill, addUpPercent.add(bizTypePercent));
                    }

                    npChildData.setValue(bizTypePercent);
                    npChildList.add(npChildData);
                } else if (size == 3 && addUpPercent != null && addUpPercent.compareTo(billPercent) < 0) {
                    NestedPiesChildData npChildData = new NestedPiesChildData();
                    npChildData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business", new Object[0]));
                    npChildData.setValue(billPercent.subtract(addUpPercent));
                    npChildList.add(npChildData);
                }
            }
        }

        // Order matters: real names are set first, so the "其它" name that
        // buildTop10AndOtherStructure may write on slice 11 is not overwritten. Child repair then
        // runs on the final slices.
        setNameByBizBillNumber(npList);
        buildTop10AndOtherStructure(npList);
        repairNestedPiesChildData(npList);
        subScoreBillType.setInner(npList);
        dataResult.setSubScoreBillType(subScoreBillType);
    }

    /**
     * 查询出业务单据类型占比嵌套饼图需要的数据.<br>
     * 针对ssc_creditboarddata表的sql分解：<br>
     * 第一个数据子集是：select entry.bizbill bizbill, sum(entry.subscore) billsubscore from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <=?3 and entry.id is not null group by entry.bizbill order by billsubscore desc limit 11;<br>
     * 第二个数据子集是：select entry.bizbill bizbill,entry.biztypename, sum(entry.subscore) biztypesubscore from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <=?3 and entry.id is not null group by entry.bizbill, entry.biztypename<br>
     * 然后对两个子集进行左连接(以第二个数据子集为主)<br>
     * @param sscid
     * @param start
     * @param end
     * @return 扣分业务单据大于0的 kd.bos.algo.DataSet
     */
    private static DataSet calSubScoreBillTypeDataSet(Long sscid, int start, int end) {
        // 获取扣分单据剔除总分为0的单据
        String algoKey = CreditServiceHelper.class + ".calSubScoreBillTypeDataSet()";
        String selFields0 = "entry.bizbill bizbill,entry.subscore subscore";
        String selFields1 = "entry.bizbill bizbill,entry.biztypename biztypename,entry.subscore subscore";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // The first dataset ranks bills by total deduction and keeps the top 11. The second sums
        // deductions per bill and business type.
        DataSet dataSet0_0 = QueryServiceHelper.queryDataSet(algoKey + "_0", SSC_CREDITBOARDDATA, selFields0, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
        DataSet dataSet0_1 = dataSet0_0.groupBy(new String[]{"bizbill"}).sum("subscore", "billsubscore").finish().orderBy(new String[]{"billsubscore desc"}).top(11);
        // 获取嵌套饼图数据
        DataSet dataSet1_0 = QueryServiceHelper.queryDataSet(algoKey + "_1", SSC_CREDITBOARDDATA, selFields1, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
        DataSet dataSet1_1 = dataSet1_0.groupBy(new String[]{"bizbill", "biztypename"}).sum("subscore", "biztypesubscore").finish();

        // 关联数据集
        DataSet joinData = dataSet1_1.leftJoin(dataSet0_1).on("bizbill", "bizbill").select(new String[]{"bizbill", "biztypename", "biztypesubscore"}, new String[]{"billsubscore"}).finish();

        joinData = joinData.filter("billsubscore is not null and billsubscore > 0");
        // The sort keeps each bill's rows contiguous and largest-first, which the grouping loop in
        // setSubScoreBillTypeTop10 depends on. The caller closes the returned DataSet.
        DataSet resultData = joinData.orderBy(new String[]{"billsubscore desc", "bizbill desc", "biztypesubscore desc"});
        return resultData;
    }

    /**
     * 根据单据编码设置名称
     * @param innerList
     */
    private static void setNameByBizBillNumber(List<NestedPiesData> innerList) {
        // Gathers the distinct bill numbers and resolves them in one load of bos_objecttype. An
        // empty list skips the query. A slice whose number has no non-empty name keeps whatever
        // name it had.
        Set<String> billNumSet = new HashSet<>(10);
        innerList.forEach(p -> billNumSet.add(p.getNumber()));
        //加载原始的单据对象
        Map<String, String> bizObjectMap = new HashMap<>(10);
        if (billNumSet.size() > 0) {
            QFilter numFil = new QFilter("number", "in", billNumSet);
            DynamicObject[] bizObjects = BusinessDataServiceHelper.load("bos_objecttype", "number,name", new QFilter[]{numFil});
            for (DynamicObject dynObj : bizObjects) {
                bizObjectMap.put(dynObj.getString("number"), dynObj.getString("name"));
            }
        }
        innerList.forEach(p -> {
            String name = bizObjectMap.get(p.getNumber());
            if (StringUtils.isNotEmpty(name)) {
                p.setName(name);
            }
        });
    }

    /**
     * Acts only when there are more than 10 slices, which means exactly 11 given top(11). If the
     * first ten percents add up to less than 100, slice 11 becomes "其它" with the remainder and one
     * child of the same value. For example, a sum of 92.5 gives 7.5. If rounding pushes the sum to
     * 100 or more, slice 11 is left unchanged.
     */
    private static void buildTop10AndOtherStructure(List<NestedPiesData> innerList) {
        if (innerList.size() <= 10) {
            return;
        }
        BigDecimal addUpPercent = BigDecimal.ZERO;
        for (int i = 0; i < 10; i++) {
            addUpPercent = addUpPercent.add(innerList.get(i).getValue());
        }
        BigDecimal bd100 = BigDecimal.valueOf(100L);
        if (addUpPercent.compareTo(bd100) < 0) {
            NestedPiesData npData = innerList.get(10);
            npData.setValue(bd100.subtract(addUpPercent));
            npData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business", new Object[0]));
            List<NestedPiesChildData> npChildList = npData.getChild();
            npChildList.clear();
            NestedPiesChildData npChildData = new NestedPiesChildData();
            npChildData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business", new Object[0]));
            npChildData.setValue(bd100.subtract(addUpPercent));
            npChildList.add(npChildData);
        }
    }

    /**
     * A slice with no children, because each business type rounded to 0, gets one "其它" child equal
     * to the slice value. When there are four children and one of the first three has the same
     * name as the fourth (a business type itself named "其它"), its value is merged into the fourth
     * and it is removed. For example, A 10, 其它 3, B 5, 其它 2 becomes A 10, B 5, 其它 5.
     */
    private static void repairNestedPiesChildData(List<NestedPiesData> innerList) {
        String elseStr = ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business", new Object[0]);
        for (NestedPiesData npData : innerList) {
            List<NestedPiesChildData> npChildList = npData.getChild();
            if (CollectionUtils.isEmpty(npChildList)) {
                NestedPiesChildData npChildData = new NestedPiesChildData();
                npChildData.setName(elseStr);
                npChildData.setValue(npData.getValue());
                npChildList.add(npChildData);
            } else if (npChildList.size() == 4) {
                NestedPiesChildData npChildData_3 = npChildList.get(3);
                Iterator<NestedPiesChildData> it = npChildList.iterator();
                int i = 0;
                // i counts elements visited, including removed ones, so the i < 3 test always
                // refers to the first three original positions.
                while (it.hasNext()) {
                    NestedPiesChildData temp = it.next();
                    if (i < 3 && temp.getName().equals(npChildData_3.getName())) {
                        npChildData_3.setValue(npChildData_3.getValue().add(temp.getValue()));
                        it.remove();
                    }
                    ++i;
                }
            }
        }
    }


    /**
     * Series 0 and series 2 share the data0 list, so the bar and the trend line show the same
     * current-year monthly rates. Series 1 holds the rates for the same months one year earlier.
     * data*_1 holds completed-task counts and data*_2 holds deducted-task counts per month slot.
     */
    private static void setSubScoreTendency(CreditBoardDataResult dataResult, Long sscid, int end) {
        MixedLineAndBar lineBar = new MixedLineAndBar();
        List<String> xAxisData = getMixedLineAndBarXAxis(end);
        lineBar.setxAxisData(xAxisData);
        List<MLABSeriesDataItem> dataItems = new ArrayList<>(3);
        // Arrays.asList returns a fixed-size list, so each series gets its own ArrayList copy,
        // which can be changed independently with set.
        List<Integer> initData = Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        MLABSeriesDataItem item0 = new MLABSeriesDataItem();
        item0.setName(ResManager.loadKDString("信用扣分任务量占比", "CreditServiceHelper_1", "ssc-task-business", new Object[0]));
        List<Integer> data0 = new ArrayList(initData);
        List<Integer> data0_1 = new ArrayList(initData);
        List<Integer> data0_2 = new ArrayList(initData);
        item0.setData(data0);
        dataItems.add(item0);
        MLABSeriesDataItem item1 = new MLABSeriesDataItem();
        item1.setName(ResManager.loadKDString("前一年同比数据", "CreditServiceHelper_2", "ssc-task-business", new Object[0]));
        dataItems.add(item1);
        List<Integer> data1 = new ArrayList(initData);
        List<Integer> data1_1 = new ArrayList(initData);
        List<Integer> data1_2 = new ArrayList(initData);
        item1.setData(data1);
        MLABSeriesDataItem item2 = new MLABSeriesDataItem();
        item2.setName(ResManager.loadKDString("信用扣分率趋势", "CreditServiceHelper_3", "ssc-task-business", new Object[0]));
        dataItems.add(item2);
        item2.setData(data0);
        // Example: end 20240315 gives endMonthBegin 20240301 and twoYearsAgoStart 20240301 - 20000
        // + 100 = 20220401. The query window therefore spans the 24 months from 2022-04 to
        // 2024-03.
        int endMonthBegin = end / 100 * 100 + 1;
        int twoYearsAgoStart = endMonthBegin - 20000 + 100;
        /*
         *第1个柱-扣分任务量占比 data0,已完成任务数 data0_1
         *第2个柱-前一年同比数据 data1，同期已完成任务数 data1_1
         *计算扣分率（信用扣分的任务数/已完成任务数*100） data0_2/data0_1*100
         */
        String algoKey = CreditServiceHelper.class + ".getSubScoreTendency()";
        String selFields1 = "taskcompletednum,bizdate";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", twoYearsAgoStart, end);
        //已完成任务数 sql：select sum(taskcompletednum) taskcompletednum,bizdate-bizdate%100 monthofyear from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <= ?3 group by monthofyear order by monthofyear desc
        try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields1, new QFilter[]{sscidFil, bizDateFil}, null);
             DataSet dataSet1_1 = dataSet1.select(new String[]{"taskcompletednum", "bizdate-bizdate%100 monthofyear"}).groupBy(new String[]{"monthofyear"}).sum("taskcompletednum").finish().orderBy(new String[]{"monthofyear desc"}).top(24)) {
            for (Row row : dataSet1_1) {
                Integer monthofyear = row.getInteger("monthofyear");
                // Rebuilds the axis label, such as "2024-03". A month found in the 12-month axis
                // fills the current-year slot. Otherwise, shifting the year forward by one locates
                // the same slot in the previous-year series: 20230300 maps through "2024-03" to
                // index 11.
                int year = monthofyear / 10000, month = monthofyear % 10000 / 100;
                String separator = month / 10 == 0 ? "-0" : "-";
                int idx = xAxisData.indexOf(year + separator + month);
                int idx_ = xAxisData.indexOf((year + 1) + separator + month);
                if (idx >= 0) {
                    data0_1.set(idx, row.getInteger("taskcompletednum"));
                } else if (idx_ >= 0) {
                    data1_1.set(idx_, row.getInteger("taskcompletednum"));
                }
            }
        }
        //信用扣分任务数 sql：select count(taskid) tasksubscorenum,monthofyear from (select distinct bizdate-bizdate%100 monthofyear, entry.taskid taskid from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <=?3 and entry.id is not null) a group by monthofyear order by monthofyear desc
        String selFields2 = "bizdate,entry.taskid taskid";
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        try (DataSet dataSet2 = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields2, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
             DataSet dataSet2_2 = dataSet2.select(new String[]{"bizdate-bizdate%100 monthofyear","taskid"}).groupBy(new String[]{"monthofyear","taskid"}).finish();
             DataSet dataSet2_3 = dataSet2_2.groupBy(new String[]{"monthofyear"}).count("tasksubscorenum").finish().orderBy(new String[]{"monthofyear desc"}).top(24)) {
            for (Row row : dataSet2_3) {
                Integer monthofyear = row.getInteger("monthofyear");
                int year = monthofyear / 10000, month = monthofyear % 10000 / 100;
                String separator = month / 10 == 0 ? "-0" : "-";
                int idx = xAxisData.indexOf(year + separator + month);
                int idx_ = xAxisData.indexOf((year + 1) + separator + month);
                if (idx >= 0) {
                    data0_2.set(idx, row.getInteger("tasksubscorenum"));
                } else if (idx_ >= 0) {
                    data1_2.set(idx_, row.getInteger("tasksubscorenum"));
                }
            }
        }

        //扣分任务率=扣分任务数/已完成任务数*100
        calPercent(data0, data0_1, data0_2);
        calPercent(data1, data1_1, data1_2);
        lineBar.setSeriesData(dataItems);
        dataResult.setSubScoreTendency(lineBar);
    }

    /**
     * Fills the array from index 11 backwards, so the newest month comes last. For example, end
     * 20240315 gives "2023-04" through "2024-03", with single-digit months zero-padded.
     */
    private static List<String> getMixedLineAndBarXAxis(int end) {
        String[] xAxisData = new String[12];
        int year = end / 10000, month = end % 10000 / 100;
        for (int i = 11; i >= 0; --i) {
            if (month / 10 == 0) {
                xAxisData[i] = year + "-0" + month;
            } else {
                xAxisData[i] = year + "-" + month;
            }
            --month;
            if (month < 1) {
                --year;
                month = 12;
            }
        }
        return new ArrayList(Arrays.asList(xAxisData));
    }

    /**
     * For each slot, data2 / data1 is rounded to 2 decimals HALF_UP, times 100, and written into
     * data0 as an int. For example, 5 of 40 gives 0.125, then 0.13, then 13. A slot with 0
     * completed tasks gets 0.
     */
    private static void calPercent(List<Integer> data0, List<Integer> data1, List<Integer> data2) {
        int size = data0.size();
        for (int i = 0; i < size; ++i) {
            BigDecimal tcn = BigDecimal.valueOf(data1.get(i));
            BigDecimal tssn = BigDecimal.valueOf(data2.get(i));
            BigDecimal percent;
            if (tcn.compareTo(BigDecimal.ZERO) == 0) {
                percent = BigDecimal.ZERO;
            } else {
                percent = tssn.divide(tcn, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            }
            data0.set(i, percent.intValue());
        }
    }

    /**
     * 信用扣分原因分析
     * @param dataResult
     * @param sscid
     * @param start
     * @param end
     */
    private static void setSubScoreCauseAnalyze(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        NestedPies np = new NestedPies();
        List<NestedPiesData> inner = new ArrayList(4);
        String algoKey = CreditServiceHelper.class + ".setSubScoreCauseAnalyze()";
        String selFields = "entry.subscore subscore,entry.subscoretype subscoretype";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        //sql：select entry.subscoretype subscoretype, sum(entry.subscore) subscore from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <= ?3 and entry.id is not null group by subscoretype
        try (DataSet subScoreSet = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
             DataSet dataSet1 = subScoreSet.groupBy(new String[]{"subscoretype"}).sum("subscore").finish();
             DataSet dataSet2 = dataSet1.copy()) {
            BigDecimal totalScore = BigDecimal.ZERO;
            for (Row row : dataSet1) {
                BigDecimal subScore = row.getBigDecimal("subscore");
                if (subScore == null) {
                    continue;
                }
                totalScore = totalScore.add(subScore);
            }
            // Read later by setSubScoreBillTypeTop10 as the divisor for its percentages.
            dataResult.setTotalSubScore(totalScore);
            for (Row row : dataSet2) {
                BigDecimal subScore = row.getBigDecimal("subscore");
                if (subScore == null) {
                    continue;
                }
                BigDecimal percent;
                if (totalScore.compareTo(BigDecimal.ZERO) == 0) {
                    percent = BigDecimal.ZERO;
                } else {
                    // Rounded to 2 decimals HALF_UP, so 30 of 120 gives 0.25, then 25. A zero
                    // total gives 0 for every cause.
                    percent = subScore.divide(totalScore, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).stripTrailingZeros();
                }
                NestedPiesData npData = new NestedPiesData();
                CreditModifySourceEnum source = CreditModifySourceEnum.getSource(row.getString("subscoretype"));
                // When the deduction type maps to no source, the slice is still added, with name
                // and value left unset.
                if (source != null) {
                    npData.setName(source.getName());
                    npData.setValue(percent);
                }
                inner.add(npData);
            }
        }
        np.setInner(inner);
        dataResult.setCreditSubCauseAnalyze(np);
    }

    /**
     * 员工扣分预警
     * @param dataResult
     * @param sscid
     * @param start
     * @param end
     */
    private static void setEmpoyeeScoreWarn(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        // Ranks the ten users with the largest summed deductions, starting at rank 1. Grouping
        // includes the company name, so one user deducted under two companies appears as two rows.
        List<EmpoyeeCreditSubScore> empoyeeScoreWarn = new ArrayList(10);
        String algoKey = CreditServiceHelper.class + ".setEmpoyeeScoreWarn()";
        String selFields = "entry.user.number usernum,entry.user.name username,entry.company.name company,entry.subscore subscore";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        //sql：select entry.user.number usernum,entry.user.name username,entry.company.name company, sum(entry.subscore) subscore from ssc_creditboarddata where sscid = ?1 and bizdate >= ?2 and bizdate <= ?3 and entry.id is not null group by usernum,username,company order by subscore desc limit 10
        try (DataSet userSubScore = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDDATA, selFields, new QFilter[]{sscidFil, bizDateFil, entryIdFil}, null);
             DataSet resultSet = userSubScore.groupBy(new String[]{"usernum","username","company"}).sum("subscore").finish().orderBy(new String[]{"subscore desc"}).top(10)) {
            int i = 1;
            for (Row row : resultSet) {
                EmpoyeeCreditSubScore empoyee = new EmpoyeeCreditSubScore();
                empoyee.setRank(i);
                empoyee.setNumber(row.getString("usernum"));
                empoyee.setName(row.getString("username"));
                empoyee.setCompany(row.getString("company"));
                empoyee.setTotalSubScore(row.getInteger("subscore"));
                empoyee.setTotalSubScore(row.getInteger("subscore"));
                empoyeeScoreWarn.add(empoyee);
                ++i;
            }
            dataResult.setEmpoyeeScoreWarn(empoyeeScoreWarn);
        }
    }

    /**
     * 组织平均扣分分析（信用分）
     * @param dataResult
     * @param sscid
     */
    private static void setOrgAvgScore(CreditBoardDataResult dataResult, Long sscid) {
        // The query carries no filter, so every row of the average-score table is listed. Rows are
        // ranked from 1, lowest average first, and each average is rounded HALF_UP to a whole
        // number.
        List<OrgAvgCredit> orgAvgCreditList = new ArrayList(10);
        String algoKey = CreditServiceHelper.class + ".setOrgAvgScore()";
        String selFields = "company.name company,avgscore";
        // 组织平均扣分（信用分）sql:select company.name company,avgscore from ssc_creditboardavgscore order by avgscore asc
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, SSC_CREDITBOARDAVGSCORE, selFields, null, "avgscore asc")) {
            int i = 1;
            for (Row row : dataSet) {
                OrgAvgCredit instance = new OrgAvgCredit();
                instance.setRank(i);
                instance.setCompany(row.getString("company"));
                BigDecimal avgScore = row.getBigDecimal("avgscore");
                instance.setAvgScore(avgScore.setScale(0, RoundingMode.HALF_UP).intValue());
                orgAvgCreditList.add(instance);
                ++i;
            }
        }
        dataResult.setCompanyScoreWarn(orgAvgCreditList);
    }

    /**
     * 查询资信服务中已启用的模型
     * @return
     */
    public static Set<String> queryEnableFircmCreditArg() {
        // A model counts when its status is not 'D' and enable is '1'. The bill numbers of those
        // models are returned as a set, so duplicates collapse, and no match gives an empty set.
        QFilter commonFilter = new QFilter("status", "!=", 'D');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter[] filters = {commonFilter, enableFilter};
        DynamicObject[] creditArgDyns = BusinessDataServiceHelper.load("fircm_creditarg", "bizbill", filters);
        if (creditArgDyns == null || creditArgDyns.length == 0) {
            return new HashSet<>();
        }
        return Arrays.stream(creditArgDyns).map(crfeditArg -> crfeditArg.getString("bizbill.number")).collect(Collectors.toSet());
    }

    /**
     * 查询所有已启用的模型
     * @return
     */
    public static Map<String, String> queryAllEnableCreditAppObj() {
        // Same filter as queryEnableFircmCreditArg, but maps bill number to the appobj field key.
        // Collectors.toMap throws IllegalStateException if two enabled models share a bill number,
        // and NullPointerException for a null appobj.
        QFilter commonFilter = new QFilter("status", "!=", 'D');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter[] filters = {commonFilter, enableFilter};
        DynamicObject[] creditArgDyns = BusinessDataServiceHelper.load("fircm_creditarg", "bizbill,appobj", filters);
        if (creditArgDyns == null || creditArgDyns.length == 0) {
            return new HashMap<>();
        }
        return Arrays.stream(creditArgDyns).collect(Collectors.toMap(crfeditArg -> crfeditArg.getString("bizbill.number"), crfeditArg -> crfeditArg.getString("appobj")));
    }

    /**
     * 批量查询单据责任人
     * @param billType
     * @param billIds
     * @param appObj
     * @return
     */
    public static Map<Long, Long> batchQueryAppObjIds(String billType, Set<String> billIds, String appObj) {
        // appObj is the field key of the responsible person on the bill. It is used both in the
        // selected properties and to read the referenced object. The result maps bill id to user
        // id, with -1 when the field is empty. Ids that fail to parse, or bills that are not
        // found, are absent from the map, and no bills found gives an empty map.
        String selectProperties = appObj + ",id";
        Map<Long, Long> userIdMap = new HashMap<>();
        //将billId转化为long类型
        Set<Long> billIdSet = transferBillIds(billIds);
        //加载原始的单据对象
        DynamicObject[] bizObjs = BusinessDataServiceHelper.load(billType, selectProperties, new QFilter[]{new QFilter("id", "in", billIdSet)});
        if (bizObjs != null && bizObjs.length != 0) {
            for (DynamicObject obj : bizObjs) {
                //单据ID
                Long billId = obj.getLong("id");
                //责任人对象
                DynamicObject userObj = obj.getDynamicObject(appObj);
                if (userObj == null) {
                    userIdMap.put(billId, -1L);
                    continue;
                }
                Long userId = userObj.getLong("id");
                userIdMap.put(billId, userId);
            }
            return userIdMap;
        }
        return new HashMap<>();
    }

    /**
     * 只能支持billId为long类型的值，如果为string类型值，需要根据业务情况开发
     * @param billIds
     * @return
     */
    private static Set<Long> transferBillIds(Set<String> billIds) {
        // Each string is parsed as a long. Non-numeric ids are logged and skipped, and duplicates
        // collapse, so {"101", "x"} becomes {101}.
        Set<Long> billIdSet = new HashSet<>();
        for (String billId : billIds) {
            try {
                Long billIdL = Long.parseLong(billId);
                billIdSet.add(billIdL);
            } catch (NumberFormatException e) {
                log.error("transfer billId error,only support long type billId:" + billId);
            }
        }
        return billIdSet;
    }

}
