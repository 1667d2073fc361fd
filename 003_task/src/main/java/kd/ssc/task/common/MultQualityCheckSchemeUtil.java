/*
 * Selects completed, audit-passed task history records for a quality check scheme that covers
 * several bill types, samples them per bill type, and turns the sampled tasks into quality check
 * tasks. excuteQualityCheckTask builds one pre-filter with getPreTaskFilter, then reads the
 * matching task history in pages ordered by id. Each page is split by bill type, narrowed by that
 * type's bill and credit conditions from getFilterObject, reduced to the latest tasks, and
 * stripped of already extracted ones by removeRepeat. Surviving IDs are kept per bill type by
 * reservoirSampling across all pages. Only after every page is read does doExecute apply ratio
 * sampling and create tasks in batches.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.quality.credit.CreditFilterCondition;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;
import kd.ssc.task.common.quality.QualityFilterPojo;
import kd.ssc.task.util.RandomUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 * 多选单据抽检写入逻辑实现类
 *
 */
public class MultQualityCheckSchemeUtil {

    /**
     * 日志打印
     */
    private static Log log = LogFactory.getLog(MultQualityCheckSchemeUtil.class);

    /**
     * 查询单据时，分页大小
     */
    private static final int RUNPAGESIZE = 5000;



    /**
     * Columns loaded for sampled tasks in doExecute, so the task creation step gets the full
     * record rather than the few paging columns in TASK_DATA_SET_FIELD.
     */
    private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,tasktypeid,innermsg,"
            + "apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient,multistate,resttime,level,extenderp,source,auditor,assignid,"
            + "procinstid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,"
            + "costwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,unpassreasondesc,"
            + "iscalculated,qualityresult,creator,personid,autoprocess,sourcetaskid";

    /**
     * 分页查询任务历史时，每页大小
     */
    private static final int TASK_ID_PAGE = 25000;

    /**
     * 分页查询任务历史时的字段
     */
    private static final String TASK_DATA_SET_FIELD = "id,billid,billtype,bizdata_tag,completetime";

    /**
     * 星云业务的外部系统编码
     */
    private static final String NUMBER_NEXT_BASEXTENDERP = "KDCC";

