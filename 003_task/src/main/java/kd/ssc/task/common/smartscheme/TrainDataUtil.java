/*
 * Collects quality-check-completed tasks from about the last three days and turns each one into a
 * TaskAITrainDTO training record. getData drives the whole flow: it loads the quality tasks,
 * groups their DTOs by source task, and fills them in stages from source-task data, pause history,
 * creator organization, credit files, task counts and a per-person hit rate, then from bill row
 * counts and amounts. The four public helpers each run one kind of query over the given creator or
 * person ids and return maps or rows that getData matches back to DTOs through string keys joined
 * with "#". DTOs move from map to map (by source task, by creator#center#person, by bill), and
 * each earlier map is cleared once the next is built; only DTOs that reach the bill map are
 * returned.
 */
package kd.ssc.task.common.smartscheme;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * @DESCRIPTION: 推送数据
 */
public class TrainDataUtil {

    private static final Log logger = LogFactory.getLog(TrainDataUtil.class);

    /**
     * Compared with billtype.externalerp so that only quality tasks whose bill type carries this
     * id are collected.
     */
    private final static long bizSys = 427215148743160832L;
    //财务任务
    private final static String taskhistory = "task_taskhistory";
    //差旅申请单
    private final static String tripreqbill = "er_tripreqbill";
    //费用借款
    private final static String dailyloanbill = "er_dailyloanbill";
    //日常报销单
    private final static String dailyreimbursebill = "er_dailyreimbursebill";
    //差旅报销单
    private final static String tripreimbursebill = "er_tripreimbursebill";
    //市场账单
    private final static String marketaccountbill ="market_account_bill";
    //渠道账单
    private final static String channelaccountbill = "channel_account_bill";
    //付款单
    private final static String paymentbill = "task_paymentbill";


    // 推送支持的单据类型
    private static final Set<String> validBills = new LinkedHashSet<>(Arrays.asList(
            tripreqbill, dailyloanbill, dailyreimbursebill, tripreimbursebill, marketaccountbill, channelaccountbill
    ));


