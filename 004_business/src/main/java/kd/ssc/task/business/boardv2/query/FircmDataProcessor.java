/*
 * Computes, month by month, how many credit-related tasks each shared service center completed and
 * how often deduction rules were hit, then saves these figures onto each center's monthly record.
 * query sets the month range, loads the task bill types bound to credit parameters into taskBills,
 * and calls query0 once per month. query0 counts completions with countFircmTask and passes the
 * counts to countDeductTask. countDeductTask rebuilds ruleGroupMap, sorts task history ids by
 * center through splitSscTask, and tallies rule hits through the three query methods and addData.
 * Both fields are shared between these calls, so query must run before any of the private methods.
 */
package kd.ssc.task.business.boardv2.query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.pojo.RuleData;
import kd.ssc.task.business.boardv2.pojo.RuleGroupData;
import kd.ssc.task.util.AlgUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * ssc工作台专用，按月统计共享中心信用相关任务的完成数及扣分规则占比
 */
public class FircmDataProcessor {
    
    private static final String SOM_DATA= "som_task_ssc";
    
    /**
     * Column name for the shared center id, used both as the selected field and as the grouping
     * key in countFircmTask.
     */
    private static final String SSC = "sscid";
    
    private static final String SELECT_FILTER = "selectfilter";
    
    private static final String TIME_DIM =  "timedim";
    
    private static final String QUERY_DATE = "querydate";
    
    private static final String COMPLETE = "complete";

    
    /**
     * Primary keys of task bill types whose bound bill number appears in the credit parameters;
     * query sets it and countFircmTask uses it as the billtype filter, so it is null until query
     * has run.
     */
    private List<Object> taskBills;
    
    /**
     * Maps deduction rule id to rule group id; countDeductTask rebuilds it on every call, and
     * rules missing from it are never added to any group.
     */
    private Map<Long,Long> ruleGroupMap;
    

    /**
     * Processes each whole month from the month of date up to, but not including, the current
     * month, then the current month last; for example, with date two months before the current
     * month, the loop handles those two months and the final call handles the current one.
     */
    public void query(Date date){
        // 获取开始执行时间
        Date start = DateUtil.getFirstDateOfMonth(date);
        // 这个月第一天
        Date now = DateUtil.getFirstDateOfMonth(new Date());
        // getYear is offset by 1900 on both dates, so the difference is the plain calendar year
        // gap.
        int diffYear = now.getYear() - start.getYear();
        // When start lies two or more calendar years back, it is moved to January 1 of last year,
        // so at most the previous and current years are processed.
        if (diffYear > 1){
            // 年份差大于1时，将开始时间修正到去年
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // Calendar.MONTH is zero-based: the start becomes January 1 of last year.
            calendar.set(Calendar.YEAR, now.getYear() + 1900 - 1);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // 刷新开始时间
            start = calendar.getTime();
        }

        // 查询信用参数绑定的业务单据编码
        DynamicObjectCollection fircmCreditarg = QueryServiceHelper.query("fircm_creditarg","bizbill.number as nn",null);
        // Collecting into a set removes repeated bill numbers before they go into the in filter.
        Set<String> billNumbers = fircmCreditarg.stream().map(f-> f.getString("nn")).collect(Collectors.toSet());
        // 查询对应的任务单据类型
        taskBills = QueryServiceHelper.queryPrimaryKeys("task_taskbill",new QFilter("bindbill.number","in",billNumbers).toArray(), null, -1);

        Date end;
        // 按月逐段统计
        while(start.before(now)){
            end = DateUtil.addMonth(start,1);
            query0(start,end);
            // 更新下一次循环的开始时间
            start = end;
        }
        // 查询当月数据
        query0(now,DateUtil.addMonth(now,1));
    }

    /**
     * Only centers with at least one completed task in [start, end) appear in the count map, so
     * only those centers get a saved record for the month.
     */
    private void query0(Date start,Date end){
        // 按共享中心统计时间段内完成的任务数
        Map<Long, Integer> sscFirmCount = countFircmTask(start, end);
        countDeductTask(start,end,sscFirmCount);
    }