    /**
     * 质检规则执行逻辑
     *
     * @param checkScheme
     * @param entities 组
     * @return int 质检数据量
     */
    public static int excuteQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities){
        int executeSum=0;//质检任务数量
        String taskConditionJson = checkScheme.getString("taskbillcondiontionjson");//质检条件

        // Stays null when the scheme has no task condition, and then the pre-filter is used alone.
        FilterObject taskfilterObject = null;
        //获取 质检条件参数
        if (!StringUtils.isBlank(taskConditionJson)) {
            FilterCondition taskfilterCondition = (FilterCondition)
                    SerializationUtils.fromJsonString(taskConditionJson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_task");
            FilterBuilder filterBuilder = new FilterBuilder(entityType, taskfilterCondition);
            filterBuilder.buildFilter(false);
            taskfilterObject = filterBuilder.getFilterObject();
        }

        //获取业务单据类型ID，及相应的件数
        ArrayList<Object> billTypeIdList = new ArrayList<>(16);
        // Each row holds one bill type with its own sample count, ratio and conditions; rows
        // without a bill are skipped and never sampled.
        DynamicObjectCollection taskbillentry = checkScheme.getDynamicObjectCollection("taskbillentry");
        //用于缓存同类型单据抽检比例
        HashMap<Object, DynamicObject> billFilterMap = new HashMap<>(16);
        for (DynamicObject taskbillItem : taskbillentry) {
            DynamicObject mulTaskBill = (DynamicObject) taskbillItem.get("multaskbill");
            if (mulTaskBill == null) {
                log.info("质检方案多选单据：业务单据不存在");
                continue;
            }
            // The same key goes into billTypeIdList and billFilterMap, so every later lookup of a
            // listed bill type in billFilterMap finds its row.
            billTypeIdList.add(mulTaskBill.getPkValue());
            //缓存同类型
            billFilterMap.put(mulTaskBill.getPkValue(), taskbillItem);
        }

        Long checkSchemeId = (Long) checkScheme.getPkValue();//质检方案ID
        DynamicObject dySSCCenter = checkScheme.getDynamicObject("ssccenter");
        List<Long> sscIdList = new ArrayList<>();
        // The scheme's shared service center is read without a null check, so a scheme must have
        // one set.
        sscIdList.add(dySSCCenter.getLong("id"));//共享服务中心
        DynamicObject taskType = null;
        if (checkScheme.get("tasktype") != null) {
            taskType = (DynamicObject) checkScheme.get("tasktype");
        }
        // A scheme without a task type passes null here, which getPreTaskFilter still places into
        // an equals condition.
        Object taskTypeId = ((taskType == null) ? null : taskType.getPkValue());//工单类型
        String timeRangeType = checkScheme.getString("timeframe");//时间范围
        Date startdate = checkScheme.getDate("startdate");
        Date enddate = checkScheme.getDate("enddate");
        //获取查询时间
        Map times = TaskDateUtil.getQueryTimeParams(timeRangeType, startdate, enddate);
        //selectedorg
        DynamicObjectCollection orgDyc = (checkScheme.get("selectedorg") == null) ? null : (DynamicObjectCollection) checkScheme.get("selectedorg");
        List orgList = new ArrayList<>();
        if (orgDyc != null && orgDyc.size() > 0) {

            for (DynamicObject item : orgDyc) {
                // Takes the object at property index 1 of each selected-org row and collects its
                // primary key for the org "in" condition.
                DynamicObject org = item.getDynamicObject(1);
                orgList.add(org.getPkValue());
            }
        }
        //是否自动处理
        String isautoprocess = checkScheme.getString("isautoprocess");
        // When true, the scheme's own ID is passed to getExtractedTaskByOtherSchemes further down;
        // otherwise null is passed.
        boolean isrepeatsample = checkScheme.getBoolean("isrepeatsample");//是否排除已抽检任务

        // 1.前置过滤条件，获取符合前置条件的任务数据集
        QFilter filterPreTask = getPreTaskFilter(checkSchemeId, billTypeIdList, taskTypeId,
                orgList, sscIdList, times, isautoprocess, isrepeatsample);
        log.info("质检方案多选单据: 前置过滤： " + filterPreTask);

        // 2. 加载质检任务数据，任务过滤参数
        if (taskfilterObject != null) {
            // The scheme-level task condition is added onto the same QFilter, so every page query
            // and the count query use both sets of conditions.
            filterPreTask.and(taskfilterObject.getQFilter());
            log.info("质检方案多选单据: 任务过滤： " + taskfilterObject.getQFilter());
        }

        //任务结构集待校验集合
        ORM orm = ORM.create();
        int start = 0;
        int pageIndex = 0;
        int oneCount = 0;
        // Loads the first page, rows 0 to 24999 ordered by id; later pages reuse the same filter
        // with a new start offset.
        DataSet preTaskDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeNewUtil.excuteQualityCheckTask", "task_taskhistory", TASK_DATA_SET_FIELD, filterPreTask.toArray(), "id", start, TASK_ID_PAGE);

        int samplingmethod = checkScheme.getInt("samplingmethod");//抽样方式
        int loopTotalTimes = 0;
        // Sampling method 1 means a fixed number of tasks per bill type; any other value is
        // treated as ratio sampling.
        if (1 == samplingmethod) {
            // #samplenum 固定件数，需要获取任务总数，出于性能考虑，只获取ID
            int taskCount;
            try (DataSet countDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeNewUtil.excuteQualityCheckTask.getCount", "task_taskhistory", "id", filterPreTask.toArray())) {
                taskCount = countDataSet.count("id", false);
            }
            // Number of pages needed to cover all matching tasks, e.g. 60000 tasks gives
            // ceil(60000 / 25000.0) = 3.
            loopTotalTimes = (int) Math.ceil(taskCount / (TASK_ID_PAGE * 1.0));
            log.info("质检方案多选单据: 任务过滤获取条数：" + taskCount);
        }
        List<DynamicObject> taskSet = null;
        // 每种单据类型，有效的抽样集合
        Map<Object, List<Long>> validBillIds = new HashMap<>(16);
        // 【水塘抽样】每种单据类型，任务数据的总记录数
        Map<Object, Integer> validBillTaskIndex = new HashMap<>(16);

        // Caches the bill configuration per bill type so it is fetched once rather than once per
        // page.
        Map<Object, DynamicObject> taskBillMap = new HashMap<>(billTypeIdList.size());
        final boolean isNumberSampling = (1 == samplingmethod);
        boolean latest = checkScheme.getBoolean("islatest");//是否最新的任务
        // IDs already taken by other schemes, read once before paging and used by removeRepeat on
        // every page.
        Set<Long> extractedIds = QualityCheckSchemeUtil.getExtractedTaskByOtherSchemes(isrepeatsample ? checkSchemeId : null);
        // The first page is fetched before the loop. Each later page is fetched with the start
        // offset advanced at the end of the loop body, after the page in hand is closed. The loop
        // stops when a page comes back empty; the page in hand then, or on an error, is closed
        // in the finally block.
        try {
            // The update clause closes the page just read and queries the next one with the start
            // offset set at the end of the body.
            for (; (preTaskDataSet != null) && preTaskDataSet.hasNext();
                 preTaskDataSet.close(), preTaskDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeNewUtil.excuteQualityCheckTask", "task_taskhistory", TASK_DATA_SET_FIELD, filterPreTask.toArray(), "id", start, TASK_ID_PAGE)) {

                //根据单据ID分类获取任务集
                for (Object billTypeId : billTypeIdList) {
                    // Each bill type filters its own copy, so the page itself stays available for
                    // the next bill type in the list.
                    DataSet dataSetCopy = preTaskDataSet.copy();
                    // 2.1 按照单据ID过滤
                    DataSet dataSet = dataSetCopy.where("billtype = " + billTypeId);
                    DynamicObjectCollection taskDys = ORMUtil.toDynamicObjectCollection(dataSet, "task_taskhistory");
                    dataSet.close();
                    dataSetCopy.close();
                    DynamicObject dyTaskBill = taskBillMap.computeIfAbsent(billTypeId, QualityCheckSchemeUtil::getTaskBill);
                    boolean isNext = false;

                    //判断 是否新星云业务
                    String erpNumber = "";
                    String formId = "";
                    String formNumber = "";
                    // When the bill configuration is missing, erpNumber and formNumber stay empty
                    // and the standard path below is taken.
                    if (dyTaskBill != null) {
                        //单据类型
                        Object erpId = dyTaskBill.get("externalerp.id");
                        formId = dyTaskBill.getString("bindbill.id");
                        DynamicObject dyExtendErp = QualityCheckSchemeUtil.getExtendErp(erpId);
                        formNumber = QualityCheckSchemeUtil.getBillIDNumber(formId);
                        if (dyExtendErp != null) {
                            erpNumber = dyExtendErp.getString("number");
                        }
                    }

                    // Only an external system whose number matches KDCC, ignoring case, takes the
                    // alternate path with credit filtering.
                    if (NUMBER_NEXT_BASEXTENDERP.equalsIgnoreCase(erpNumber)) {
                        isNext = true;
                    }
                    // Never null here, because billTypeIdList holds only keys that were also put
                    // into billFilterMap.
                    DynamicObject billDynamicObject = billFilterMap.get(billTypeId);
                    QualityFilterPojo qualityFilterPojo = getFilterObject(billTypeId, billDynamicObject, formNumber);


                    if (isNext) {
                        // 2.3 拼接星云任务，格式不一样
                        List<DynamicObject> validTaskSet = QualityCheckSchemeUtil.getNextValidTaskSet(taskDys, qualityFilterPojo.getBillFilterObject(), formNumber);
                        taskSet = QualityCheckCreditHelper.getNextValidTaskSet(validTaskSet, qualityFilterPojo.getCreditFilterJson(), formNumber, qualityFilterPojo.getAppObj());
                    } else {
                        // 2.2 按照参数规则过滤出有效的基础任务
                        taskSet = QualityCheckSchemeUtil.getEasValidTaskSet(taskDys, qualityFilterPojo.getBillFilterObject(), formNumber);
                    }
                    // 2.4 过滤任务重复任务-获取最新任务
                    taskSet = QualityCheckSchemeUtil.getLatestTask(taskSet, latest);
                    // 2.5 过滤之前已经抽检的任务
                    taskSet = removeRepeat(taskSet, extractedIds);
                    // Target sample size for this bill type; it is used only in fixed-number
                    // sampling.
                    int sampleNum = billDynamicObject.getInt("samplenum");
                    // 按照件数抽检时用到，默认给256个位置
                    List<Long> ids = validBillIds.computeIfAbsent(billTypeId, k -> new ArrayList<>(sampleNum > 0 ? sampleNum : 256));
                    // Counts every task of this bill type seen so far across all pages, not only
                    // the ones kept, which reservoir sampling needs to weight replacements.
                    int taskIndex = validBillTaskIndex.computeIfAbsent(billTypeId, k -> 0);
                    // 件数抽检时，使用水塘抽样，数据不放回
                    taskIndex = reservoirSampling(taskSet, sampleNum, isNumberSampling, ids, taskIndex);

                    //日志
                    log.info("当前质检类型为{}类型，单据类型{}，当前批次符合条件的样本数：{}，结束后当前样本集合数：{}",
                            isNumberSampling ? "样本数" : "比例", billTypeId, taskSet.size(), ids.size());

                    // 更新索引，供下一页水塘抽样使用
                    validBillTaskIndex.put(billTypeId, taskIndex);
                }
                // Advances the offset by one page, e.g. page 2 starts at 50000.
                pageIndex++;
                start = TASK_ID_PAGE * pageIndex;
            }
        } finally {
            // Closes whichever page was open when the loop ended, whether it stopped on an empty
            // page or an exception.
            if (preTaskDataSet != null) {
                preTaskDataSet.close();
            }
        }
        // 5. 真实抽检逻辑：按抽中的任务ID分批查询并生成质检任务
        executeSum = doExecute(billTypeIdList, billFilterMap, validBillIds, checkScheme, entities, isNumberSampling);

        return executeSum;
    }

    /**
     * Builds the per-bill-type filters; if both the bill condition and the credit condition are
     * empty, the returned pojo has no filter object, credit JSON or application object set.
     */
    private static QualityFilterPojo getFilterObject(Object billTypeId, DynamicObject billDynamicObject, String formNumber) {
        QualityFilterPojo qualityFilterPojo = new QualityFilterPojo();
        String billConditionjson = billDynamicObject.getString("conditionjson");
        String creditFilterJson = billDynamicObject.getString("creditjson_tag");
        if (StringUtils.isEmpty(billConditionjson) && StringUtils.isEmpty(creditFilterJson)) {
            return qualityFilterPojo;
        }
        // 2.1 按照参数规则过滤出有效的基础任务
        if (StringUtils.isNotBlank(billConditionjson)) {
            FilterCondition billfilterCondition = (FilterCondition)
                    SerializationUtils.fromJsonString(billConditionjson, FilterCondition.class);
            // The bill condition is built against the metadata of the bound bill form, not
            // task_task, so formNumber must name a known form.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, billfilterCondition);
            filterBuilder.buildFilter(false);
            FilterObject billFilterObject = filterBuilder.getFilterObject();
            qualityFilterPojo.setBillFilterObject(billFilterObject);
            log.info("质检方案多选单据: " + billTypeId + "，抽检参数条件：" + billFilterObject.getFilter());
        }

        // The credit condition is parsed only to read its application object; the raw JSON is kept
        // and passed on for the alternate path's credit filtering.
        if (StringUtils.isNotBlank(creditFilterJson)) {
            CreditFilterCondition creditFilterCondition = (CreditFilterCondition)
                    SerializationUtils.fromJsonString(creditFilterJson, CreditFilterCondition.class);
            qualityFilterPojo.setAppObj(creditFilterCondition.getAppObj());
            qualityFilterPojo.setCreditFilterJson(creditFilterJson);
            log.info("质检方案多选单据: " + billTypeId + "，信用参数条件：" + creditFilterJson + "，信用应用对象：" + creditFilterCondition.getAppObj());
        }
        return qualityFilterPojo;
    }


    /**
     * Removes already extracted tasks from the given list in place, so the list must be
     * modifiable.
     */
    private static List<DynamicObject> removeRepeat(List<DynamicObject> taskSet, Set<Long> extractedIds) {

        if (!extractedIds.isEmpty()) {
            //排除已抽检任务
            taskSet.removeIf(next -> extractedIds.contains(next.getLong("id")));
        }
        return taskSet;
    }

    /**
     * 随机抽样，比例抽检时按比例抽取ID，件数抽检时直接返回原集合
     * 抽检获取已抽中ID后，批量查询数据，可避免放回事件
     */
    private static List<Long> randomSampling(int sampleScale, boolean isNumberSampling, List<Long> ids) {
        // In fixed-number mode the reservoir already holds the final sample, so the list is
        // returned unchanged.
        List<Long> result = ids;
        if (!isNumberSampling) {

            // Rounds up so a small group still yields a sample, e.g. 7 IDs at a ratio of 30 gives
            // ceil(2.1) = 3.
            int sampleCount = (int) Math.ceil(ids.size() * (sampleScale / 100.0));
            // Because the indices come back in a Set, no position is picked twice and no task is
            // sampled twice.
            Set<Integer> sampleRandom = RandomUtil.generateRandom(0, ids.size(), sampleCount);
            List<Long> actualIds = new ArrayList<>(sampleCount);
            for (int index : sampleRandom) {
                actualIds.add(ids.get(index));
            }
            result = actualIds;
        }
        return result;
    }

    /**
     * 水塘抽样，件数抽检时使用，样本已满后按概率替换已有样本
     * 抽检获取已抽中ID后，批量查询数据，可避免放回事件
     */
    private static int reservoirSampling(List<DynamicObject> taskSet, int sampleNum, boolean isNumberSampling, List<Long> ids, int taskIndex) {

        // Appends IDs until the sample is full, then keeps or swaps them by chance; taskIndex is
        // returned so the next page continues the count.
        for (DynamicObject task : taskSet) {
            long id = task.getLong("id");
            // In ratio mode this branch is never taken, so every ID is appended. With a sample
            // number of 0, the size check is true from the start, and index < 0 never holds, so
            // nothing is kept.
            if (isNumberSampling && ids.size() == sampleNum) {
                // 样本已满，按概率替换已有样本
                int index = RandomUtil.nextInt(taskIndex + 1);
                if (index < sampleNum) {
                    ids.set(index, id);
                }
            } else {
                ids.add(id);
            }
            // Incremented for every task, kept or not, so later tasks get a smaller chance of
            // entering the sample.
            taskIndex++;
        }
        return taskIndex;
    }

    /**
     * 校验、新增和修改质检任务
     */
    private static int doExecute(ArrayList<Object> billTypeIdList, HashMap<Object, DynamicObject> billFilterMap,
                                 Map<Object, List<Long>> validBillIds,
                                 DynamicObject checkScheme, DynamicObject[] entities, boolean isNumberSampling) {
        // Bill types are handled in list order, and each one's sampled IDs are discarded once its
        // tasks are created.
        int executeSum = 0;
        for (Object billTypeId : billTypeIdList) {
            List<Long> ids = validBillIds.get(billTypeId);
            // A bill type with no surviving tasks on any page creates nothing and is only logged.
            if ((ids == null) || (ids.isEmpty())) {

                log.info("质检方案多选单据{}: 未质检到符合要求的任务！", billTypeId);
                continue;
            }

            //抽检件数、抽检比例
            DynamicObject billDynamicObject = billFilterMap.get(billTypeId);
            // Ratio as a percentage, only used when sampling by ratio.
            int scale = billDynamicObject.getInt("scale");//抽检比例


            //获取参数 类型的任务，比例抽检，需要在这里做一次数据抽检 ，用于判断当前的数据应该是多少

            ids = randomSampling(scale, isNumberSampling, ids);

            // Works through the IDs in batches of 5000, e.g. 12000 IDs become 0–5000, 5000–10000
            // and 10000–12000.
            for (int begin = 0; begin < ids.size(); ) {
                int end = begin + RUNPAGESIZE;
                end = Math.min(end, ids.size());

                // subList is a view over ids, so ids must not change until the batch has been
                // queried.
                List<Long> batchIds = ids.subList(begin, end);
                QFilter inIds = new QFilter("id", "in", batchIds.toArray(new Long[0]));
                DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", selectEntityFields, new QFilter[]{inIds});
                // The full task records for the batch are passed to createQualityCheckTask, and
                // its count is added to the total.
                int executeCount = QualityCheckSchemeUtil.createQualityCheckTask(entities, checkScheme, tasks);
                executeSum += executeCount;
                // Dispatch handling runs after every batch, not once per bill type.
                QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
                begin = end;
            }
            // Releases the sampled IDs for this bill type before moving to the next one.
            ids.clear();
            validBillIds.remove(billTypeId);
        }
        return executeSum;
    }

    /**
     * 构建前置过滤条件
     *
     * @param checkSchemeId      质检方案ID
     * @param billTypeIdList     单据ID集合
     * @param taskTypeId         工单类型
     * @param orgList            组织
     * @param sscCentrIDList     共享服务中心ID集合
     * @param times              任务查询时间
     * @param isautoprocess      自动
     * @param isrepeatsample     重复抽样
     * @return QFilter           过滤条件集合
     */
    private static QFilter getPreTaskFilter(Long checkSchemeId,
                                            ArrayList<Object> billTypeIdList,
                                            Object taskTypeId, List orgList,
                                            List sscCentrIDList, Map times, String isautoprocess, boolean isrepeatsample) {
        // Only tasks from the completed pool, not yet in a quality sample library and in
        // audit-passed state are candidates.
        QFilter filterPoolType = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue());//池类型
        QFilter filterQualityLibId = new QFilter("qualitysamplelibrary", QCP.equals, 0);//质检样本库
        QFilter filterState = new QFilter("state", QCP.equals, TaskStateEnum.AUDIT_PASSED.getValue());//状态
        QFilter filterBillTypeID = new QFilter("billtype", QCP.in, billTypeIdList);//单据类型in
        QFilter filterTaskTypeID = new QFilter("tasktypeid", QCP.equals, taskTypeId);//工单类型
        QFilter filterOrgID = new QFilter("orgid", QCP.in, orgList);//组织
        QFilter filterSSCID = new QFilter("sscid", QCP.in, sscCentrIDList);

        QFilter filterisautoprocess = null;
        // "0" filters manual tasks and "1" automatic ones; any other value adds no condition on
        // autoprocess.
        if ("0".equals(isautoprocess)) {
            //手动  '0' 流程配置 0-手动，1-自动
            filterisautoprocess = new QFilter("autoprocess", QCP.equals, '0');
        } else if ("1".equals(isautoprocess)) {
            //自动
            filterisautoprocess = new QFilter("autoprocess", QCP.equals, '1');
        }

        // The and-calls chain on filterPoolType, so the returned filter is that same object
        // carrying all the conditions.
        QFilter filter = filterPoolType.and(filterQualityLibId).and(filterState).and(filterBillTypeID)
                .and(filterTaskTypeID).and(filterOrgID).and(filterSSCID).and(filterisautoprocess);

        if(filterisautoprocess!=null){
            filter.and(filterisautoprocess);
        }

        //过滤查询时间
        Object startDate = times.get("startdate");
        Object endDate = times.get("enddate");
        // Both bounds present gives an inclusive completetime range; otherwise only tasks that
        // have a completion time are kept.
        if ((startDate != null) && (endDate != null)) {

            QFilter filterCompleteTimeBegin = QFilter.of("completetime >= ? AND completetime <= ?", startDate, endDate);
            filter.and(filterCompleteTimeBegin);
        } else {

            QFilter filterCompleteTimeNotNull = new QFilter("completetime", "is not null", null);
            filter.and(filterCompleteTimeNotNull);
        }

        return filter;
    }


}