    /**
     * Returns null when no quality task qualifies, and otherwise a list that may be empty, so
     * callers must handle both. In every returned DTO, billId and billNumber are cleared. Fields
     * that no lookup fills keep the empty string set at build time. The exceptions are
     * organization, extract_num and share_num, which are set straight from map lookups and become
     * null when the creator or person has no entry.
     */
    public static List<TaskAITrainDTO> getData() {

        // 时间区间实际为：(startTime,endTime)
        Calendar endTime = Calendar.getInstance();
        // The upper bound is midnight at the start of tomorrow, and the lower bound built below is
        // midnight two days ago; both are exclusive. A run at any hour on day D covers day D-2
        // through the end of day D.
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        endTime.set(Calendar.HOUR_OF_DAY, 0);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);

        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DAY_OF_MONTH, -2);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        // 查询质检完成的任务
        String selectQualityTask = "id,sourcetaskid,autoprocess,taskcreatetime,tasktypeid,billtype,billid,billnumber,creator," +
                "personid,sscid,reformperson,qualityresult";
        String orderByQualityTask = "completetime desc";

        // Keeps sampled tasks (library not equal to TaskFilterEnum.NOTQUACHECKTASK) that completed
        // inside the window, are in the quality-check-completed state, and whose bill type's
        // external-system id equals bizSys.
        QFilter qFilterQualityTask = new QFilter("qualitysamplelibrary", "!=", TaskFilterEnum.NOTQUACHECKTASK);
        qFilterQualityTask.and(new QFilter("completetime", ">", startTime.getTime()));
        qFilterQualityTask.and(new QFilter("completetime", "<", endTime.getTime()));
        qFilterQualityTask.and(new QFilter("billtype.externalerp", "=", bizSys));
        qFilterQualityTask.and(new QFilter("state", "=", TaskStateEnum.QUA_CHECK_COMPLETED.getValue()));

        // At most 10000 tasks are loaded, newest completion first, so when the window holds more
        // tasks the oldest completions are left out.
        final DynamicObject[] qualityTasks = BusinessDataServiceHelper.load(taskhistory, selectQualityTask,
                qFilterQualityTask.toArray(), orderByQualityTask, 10000);

        if (qualityTasks == null || qualityTasks.length == 0) {
            return null;
        }

        logger.info("推送智能质检训练数据，共推送质检任务数:" + qualityTasks.length);

        // 开始组装推送数据
        /*
         * 每一条抽取任务可能对应多个质检任务。
         * sTaskDtos -> map<sourceTaskId，List<TaskAITrainDTO>>。
         * sourceTaskIds -> set<sourceTaskId>.
         * allBills -> map<单据类型编码,List<billId>>.
         */
        // 质检任务、单据信息
        final Map<Object, List<TaskAITrainDTO>> sTaskDtos = new HashMap<>(10);
        final Set<Object> sourceTaskIds = new HashSet<>(10);
        final Map<String, List<Object>> allBills = new HashMap<>(16);

        // 任务创建月份，格式 yyyyMM
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");

        // Each quality task yields exactly one DTO and adds its bill id to allBills under the
        // bound bill's number. The same bill id can be added more than once when several quality
        // tasks point to one bill.
        Arrays.stream(qualityTasks).forEach(qTask -> {
                    //billType
                    final String billNumber = qTask.getString("billtype.bindbill.number");
                    List<Object> billIds = allBills.get(billNumber);
                    if (billIds == null) {
                        billIds = new ArrayList<>(10);
                        allBills.put(billNumber, billIds);
                    }
                    final Long billId = qTask.getLong("billid");
                    billIds.add(billId);

                    // create_month is the yyyyMM text parsed to an int, that is year times 100
                    // plus month, so a task created in month 7 of year Y gives Y*100+7. label is
                    // "true" only when qualityresult equals the string "1". The empty strings
                    // pre-fill fields that later steps may overwrite.
                    TaskAITrainDTO dto = TaskAITrainDTO.builder()
                            .id(qTask.getPkValue() + "")
                            .record_num(qTask.getString("billnumber"))
                            .record_type(qTask.getString("billtype.bindbill.name"))
                            .billNumber(qTask.getString("billtype.bindbill.number"))
                            .billId(qTask.getString("billid"))
                            .create_month(Integer.parseInt(formatter.format(qTask.get("taskcreatetime"))))
                            .label("1".equals(qTask.get("qualityresult")) ? "true" : "false")
                            .project("")
                            .sum("")
                            .nums("")
                            .organization("")
                            .job("")
                            .department("")
                            .credit_score("")
                            .build();


                    // Several quality tasks can share one source task, so their DTOs are grouped
                    // by source task id for the source-task lookups that follow.
                    final Object sourcetaskId = qTask.get("sourcetaskid");
                    sourceTaskIds.add(sourcetaskId);
                    List<TaskAITrainDTO> trainDtos = sTaskDtos.get(sourcetaskId);
                    if (trainDtos == null) {
                        trainDtos = new ArrayList<>(10);
                        sTaskDtos.put(sourcetaskId, trainDtos);
                    }
                    trainDtos.add(dto);
                }
        );


        // 是否退回操作
        final QFilter ifReturnFilter = new QFilter("jobid", "in", sourceTaskIds);
        // Counts pause-state changes per source task. groupBy only emits jobs with at least one
        // such row, so every entry stored below is "true", and jobs missing from the map default
        // to "false" when the DTOs are filled.
        ifReturnFilter.and("newjobstate", "=", TaskStateEnum.PAUSE.getValue());
        final DataSet isRepulseDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#ifReturn",
                "task_statechangehis", "id,newjobstate,jobid", new QFilter[]{ifReturnFilter}, null)
                .groupBy(new String[]{"jobid"}).count("repulse").finish();

        final Map<Object, String> ifReturn = new HashMap<>(16);
        for (Row row : isRepulseDs) {
            ifReturn.put(row.get("jobid"), row.getInteger("repulse") > 0 ? "true" : "false");
        }

        // Source tasks are loaded as full task_taskhistory objects so that nested fields such as
        // creator.entryentity, usergroup.name and tasktypeid.name can be read.
        final DynamicObject[] sourceTasks = BusinessDataServiceHelper.load(
                sourceTaskIds.toArray(), EntityMetadataCache.getDataEntityType(taskhistory));


        // 创建人、人员信息
        final Map<String, List<TaskAITrainDTO>> creatorPersonDtos = new HashMap<>(16);
        final Set<Long> creatorIds = new HashSet<>(10);
        final Set<Object> personIds = new HashSet<>(10);

        Arrays.stream(sourceTasks).forEach(sTask -> {

            // The pk of each loaded source task is looked up in sTaskDtos, which is keyed by the
            // sourcetaskid values read from the quality tasks.
            List<TaskAITrainDTO> dtosOfSourceTask = sTaskDtos.get(sTask.getPkValue());

            // 部门、岗位
            String department = "";
            String job = "";
            // Department and position come from the creator's first entry that is not a part-time
            // job. If every entry is part-time, or there are none, both stay empty.
            final DynamicObjectCollection creator = sTask.getDynamicObjectCollection("creator.entryentity");
            for (DynamicObject entity : creator) {
                if (!entity.getBoolean("ispartjob")) {
                    department = entity.get("dpt") != null ? entity.get("dpt.name") + "" : "";
                    job = entity.get("position") != null ? entity.get("position") + "" : "";
                    break;
                }
            }

            // Every DTO of this source task receives the same department, job, user group,
            // auto-process flag, task type and return flag.
            for (TaskAITrainDTO dto : dtosOfSourceTask) {
                dto.setDepartment(department);
                dto.setJob(job);
                dto.setUser(sTask.get("usergroup") != null ? sTask.get("usergroup.name") + "" : "");
                dto.setIf_exemption(sTask.getString("autoprocess"));
                dto.setTask_type(sTask.getString("tasktypeid.name"));
                dto.setIf_return(ifReturn.get(sTask.getPkValue()) != null ? ifReturn.get(sTask.getPkValue()) : "false");
            }

            // These id sets feed the organization, credit, count and hit-rate lookups, so each
            // creator or person is queried once however many DTOs they have.
            creatorIds.add(sTask.getLong("creator.id"));
            personIds.add(sTask.get("personid.id"));

            // 创建人#所属共享中心#人员
            final String key = sTask.getString("creator.id") + "#"
                    + sTask.get("sscid.id") + "#"
                    + sTask.get("personid.id");
            // The key is creatorId#sscId#personId, for example "11#22#33". Source tasks that share
            // all three parts merge their DTOs into one list. Later steps split the key on "#",
            // taking part 0 as the creator and part 2 as the person.
            List<TaskAITrainDTO> dtosOf = creatorPersonDtos.get(key);
            if (dtosOf == null) {
                dtosOf = new ArrayList<>(10);
                creatorPersonDtos.put(key, dtosOf);
            }
            dtosOf.addAll(dtosOfSourceTask);
        });
        // The source-task grouping is no longer needed once every DTO sits under a
        // creator#center#person key.
        sTaskDtos.clear();

        // 创建人所属组织
        final List<Long> creatorOrgIds = UserServiceHelper.getUserMainOrgIds(new ArrayList<>(creatorIds));
        final DataSet orgDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#organization2", "bos_org",
                "id,orgpattern.name orgpattern", new QFilter[]{new QFilter("id", "in", creatorOrgIds)}, null);
        final QFilter creatorFilter = new QFilter("id", "in", creatorIds);
        creatorFilter.and(new QFilter("entryentity.ispartjob", "=", Boolean.FALSE));
        final DataSet creatorDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#organization", "bos_user",
                "id,entryentity.dpt as dptid", new QFilter[]{creatorFilter}, null);

        final DataSet orgResultDs = creatorDs.join(orgDs)
                .on("dptid", "id")
                .select(new String[]{"id", "dptid"}, new String[]{"orgpattern"})
                .finish();
        // Keyed by user id as text. A creator with several joined rows keeps the last one read.
        final Map<String, String> orgPatternMap = new HashMap<>(16);
        for (Row row : orgResultDs) {
            orgPatternMap.put(row.getString("id"), row.getString("orgpattern"));
        }
        orgResultDs.close();


        // 信用值
        final DynamicObjectCollection creditValOfCreator = getCreditValOfCreator(creatorIds);
        // 员工被分到共享中心个数
        final Map<String, Integer> extractNumMap = getExtractNumMap(creatorIds);
        // 员工被分给的任务数
        final Map<String, Integer> shareNumMap = getShareNumMap(personIds);
        // 抽中率
        final Map<Object, String> accuracyPersons = getAccuracyPersons(personIds);

        final Map<String, List<TaskAITrainDTO>> billDtos = new HashMap<>(16);

        // Each creator#center#person group is filled from the lookup results. Its DTOs are then
        // filed by bill, provided a hit-rate entry matches its person.
        creatorPersonDtos.forEach((key, dtosOf) -> {
                    // 创建人
                    final String creatorId = key.split("#")[0];
                    final String personId = key.split("#")[2];

                    // 组织
                    dtosOf.forEach(dto -> dto.setOrganization(orgPatternMap.get(creatorId)));
                    // 信用值
                    for (DynamicObject val : creditValOfCreator) {
                        // Matches by substring: the first credit row whose user id followed by "#"
                        // occurs in the key supplies credit_score, and later rows are not checked.
                        // With no match, the field stays empty.
                        final String keyLike = val.getString("user") + "#";
                        if (key.contains(keyLike)) {
                            dtosOf.forEach(dto -> dto.setCredit_score(val.get("creditvalue") != null ?
                                    val.getString("creditvalue") : ""));
                            break;
                        }
                    }
                    // 被分到共享中心个数
                    dtosOf.forEach(dto -> dto.setExtract_num(extractNumMap.get(creatorId)));
                    // 被分给的任务个数
                    dtosOf.forEach(dto -> dto.setShare_num(shareNumMap.get(personId)));
                    // 抽中率
                    for (Map.Entry<Object, String> entry : accuracyPersons.entrySet()) {
                        String checkNum = entry.getValue();
                        final String keyLike = "#" + entry.getKey();
                        // The value "sampled#hits" becomes hits divided by sampled, at two
                        // decimals rounded half up: "3#2" gives 0.67 and "50#37" gives 0.74. It is
                        // computed for every entry before the key check.
                        final BigDecimal accuracy = new BigDecimal(checkNum.split("#")[1])
                                .divide(new BigDecimal(checkNum.split("#")[0]), 2, BigDecimal.ROUND_HALF_UP);
                        // A person matches when "#" followed by the person id occurs in the key.
                        // Only then are the DTOs filed under billNumber#billId, so DTOs whose key
                        // matches no entry never reach billDtos and are not returned.
                        if (key.contains(keyLike)) {
                            dtosOf.forEach(dto -> {
                                dto.setAccuracy(accuracy);
                                //单据
                                final String billDtoKey = dto.getBillNumber() + "#" + dto.getBillId();
                                List<TaskAITrainDTO> dtosOfBill = billDtos.get(billDtoKey);
                                if (dtosOfBill == null) {
                                    dtosOfBill = new ArrayList<>(10);
                                    billDtos.put(billDtoKey, dtosOfBill);
                                }
                                dtosOfBill.add(dto);
                            });
                            break;
                        }
                    }
                }
        );
        // The remaining grouping and lookup maps are not read again. From here on, billDtos alone
        // holds the DTOs that will be returned.
        creatorPersonDtos.clear();

        shareNumMap.clear();
        orgPatternMap.clear();
        extractNumMap.clear();

        final List<TaskAITrainDTO> dtos = new ArrayList<>(10);

        allBills.forEach((billNumber, billIds) -> {

            // Only bill types in validBills are loaded to count rows and amounts. DTOs of other
            // bill types are still returned from billDtos but keep empty nums and sum.
            if (validBills.contains(billNumber)) {

                // Bills are loaded with their full entity type so that the entry collections read
                // in the switch are available.
                final DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(billNumber));

                Arrays.stream(bills).forEach(bill -> {

                    final String key = billNumber + "#" + bill.getPkValue();
                    final List<TaskAITrainDTO> dtosOf = billDtos.get(key);

                    if (dtosOf != null) {
                        // The entry is removed here and put back under the same key after filling,
                        // so these DTOs stay in billDtos and are still returned.
                        billDtos.remove(key);

                        // 单据笔数、金额
                        int nums = 0;
                        double sums = 0d;
                        // nums adds the row counts of the type's listed entry collections, and
                        // sums adds one amount field over one of them, treating null amounts as
                        // zero. For a trip request with 2 trip rows, 1 account row and 3 cash-pay
                        // rows whose dpamt values are 100, null and 50, nums is 6 and sums is
                        // 150.0.
                        switch (billNumber) {
                            case tripreqbill:   //差旅申请单
                                final DynamicObjectCollection entry = bill.getDynamicObjectCollection("caspayentry");
                                nums += bill.getDynamicObjectCollection("tripentry").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += entry.size();
                                if (entry.size() > 0) {
                                    sums = entry.stream().mapToDouble(
                                            item -> item.get("dpamt") != null ? item.getBigDecimal("dpamt")
                                                    .doubleValue() : 0.0d)
                                            .sum();
                                }
                                break;
                            case dailyloanbill:     //费用借款
                                final DynamicObjectCollection entry1 = bill.getDynamicObjectCollection("expenseentryentity");
                                nums += entry1.size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                if (entry1.size() > 0) {
                                    sums = entry1.stream().mapToDouble(
                                            item -> item.get("expenseamount") != null ?
                                                    item.getBigDecimal("expenseamount").doubleValue() : 0.0d)
                                            .sum();
                                }
                                break;
                            case dailyreimbursebill:       //日常报销单
                                final DynamicObjectCollection entry2 = bill.getDynamicObjectCollection("expenseentryentity");
                                nums += entry2.size();
                                nums += bill.getDynamicObjectCollection("invoiceentry").size();
                                nums += bill.getDynamicObjectCollection("writeoffmoney").size();
                                nums += bill.getDynamicObjectCollection("writeoffapply").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                nums += bill.getDynamicObjectCollection("invoiceitementry").size();
                                if (entry2.size() > 0) {
                                    sums = entry2.stream().mapToDouble(
                                            item -> item.get("expenseamount") != null ?
                                                    item.getBigDecimal("expenseamount").doubleValue() : 0.0d)
                                            .sum();
                                }
                                break;
                            case tripreimbursebill:     //差旅报销单
                                nums += bill.getDynamicObjectCollection("tripentry").size();
                                nums += bill.getDynamicObjectCollection("invoiceentry").size();
                                nums += bill.getDynamicObjectCollection("clearloanentry").size();
                                nums += bill.getDynamicObjectCollection("accountentry").size();
                                nums += bill.getDynamicObjectCollection("caspayentry").size();
                                final DynamicObjectCollection entry3 = bill.getDynamicObjectCollection("invoiceitementry");
                                nums += entry3.size();
                                if (entry3.size() > 0) {
                                    sums += entry3.stream().mapToDouble(
                                            item -> item.get("excludeamount") != null ?
                                                    item.getBigDecimal("excludeamount").doubleValue() : 0.0d
                                    ).sum();
                                }
                                break;
                            case marketaccountbill: //市场账单
                                nums += bill.getDynamicObjectCollection("invoiceentity").size();
                                nums += bill.getDynamicObjectCollection("entryentity").size();
                                nums += bill.getDynamicObjectCollection("paymentdetail").size();
                                final DynamicObjectCollection entry4= bill.getDynamicObjectCollection("amountdetail");
                                nums += entry4.size();
                                if(entry4.size() > 0){
                                    sums += entry4.stream().mapToDouble(
                                            item -> item.get("amount") != null ? item.getBigDecimal("amount").doubleValue() : 0.0d
                                    ).sum();
                                }
                                break;
                            case channelaccountbill:    //渠道账单
                                nums += bill.getDynamicObjectCollection("invoiceentity").size();
                                nums += bill.getDynamicObjectCollection("paymentdetail").size();
                                final DynamicObjectCollection entry5= bill.getDynamicObjectCollection("amountdetail");
                                nums += entry5.size();
                                if(entry5.size() > 0){
                                    sums += entry5.stream().mapToDouble(
                                            item -> item.get("amount") != null ? item.getBigDecimal("amount").doubleValue() : 0.0d
                                    ).sum();
                                }
                                break;
                            case paymentbill:       //付款单
                                final DynamicObjectCollection entry6 = bill.getDynamicObjectCollection("entries");
                                nums += entry6.size();
                                if (entry6.size() > 0) {
                                    sums = entry6.stream().mapToDouble(
                                            item -> item.get("accountmoney") != null ?
                                                    item.getBigDecimal("accountmoney").doubleValue() : 0.0d)
                                            .sum();
                                }
                                break;
                            default:
                                break;
                        }
                        // Only positive values overwrite the empty-string placeholders, so a bill
                        // with no rows, or a total that is zero or negative, keeps "" in that
                        // field. sums is written with double formatting, for example "150.0".
                        if (nums > 0 || sums > 0) {
                            int finalNums = nums;
                            double finalSum = sums;
                            dtosOf.forEach(dto -> {
                                if (finalNums > 0) {
                                    dto.setNums(finalNums +"");
                                }
                                if (finalSum > 0) {
                                    dto.setSum(finalSum +"");
                                }
                            });
                        }

                        billDtos.put(key, dtosOf);
                    }
                });
            }
        });

        // Every DTO left in billDtos is returned, whether or not its bill was loaded. The bill id
        // and number served only as the grouping key for the bill step.
        billDtos.values().stream().forEach(value -> {
            value.forEach(dto -> {
                // 单据id、单据类型不再推送
                dto.setBillId(null);
                dto.setBillNumber(null);
                dtos.add(dto);
            });
        });

        logger.info("推送智能质检训练数据，实际推送数据数 :" + dtos.size());

        return dtos;
    }

    /**
     * Builds a map of person to "sampled#hits", taken from at most the 50 most recently completed
     * sampled tasks of each given person. A hit is a
     * qualityresult of "1" in the quality-check-completed state.
     */
    public static Map<Object, String> getAccuracyPersons(Set<Object> personIds) {
        String selectAccuracy = "id,personid,qualitystate,state,reformperson,qualityresult";
        String orderByAccuracy = "completetime desc";
        final List<DynamicObject> accuracyBaseData = new ArrayList<>(16);
        // Runs one query per person, each capped at 50 rows, so the number of round trips grows
        // with the number of persons. All rows are gathered into one list before counting.
        for (Object personIdOfQuery : personIds) {
            final QFilter filterOfPerson = new QFilter("personid", "=", personIdOfQuery);
            filterOfPerson.and(new QFilter("qualitysamplelibrary", "!=", TaskFilterEnum.NOTQUACHECKTASK));
            accuracyBaseData.addAll(QueryServiceHelper.query(taskhistory, selectAccuracy,
                    filterOfPerson.toArray(), orderByAccuracy, 50));
        }
        final Map<Object, String> accuracyPersons = new HashMap<>(16);
        // The running tally is kept as "sampled#hits" text and parsed again for each row. Every
        // queried row counts as sampled whatever its state. A person with three rows, one of which
        // has qualityresult "1" in the completed state, ends at "3#1".
        accuracyBaseData.forEach(qTask -> {
            final Object personId = qTask.get("personid");
            String checkNum = accuracyPersons.get(personId);
            if (checkNum == null) {
                checkNum = "0#0";
            }
            int sum = Integer.parseInt(checkNum.split("#")[0]) + 1;
            int num = Integer.parseInt(checkNum.split("#")[1]);
            String state = qTask.getString("state");
            if (qTask.get("qualityresult").equals("1") && state.equals(TaskStateEnum.QUA_CHECK_COMPLETED.getValue())) {
                num += 1;
            }
            checkNum = sum + "#" + num;
            accuracyPersons.put(personId, checkNum);
        });
        accuracyBaseData.clear();
        return accuracyPersons;
    }

    /**
     * Counts, per person, the task history rows whose qualitysamplelibrary equals
     * TaskFilterEnum.NOTQUACHECKTASK. Keys are the personid text, so getData can look them up with
     * the person part of its string key. Persons with no such row have no entry.
     */
    public static Map<String, Integer> getShareNumMap(Set<Object> personIds) {
        final QFilter filterShareNum = new QFilter("personid", "in", personIds);
        filterShareNum.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        final DataSet shareNumDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#extractNum",
                "task_taskhistory", "id,personid", filterShareNum.toArray(), null)
                .groupBy(new String[]{"personid"}).count("sharenum").finish();

        // 员工被分到的任务数目
        final Map<String, Integer> shareNumMap = new HashMap<>(16);
        for (Row row : shareNumDs) {
            shareNumMap.put(row.getString("personid"), row.getInteger("sharenum"));
        }
        shareNumDs.close();
        return shareNumMap;
    }

    /**
     * Same count as getShareNumMap, but over rows whose creator is in the set, grouped by creator
     * and keyed by creator id text. getData uses the result as extract_num, and creators with no
     * counted row are absent.
     */
    public static Map<String, Integer> getExtractNumMap(Set<Long> creatorIds) {
        final QFilter filterExtractNum = new QFilter("creator", "in", creatorIds);
        filterExtractNum.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        final DataSet extractNumDs = QueryServiceHelper.queryDataSet("TrainDataUtil.getData#extractNum",
                "task_taskhistory", "id,creator", filterExtractNum.toArray(), null)
                .groupBy(new String[]{"creator"}).count("extractnum").finish();

        // 员工被分到共享中心个数
        final Map<String, Integer> extractNumMap = new HashMap<>(16);
        for (Row row : extractNumDs) {
            extractNumMap.put(row.getString("creator"), row.getInteger("extractnum"));
        }
        extractNumDs.close();
        return extractNumMap;
    }

    /**
     * Returns every task_creditfiles row whose user is one of the creators, in no set order. A
     * user with several rows can appear more than once, and getData uses the first row it matches.
     */
    public static DynamicObjectCollection getCreditValOfCreator(Set<Long> creatorIds) {
        final String selectCreditVal = "id,user,creditvalue";
        final QFilter filterCreditVal = new QFilter("user", "in", creatorIds);
        return QueryServiceHelper.query("task_creditfiles", selectCreditVal, filterCreditVal.toArray());
    }
}