    /**
     * Counts task history rows completed in [start, end) whose bill type is in taskBills, grouped
     * by center id; rows with a null or zero center id or a null or zero count are dropped, so
     * every stored count is positive.
     */
    private Map<Long, Integer> countFircmTask(Date start,Date end){
        // 查询过滤条件
        QFilter[] qFilters = {
                new QFilter("billtype", "in", taskBills),
                new QFilter("completetime", ">=", start),
                new QFilter("completetime", "<", end)
        };

        Map<Long, Integer> result = new HashMap<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FircmDataProcessor#countFircmTask"
                , "task_taskhistory", SSC, qFilters, null).groupBy(new String[]{SSC}).count("size").finish()){

            while(dataSet.hasNext()){
                Row row = dataSet.next();
                Long sscId = row.getLong(SSC);
                Integer size = row.getInteger("size");
                if (sscId == null || sscId.longValue() == 0L || size == null || size == 0){
                    continue;
                }
                result.put(sscId,size);
            }
        }
        return result;
    }

    /**
     * Collects bill ids from credit modification logs in the period, finds the matching history
     * tasks per center, counts deduction rule hits by rule group, and writes each center's
     * completion count, deduction ratio and group breakdown to its monthly record.
     */
    private void countDeductTask(Date start,Date end,Map<Long, Integer> sscFirmCount){
        // 查询过滤条件
        QFilter[] logFilter = {
                // log时间范围
                new QFilter("modifydate", ">=", start),
                new QFilter("modifydate", "<", end),
                new QFilter("modifysource", "in", new String[]{"2","4"}),
                new QFilter("modifytype", "in", new String[]{"2","4"})
        };
        
        Set<String> billSet = new HashSet<>(10000);

        // 执行查询操作
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FircmDataProcessor#countDeductTask"
                , "task_creditmodifylog", "billid", logFilter, null)){

            while(dataSet.hasNext()){
                Row row = dataSet.next();
                String billId = row.getString("billid");
                // toLong returns 0 for null or non-numeric text, so such ids and a literal zero
                // are skipped; the set keeps each bill id once even when it has several log rows.
                long bill = NumberUtils.toLong(billId,0L);
                if (bill == 0L){
                    continue;
                }
                billSet.add(billId);
            }
        }

        // 查询扣分规则与规则组的关系
        DynamicObjectCollection dyc = QueryServiceHelper.query("fircm_subscorerule","id,group",null);
        // Collectors.toMap throws IllegalStateException on a repeated key, so each rule id must
        // appear only once in the query result.
        ruleGroupMap = dyc.stream().collect(Collectors.toMap(o->o.getLong("id"),o->o.getLong("group")));

        // 按共享中心拆分任务
        List<List<String>> slist = AlgUtil.splitList(new ArrayList<>(billSet), 5000);
        Map<Long, List<List<Long>>> sscTaskIdsMap = new HashMap<>(16);
        for (List<String> billIds : slist) {
            splitSscTask(billIds, start, end, sscTaskIdsMap);
        }

        // 按ssc聚合数据
        Map<Long,List<RuleGroupData>> sscMap = new HashMap<>(16);
        Map<Long, Integer> subScoreCount = new HashMap<>(16);
        // For each center, size adds up the distinct task ids that each query method found with a
        // rule record, not the number of hits, while groups collects the hits themselves by rule
        // group.
        for (Map.Entry<Long, List<List<Long>>> sscTaskIdsEntry : sscTaskIdsMap.entrySet()){
            Long sscId = sscTaskIdsEntry.getKey();
            List<RuleGroupData> groups = sscMap.computeIfAbsent(sscId,s -> new ArrayList<>());
            int size = 0;
            List<List<Long>> taskIdsList = sscTaskIdsEntry.getValue();
            // 审核通过任务的打断规则记录
            size += queryPassBreak(groups,AlgUtil.splitList(taskIdsList.get(0), 5000));

            // 审核不通过任务的退回扣分规则
            size += queryUnPass(groups,AlgUtil.splitList(taskIdsList.get(1), 5000));

            // 质检任务的检查点扣分规则
            size += queryQuality(groups,AlgUtil.splitList(taskIdsList.get(2), 5000));


            subScoreCount.put(sscId, size);
        }

        List<DynamicObject> dyoList = new ArrayList<>(10);
        // 按照统计类型命中的单据数聚合规则
        for (Map.Entry<Long, Integer> sscTotal : sscFirmCount.entrySet()) {
            Long sscId = sscTotal.getKey();
            Integer total = sscTotal.getValue();
            List<RuleGroupData> ruleGroupDataList = sscMap.get(sscId);
            double subScoreRatio;
            // A center with completed tasks but no entry in sscMap gets an empty group list and a
            // zero ratio.
            if (total == 0 || ruleGroupDataList == null){
                ruleGroupDataList = new ArrayList<>();
                subScoreRatio = 0.0d;
            }else {
                // 比例数据采用最大余额法
                double[] groupCounts = ruleGroupDataList.stream().mapToDouble(RuleGroupData::getCount).toArray();
                double[] groupRatios = AlgUtil.maxRemainder(groupCounts,2);
                // The ratios come back in the same order as groupCounts, which was built from this
                // list, so index i refers to the same group.
                for (int i = 0; i < groupRatios.length; i++){
                    RuleGroupData ruleGroupData = ruleGroupDataList.get(i);
                    ruleGroupData.setRatio(groupRatios[i]);
                }
                // 计算扣分次数占比
                Integer subCount = subScoreCount.getOrDefault(sscId,0);
                // Percentage of completed tasks that had a deduction, rounded half-up to two
                // decimals; for example, subCount 3 and total 8 give 300 / 8 = 37.50.
                subScoreRatio = new BigDecimal(subCount).multiply(new BigDecimal(100))
                        .divide(new BigDecimal(total),2,RoundingMode.HALF_UP)
                        .doubleValue();
            }
            List<String> dates = new ArrayList<>();
            dates.add(DateUtil.format(start,"yyyy-MM"));
            // The center id, the month in yyyy-MM form and the argument "2" select the record, and
            // only the first object returned is updated.
            List<DynamicObject> sscCurDyo = DataHelper.getSscCurDyo(sscId, dates, "2");
            DynamicObject dyo = sscCurDyo.get(0);
            dyo.set(COMPLETE,total);
            dyo.set("subscoreratio", subScoreRatio);
            // The group list, each group with its ratio and per-rule counts, is stored as JSON
            // text.
            dyo.set("ruleratiojson_tag", SerializationUtils.toJsonString(ruleGroupDataList));
            dyoList.add(dyo);
        }
        // All centers for the month are saved together in one batch after the loop.
        SaveServiceHelper.save(dyoList.toArray(new DynamicObject[0]));
    }

    /**
     * Reads break-rule records for the approved history task ids batch by batch and passes each
     * hit whose rule has a group to addData. It returns how many distinct task ids had at least
     * one record, whether or not that rule had a group.
     */
    private int queryPassBreak(List<RuleGroupData> groups , List<List<Long>> idsList){
        if (idsList.isEmpty()){
            return 0;
        }
        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            QFilter[] qFilters = {new QFilter("histaskid","in",ids)};
            DynamicObjectCollection collection = QueryServiceHelper.query("task_crebreakrulerecord"
                    , "histaskid,subscorerule r", qFilters);
            for (DynamicObject object : collection) {
                long r = object.getLong("r");
                // ruleGroupMap.get may return null here, so the group is checked before addData,
                // as in queryUnPass.
                Long groupId = ruleGroupMap.get(r);
                if (groupId != null){
                    addData(r, groupId, groups);
                }
                existIds.add(object.getLong("histaskid"));
            }
        }
        return existIds.size();
    }

    /**
     * Works like queryPassBreak, but for the source task ids of rejected tasks, reading each
     * deduction rule through its withdrawal record; the count returned is of distinct source task
     * ids found.
     */
    private int queryUnPass(List<RuleGroupData> groups , List<List<Long>> idsList){
        if (idsList.isEmpty()){
            return 0;
        }

        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            QFilter[] qFilters = {new QFilter("taskid","in",ids)};
            DynamicObjectCollection collection = QueryServiceHelper.query("task_withdrawal_unpass"
                    , "taskid,withdrawal.subscorerule r", qFilters);
            for (DynamicObject object : collection) {
                long r = object.getLong("r");
                Long groupId = ruleGroupMap.get(r);
                if (groupId != null){
                    addData(r, groupId, groups);
                }
                existIds.add(object.getLong("taskid"));
            }
        }
        return existIds.size();
    }

    /**
     * Joins quality message records with reviewmethod "1" for the given quality-check ids to check
     * points that carry a deduction rule, matching point to the check point id. Each joined row is
     * one hit, and the count returned is of distinct quality-check ids.
     */
    private int queryQuality(List<RuleGroupData> groups , List<List<Long>> idsList){
        if (idsList.isEmpty()){
            return 0;
        }
        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            QFilter[] qFilters = {
                    new QFilter("qualitycheck", "in", ids),
                    new QFilter("reviewmethod", "=", "1")
            };
            QFilter[] pointFilters = {new QFilter("subscorerule", "is not null",null)};
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "FircmDataProcessor.queryQuality"
                    , "task_qualitymessagerecord", "id,point,qualitycheck", qFilters,
                    null).join(QueryServiceHelper.queryDataSet(
                    "FircmDataProcessor.queryQuality"
                    , "task_checkingpoint", "id,subscorerule r", pointFilters,
                    null)).on("point", "id").select(new String[]{"id", "qualitycheck"}, new String[]{"r"}).finish()){
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long r = row.getLong("r");
                    // 检核规则不为空时才具有考核评分数据
                    Long groupId = ruleGroupMap.get(r);
                    if (r != 0L && groupId != null) {
                        addData(r, groupId, groups);
                    }
                    existIds.add(row.getLong("qualitycheck"));
                }
            }
        }
        return existIds.size();
    }
    
    /**
     * Reads the history rows for one batch of bill ids completed in [start, end) and files each
     * row under its center in one of three lists.
     */
    private void splitSscTask(List<String> billIds,Date start,Date end,Map<Long, List<List<Long>>> sscTaskIdsMap){
        QFilter[] historyFilter = {
                new QFilter("billid","in",billIds),
                new QFilter("completetime",">=",start),
                new QFilter("completetime","<",end)
        };
        DynamicObjectCollection collection = QueryServiceHelper.query("task_taskhistory"
                , "id,sscid,sourcetaskid,qualitysamplelibrary,state", historyFilter);
        for (DynamicObject col : collection) {
            long sscId = col.getLong("sscid");
            boolean q = col.getLong("qualitysamplelibrary") != 0L;
            long id = col.getLong("id");
            long sid = col.getLong("sourcetaskid");
            String state = col.getString("state");
            List<List<Long>> taskIdsList = sscTaskIdsMap.computeIfAbsent(sscId, d ->{
                // 0:审核通过 1:审核不通过(来源任务) 2:质检任务
                List<List<Long>> t = new ArrayList<>();
                t.add(new ArrayList<>());
                t.add(new ArrayList<>());
                t.add(new ArrayList<>());
                return t;
            });
            // A row from a quality sample library goes to list 2 under its own id whatever its
            // state; a rejected row adds its source task id to list 1, an approved row adds its
            // own id to list 0, and rows in any other state are dropped.
            if (q){
                taskIdsList.get(2).add(id);
            }else {
                if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)){
                    taskIdsList.get(1).add(sid);
                }else if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)){
                    taskIdsList.get(0).add(id);
                }
            }
        }
    }

    /**
     * Finds or creates the group entry, and the rule entry inside it, by linear search and raises
     * both counters by one, so a group's count always equals the sum of its rules' counts.
     */
    private void addData(long ruleId , long groupId,List<RuleGroupData> groups){
        // 检核规则为空则考核规则为空，直接跳过数据项
        if (ruleId == 0L){
            return;
        }

        Optional<RuleGroupData> groupOptional = groups.stream().filter(g -> g.getGroupId() == groupId).findAny();
        RuleGroupData ruleGroupData;
        if (!groupOptional.isPresent()){
            ruleGroupData = new RuleGroupData();
            groups.add(ruleGroupData);
        }else {
            ruleGroupData = groupOptional.get();
        }
        // 设置规则组id
        ruleGroupData.setGroupId(groupId);
        // 单据统计+1
        ruleGroupData.add();
        
        List<RuleData> rules = ruleGroupData.getRuleDataList();
        Optional<RuleData> ruleOptional = rules.stream().filter(r -> r.getRuleId() == ruleId).findAny();
        RuleData rule;
        if (!ruleOptional.isPresent()){
            rule = new RuleData(ruleId,0);
            rules.add(rule);
        }else {
            rule = ruleOptional.get();
        }
        // 单据数统计+1
        rule.add();
    }

}
