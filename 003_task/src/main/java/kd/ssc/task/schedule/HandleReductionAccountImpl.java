/*
 * Builds temporary approved-amount reduction records (task_temporaryamount) from finished task
 * history of three expense bill forms, as a scheduled batch. It first resolves the form ids, the
 * KDCC system id, the matching bill type ids and a bill-type-to-form-number map. It then sets a
 * time window from the latest stored record time up to the current minute. Task history rows in
 * that window are read in pages of 1000, turned into records, matched against the loaded bills,
 * and only bills whose claimed total exceeds the approved total are saved. Every record of one run
 * carries the same recordtime, which becomes the next run's lower bound.
 */
package kd.ssc.task.schedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.common.TaskStateEnum;
import kd.ssc.task.util.ConverterUtil;
import kd.ssc.task.util.RecordExceptionUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 * @Title: HandleReductionAccountImpl
 * @Description: 提供核定金额数据接口，提供定时任务批量生成核定金额数据接口实现类
 */
public class HandleReductionAccountImpl implements IHandleReductionAccount {

    /** 系统统一标识 */
     private static final String FIELD_EXTENDERP = "KDCC";

     /**
      * Columns read from task_taskhistory; getSingleFullReductionAccountData reads each of them by
      * these exact names, so renaming one here breaks the mapping there.
      */
     private static final String FIELD_TASKHISTORY = "id,sscid,orgid,billtype,creator,personid "
             + ",billid,billnumber,completetime";
     /**
      * Page size for the task history query; the offset of page n is RUNPAGESIZE * n.
      */
     private static final int RUNPAGESIZE = 1000;

     /** 日期格式 yyyy-MM-dd HH:mm */
     private static final String DATEFORMAT_YYYYMMDDHHMM = "yyyy-MM-dd HH:mm";

     private static final Log log = LogFactory.getLog(HandleReductionAccountImpl.class);

     @Override
     public void saveReductionAccountBatch() {
         // These locals are declared outside the try so the catch block can still report the
         // window and filter reached before the failure; any of them may still be null or empty
         // there.
         Date preRecordTime = null;
         String currentRecordTimeStr = StringUtils.getEmpty();
         Date currentRecordTime = null;
         DataSet preTaskDataSet = null;
         QFilter[] filters = null;
         String filterStr = StringUtils.getEmpty();
         int start = 0;
         int pageIndex = 0;
         try {
             // 根据表单编码获取表单ID和表单编码关系
             Map<String, String> formMap = new HashMap<>();
             // The three form numbers listed here must match the three names compared in
             // getSingleFullReductionAccountData and checkReductionAccountEntry; a form added here
             // without a branch there produces no records.
             Set<String> formIds = getVourcherIds(Arrays.asList(new String[] {"er_dailyloanbill", "er_dailyreimbursebill",
                     "er_tripreimbursebill"}), formMap);
             log.info("核定金额计算表单ID和表单编码：" + formMap);

             //根据系统标识获取费用云系统内码，过滤条件
             Map<Long, String> systemMap = new HashMap<>(16);
             // systemMap is filled as a side effect and only logged; the returned ids narrow the
             // bill types to this system.
             Set<Long> systemIds = getKDSystemIds(Collections.singletonList(FIELD_EXTENDERP), systemMap);
             log.info("核定金额计算所属系统：" + systemMap);

             //获取单据业务ID和表单编码关系， 过滤条件
             Map<Long, String> billFormMap = new HashMap<>(16);
             // Only bill types bound to one of the resolved forms and belonging to the resolved
             // system are kept; the result both filters the task query and keys billFormMap.
             Set<Long> billTypeIds = getBillTypeIds(systemIds, formIds, billFormMap);
             log.info("核定金额计算表单ID和业务单据ID：billFormMap = " + billFormMap + ", billTypeIds = " + billTypeIds);

             //获取单据业务ID和表单元数据编码关系
             Map<Long, String> billNumberMap = getFormMetaNumber(formMap, billFormMap);
             log.info("核定金额计算业务单据ID和业务单据表单编码关系：billNumberMap = " + billNumberMap);

             // 定时任务生成临时核定金额表数据，批次启动时间
             preRecordTime = getPreMaxDate(billTypeIds);
             // endTime is the current clock time and serves as the exclusive upper bound of this
             // batch.
             Date endTime = new Date(System.currentTimeMillis());
             //转换定时批量启动结束时间
             currentRecordTimeStr = TaskDateUtil.dateConvertFormatString(endTime,
                     DATEFORMAT_YYYYMMDDHHMM);
             // The end time is formatted with the minute pattern and parsed back, so the same
             // value goes into the query filter, into every saved recordtime and into the final
             // count query, which matches by equality.
             currentRecordTime = TaskDateUtil.stringConvertFormatDate(currentRecordTimeStr,
                     DATEFORMAT_YYYYMMDDHHMM);

             // 根据以上参数构造查询条件
             filters = getReductionAccountFilters(preRecordTime, currentRecordTime, billTypeIds);
             // The string form is kept for logging and for the exception record in the catch
             // block.
             filterStr = ConverterUtil.arrayConvetToString(filters);
             log.info("核定金额计算查询条件：" + filterStr);
             log.info("核定金额计算业务单据ID和表单编码：" + billNumberMap);
             // 分页查询任务历史数据
             ORM orm = ORM.create();
            // First page, offset 0, ordered by id so later offsets continue from the same
            // ordering.
            preTaskDataSet = orm.queryDataSet(
                    "kd.ssc.task.schedule.HandleReductionAccountImpl.saveReductionAccountBatch()",
                    "task_taskhistory", FIELD_TASKHISTORY, filters, "id", start, RUNPAGESIZE);

            // copy() is counted so the original data set is not consumed before the page loop
            // iterates it; the total is only logged.
            int count = preTaskDataSet.copy().count("id", true);
            log.info("核定金额计算符合查询条件数据总数：" + count);
             // 逐页生成核定金额数据
             while (preTaskDataSet != null && preTaskDataSet.hasNext()) {
                 // pageIndex counts pages from 0 and also drives the next offset below.
                 log.info("核定金额计算单据校验开始:" + pageIndex);
                 // 构造并校验当前页的核定金额数据
                 List<DynamicObject> reductionAccountList = getSingleFullReductionAccountData(currentRecordTime,
                        preTaskDataSet, billNumberMap);
                 log.info("核定金额计算符合条件数据总数:" + reductionAccountList.size());
                 // 批量保存核定金额
                 excuteSaveReductionAccountBatch(reductionAccountList);
                 pageIndex++;
                 start = RUNPAGESIZE * pageIndex;
                // Each page is a fresh query at offset RUNPAGESIZE * pageIndex ordered by id,
                // e.g. page 2 starts at row 2000; the loop ends when a page comes back
                // empty.
                preTaskDataSet = orm.queryDataSet(
                        "kd.ssc.task.schedule.HandleReductionAccountImpl.saveReductionAccountBatch()",
                        "task_taskhistory", FIELD_TASKHISTORY, filters, "id", start, RUNPAGESIZE);
             }
             // Counts every task_temporaryamount row stamped with this run's recordtime.
             log.info("核定金额计算服务结束,共产生记录条数：" + getGenerateReductionAccountCount(currentRecordTime));
         } catch (Exception e) {
             // The message is loaded from the ssc-task-formplugin resource with a Chinese default
             // text.
             String errorMsg =
                     ResManager.loadKDString("定时任务生成核定金额数据异常", "HandleReductionAccountImpl_0",
                             "ssc-task-formplugin");
             log.error(errorMsg, e);
             Map<String, Object> param = new HashMap<>();
             // preRecordTime is null here if the failure happened before getPreMaxDate returned.
             param.put("preRecordTime", TaskDateUtil.dateConvertFormatString(preRecordTime, DATEFORMAT_YYYYMMDDHHMM));
             param.put("currentRecordTime", currentRecordTimeStr);
             // filterStr is added only once filters exist, since before that it is still empty.
             if (filters != null) {
                 param.put("filters", filterStr);
             }
             // Records the failure with the time window and filter so the batch can be traced
             // afterwards; the exception is not rethrown.
             RecordExceptionUtil.saveRecordExcept("ssc",
                     "kd.ssc.task.schedule.HandleReductionAccountImpl.saveReductionAccountBatch()", param, errorMsg,
                     ExceptionUtil.getStackTrace(e));
         } finally {
             // Closes whichever page data set is current, including when the loop ended on an
             // empty page or an exception interrupted it.
             if (preTaskDataSet != null) {
                 preTaskDataSet.close();
             }
         }
     }

     /**
      * 批量保存核定金额列表
      * @param data  待保存的核定金额数据
      * @return boolean 保存成功 true  反之 false
      */
     private boolean excuteSaveReductionAccountBatch(List<DynamicObject> data) {
         // A null or empty page returns false without calling the save service.
         if (data == null || data.size() == 0) {
             return false;
         }
         // SaveServiceHelper.save takes an array, so the list is copied into one of exact size.
         DynamicObject[] dataArray = new DynamicObject[data.size()];
         data.toArray(dataArray);
         // The result counts as success only when the service returns a non-empty array.
         Object[] ret = SaveServiceHelper.save(dataArray);
         if (ret != null && ret.length > 0) {
             return true;
         }
         return false;
     }

     /**
      *
      * Function: 构造一页多条核定金额数据，并校验，返回校验通过的数据
      * @param currentRecordTime  批量生成核定金额默认结束时间
      * @param preTaskDataSet    任务完结数据集
      * @param billNumberMap     业务单据元数据编码和单据ID映射
      * @return List<DynamicObject> 核定金额生单数据
      */
     private List<DynamicObject> getSingleFullReductionAccountData(Date currentRecordTime, DataSet preTaskDataSet,
             Map<Long, String> billNumberMap) {
         // tempRet holds every record built from the page; ret keeps only those that pass
         // checkReductionAccountEntry.
         List<DynamicObject> ret = new ArrayList<>();
         List<DynamicObject> tempRet = new ArrayList<>();
         Iterator<Row> rows = preTaskDataSet.iterator();
         Row data = null;
         DynamicObject dyReductionAccount = null;
         String formNumber = StringUtils.getEmpty();
         Long billid = null;
         Long billtypeid = null;
         // Bill ids are grouped per form so each form's bills can be loaded in one call instead of
         // one per row.
         Set<Long> dailyLoanBillSet = new HashSet<>(16);
         Set<Long> dailyReimburseBillSet = new HashSet<>(16);
         Set<Long> tripReimburseBillSet = new HashSet<>(16);

         // 根据任务数据构造核定金额，并按表单编码归集单据ID
         while (rows != null && rows.hasNext()) {
             // Each row is one finished task; its billtype selects the form number through
             // billNumberMap.
             data = rows.next();
             dyReductionAccount = BusinessDataServiceHelper.newDynamicObject("task_temporaryamount");
             billtypeid = data.getLong("billtype");
             formNumber = billNumberMap.get(billtypeid);
            log.info("核定金额计算单据表单匹配，" + "billtypeid=" + billtypeid + ",formNumber=" + formNumber);
            // Rows whose bill type has no form number are skipped; this happens when the bound
            // form id was not among the resolved forms, so billNumberMap holds null for it.
            if (StringUtils.isEmpty(formNumber)) {
                 continue;
             }
             // billid is both stored on the record and used to group the bill for loading; the
             // later check looks it up again as a string.
             billid = data.getLong("billid");
             dyReductionAccount.set("billid", billid);
             dyReductionAccount.set("formnumber", formNumber);
             dyReductionAccount.set("billno", data.get("billnumber"));
             dyReductionAccount.set("org", data.get("orgid"));
             dyReductionAccount.set("ssccenter", data.get("sscid"));
             dyReductionAccount.set("billtype", billtypeid);
             dyReductionAccount.set("requestperson", data.get("creator"));
             dyReductionAccount.set("auditperson", data.get("personid"));
             dyReductionAccount.set("completetime", data.get("completetime"));
             dyReductionAccount.set("taskid", data.get("id"));
             // Every record of this run gets the same currentRecordTime, which the next run reads
             // back as its start time.
             dyReductionAccount.set("recordtime", currentRecordTime);

             // Matching ignores case, the same as the check in the validation loop below.
             if ("er_dailyloanbill".equalsIgnoreCase(formNumber)) {
                 dailyLoanBillSet.add(billid);
             } else if ("er_dailyreimbursebill".equalsIgnoreCase(formNumber)) {
                 dailyReimburseBillSet.add(billid);
             } else if ("er_tripreimbursebill".equalsIgnoreCase(formNumber)) {
                 tripReimburseBillSet.add(billid);
             }
             tempRet.add(dyReductionAccount);
         }

         // 获取业务单据详情数据，可以生成核定金额数据集合
         Map<String, DynamicObject> dailyLoadBillCol = getVoucherDataCol(dailyLoanBillSet, "er_dailyloanbill");
         Map<String, DynamicObject> dailyReimburseBillCol = getVoucherDataCol(dailyReimburseBillSet, "er_dailyreimbursebill");
         Map<String, DynamicObject> tripReimburseBillCol = getVoucherDataCol(tripReimburseBillSet, "er_tripreimbursebill");

         boolean validatePass = false;
         // Records are validated after all bills are loaded; a record is kept only when
         // checkReductionAccountEntry returns true.
         for (DynamicObject item : tempRet) {
             log.info("核定金额计算单据进入核减校验item.id= " + item.getPkValue());
             // formnumber is read back from the record set in the first loop to choose the map of
             // the matching form.
             formNumber = item.getString("formnumber");
             if ("er_dailyloanbill".equalsIgnoreCase(formNumber)) {
                 validatePass = checkReductionAccountEntry(item, dailyLoadBillCol);
             } else if ("er_dailyreimbursebill".equalsIgnoreCase(formNumber)) {
                 validatePass = checkReductionAccountEntry(item, dailyReimburseBillCol);
             } else if ("er_tripreimbursebill".equalsIgnoreCase(formNumber)) {
                 validatePass = checkReductionAccountEntry(item, tripReimburseBillCol);
             }
             if (validatePass) {
                 ret.add(item);
             }
         }

         return ret;

     }

     /**
      * 根据查询条件批量获取业务单据元数据集合
      * @param idSet  过滤业务单据ID
      * @param formNumber  业务单据元数据编码
      * @return  业务单据元数据ID和DynamicObject 映射
      */
     private Map<String, DynamicObject> getVoucherDataCol(Set<Long> idSet, String formNumber) {
         // Keys are the bill id as a string, matching dyReductionAccount.getString("billid") in
         // checkReductionAccountEntry.
         Map<String, DynamicObject> ret = new HashMap<>(16);
         // The entity type of the given form number decides which fields and entries the loaded
         // bills carry.
         DynamicObjectType dyType = EntityMetadataCache.getDataEntityType(formNumber);
         // Loads full bill objects, including their entry collections, which the amount check
         // reads.
         DynamicObject[] vourcherDataArray = BusinessDataServiceHelper.load(idSet.toArray(), dyType);
         // No bills loaded gives an empty map, so every record of that form then fails the check.
         if (vourcherDataArray == null || vourcherDataArray.length == 0) {
             return ret;
         }
         DynamicObject item = null;
         for (int i = 0; i < vourcherDataArray.length; i++) {
             item = vourcherDataArray[i];
             // A duplicate id would overwrite the earlier bill under the same key.
             ret.put(item.getString("id"), item);
         }
         return ret;
     }

     /**
      * 校验核定金额核减金额，核减金额校验分录生单规则：
      * 1、核准金额大于等于单据金额，不生单；
      * 2、生单单据核减金额小于等于0，不生单；
      * 3、核减单据金额分录为空，不生单。
      * @param dyReductionAccount  核定金额数据
      * @param vourcherDataMap   业务单据元数据对应的详情数据ID和DynamicObject 映射
      * @return  boolean 为是否核定金额生单 true 生单， false 不生单
      */
     private boolean checkReductionAccountEntry(DynamicObject dyReductionAccount, Map<String, DynamicObject> vourcherDataMap) {
         // A missing record or a bill absent from the loaded map rejects the record.
         if (dyReductionAccount == null) {
             return false;
         }

         // 获取单据ID
         String billid = dyReductionAccount.getString("billid");
         String formNumber = dyReductionAccount.getString("formnumber");
         DynamicObject vourcherData = vourcherDataMap.get(billid);
         if (vourcherData == null) {
             return false;
         }

         // 获取币别数据
         dyReductionAccount.set("loccur", vourcherData.get("currency"));

         // Totals start at zero and null entry amounts count as zero, so missing amounts never
         // throw.
         BigDecimal amountTotal = new BigDecimal(0);
         BigDecimal approvedAmountTotal = new BigDecimal(0);
         BigDecimal reductionAmountTotal = new BigDecimal(0);
         BigDecimal currExpenseAmount = null;
         BigDecimal expeApproveCurrAmount = null;

         // Loan and daily reimbursement bills keep amounts on expenseentryentity; a bill with no
         // entries is rejected.
         if ("er_dailyloanbill".equalsIgnoreCase(formNumber) || "er_dailyreimbursebill".equalsIgnoreCase(formNumber)) {
             DynamicObjectCollection entries = (DynamicObjectCollection) vourcherData.get("expenseentryentity");
             if (entries == null || entries.size() == 0) {
                 return false;
             }
             // Sums claimed (currexpenseamount) and approved (expeapprovecurramount) amounts
             // across all entries, for example 100 and 50 claimed with 80 and 50 approved gives
             // 150 and 130.
             for (DynamicObject entry : entries) {
                 currExpenseAmount = entry.getBigDecimal("currexpenseamount") == null ? new BigDecimal(0)
                         : entry.getBigDecimal("currexpenseamount");
                 expeApproveCurrAmount = entry.getBigDecimal("expeapprovecurramount") == null ? new BigDecimal(0)
                         : entry.getBigDecimal("expeapprovecurramount");
                 amountTotal = amountTotal.add(currExpenseAmount);
                 approvedAmountTotal = approvedAmountTotal.add(expeApproveCurrAmount);
             }
         } else if ("er_tripreimbursebill".equalsIgnoreCase(formNumber)) {
             // Travel bills nest expense lines under each trip entry, with amounts in entryamount
             // and entryappamount.
             DynamicObjectCollection entries = (DynamicObjectCollection) vourcherData.get("tripentry");
             if (entries == null || entries.size() == 0) {
                 return false;
             }

             DynamicObjectCollection expenseEntries = null;
             for (DynamicObject tripEntry : entries) {
                 expenseEntries = tripEntry.getDynamicObjectCollection("entryentity");
                 // A single trip entry without expense lines rejects the whole bill, even if other
                 // trips have lines.
                 if (expenseEntries == null || expenseEntries.size() == 0) {
                     return false;
                 }
                 for (DynamicObject entry : expenseEntries) {
                     currExpenseAmount = entry.getBigDecimal("entryamount") == null ? new BigDecimal(0)
                             : entry.getBigDecimal("entryamount");
                     expeApproveCurrAmount = entry.getBigDecimal("entryappamount") == null ? new BigDecimal(0)
                             : entry.getBigDecimal("entryappamount");
                     amountTotal = amountTotal.add(currExpenseAmount);
                     approvedAmountTotal = approvedAmountTotal.add(expeApproveCurrAmount);
                 }
             }
         }
        log.info("核减校验：" + "billid = " + billid + ",amountTotal=" + amountTotal + ",approvedAmountTotal="
                + approvedAmountTotal);
        // Reduction is claimed minus approved; with 150 and 130 it is 20.
        reductionAmountTotal = amountTotal.subtract(approvedAmountTotal);
        /*
          * 核准金额大于等于单据金额，不生单；
          * 生单单据核减金额小于等于0，不生单；
          * 核减单据金额分录为空，不生单。
          */
         if (approvedAmountTotal.compareTo(amountTotal) < 0) {
             DynamicObjectCollection objEntrys = dyReductionAccount.getDynamicObjectCollection("entryentity");
             // A new entry row is built from the collection's own type so it fits the record's
             // entryentity.
             DynamicObject objentry = new DynamicObject(objEntrys.getDynamicObjectType());
             objentry.set("amountcount", amountTotal);
             objentry.set("approvedcount", approvedAmountTotal);
             objentry.set("reductionamount", reductionAmountTotal);
             objEntrys.add(objentry);
             return true;
         }
         return false;
     }

     /**
      *
      * Function: 定时任务生成核减金额数据过滤条件筛选<br>
      * 1、 审批通过  状态为审批通过的 <br>
      * 2、 只获取差错金额池数据<br>
      * 3、 移除质检样本库 没勾选质检样本库的<br>
      * 4、 单据类型在指定的单据类型范围内<br>
      * 5、 完结时间在上批结束时间（含）与本批结束时间之间<br>
      *
      *
      * @param preRecordTime 上批生成核减金额结束时间
      * @return QFilter[] 筛选核定金额数据过滤条件
      */
     private QFilter[] getReductionAccountFilters(Date preRecordTime, Date currentRecordTime, Set<Long> billTypeIds) {
        // 过滤质检样本库数据
        QFilter filterQcLibId = new QFilter("qualitysamplelibrary", "=", 0L);
        // 过滤差错金额池条件
        QFilter filterPoolType = new QFilter("pooltype", "=", "2");
        // 过滤审批通过条件
        QFilter filterState = new QFilter("state", "=", TaskStateEnum.AuditPassed.getValue());
        // 过滤单据类型
        QFilter filterBillType = new QFilter("billtype", "in", billTypeIds);
        //按条件筛选核定金额数据

        QFilter filter = filterQcLibId.and(filterPoolType).and(filterState).and(filterBillType);
        //动态构建查询条件
        if (preRecordTime != null) {
            // The lower bound is attached only when a start time exists; getPreMaxDate falls back
            // to a completion time or the current time instead of null.
            QFilter filterPreCompleteTime = new QFilter("completetime", ">=", preRecordTime);
            filter.and(filterPreCompleteTime);
        }
        // The upper bound is always attached, so tasks completing during the run wait for the next
        // batch.
        QFilter filterCompleteTime = new QFilter("completetime", "<", currentRecordTime);
        filter.and(filterCompleteTime);

        // The combined filter is returned as an array for the ORM query.
        return filter.toArray();
    }

     /**
      * 根据表单编码获取表单ID
      * @param numbers 表单编码列表
      * @param formMap  返回表单ID和表单编码映射
      * @return Set<String> 表单编码对应的表单ID列表
      */
     private Set<String> getVourcherIds(List<String> numbers, Map<String, String> formMap) {
         // Only the first id seen is added to formMap; ret.add returns false on a repeat.
         Set<String> ret = new HashSet<>();
         // Filters bos_formmeta by form number; ids come back as strings and are compared with
         // bindbill values later.
         QFilter filterNumber = new QFilter("number", "in", numbers);
         try (DataSet ds = QueryServiceHelper.queryDataSet(
                 "kd.ssc.task.schedule.HandleReductionAccountImpl.getVourcherIds", "bos_formmeta", "id,number",
                 new QFilter[] {filterNumber}, null)) {
             // Each row adds its form id to the result and its id-to-number pair to formMap.
             Iterator<Row> rows = ds.iterator();
             Row data = null;
             String id = null;
             String number = null;
             while (rows != null && rows.hasNext()) {
                 data = rows.next();
                 id = data.getString("id");
                 number = data.getString("number");
                 if (ret.add(id)) {
                     formMap.put(id, number);
                 }
             }
         }
         return ret;
     }

     /**
      * 根据系统编码获取系统Id
      * @param numbers  系统编码
      * @param systemMap  返回系统ID和系统编码映射
      * @return  Set<Long> 系统编码对应的系统ID
      */
     private Set<Long> getKDSystemIds(List<String> numbers, Map<Long, String> systemMap) {
         // Same pattern as getVourcherIds, but against bas_extenderp with Long ids.
         Set<Long> ret = new HashSet<>();
         // Numbers that match no system row leave the result empty.
         QFilter filterNumber = new QFilter("number", "in", numbers);
         try (DataSet ds = QueryServiceHelper.queryDataSet(
                 "kd.ssc.task.schedule.HandleReductionAccountImpl.getKDSystemIds", "bas_extenderp", "id,number",
                 new QFilter[] {filterNumber}, null)) {
             Iterator<Row> rows = ds.iterator();
             Row data = null;
             Long id = null;
             String number = null;
             while (rows != null && rows.hasNext()) {
                 data = rows.next();
                 id = data.getLong("id");
                 number = data.getString("number");
                 // Duplicate ids are recorded once, and only the first number is kept in
                 // systemMap.
                 if (ret.add(id)) {
                     systemMap.put(id, number);
                 }
             }
         }
         return ret;
     }

     /**
      * 根据表单ID和系统标识获取业务单据ID
      * @param formids 业务单据表单ID
      * @param systemIds  系统ID列表
      * @param billFormMap  返回业务单据ID 和绑定表单ID映射关系
      * @return Set<Long> 业务单据ID集合
      */
     private Set<Long> getBillTypeIds(Set<Long> systemIds, Set<String> formids, Map<Long, String> billFormMap) {
         // Bill type ids come from task_taskbill rows whose bound form and external system both
         // match.
         Set<Long> ret = new HashSet<>();
         QFilter filterForm = new QFilter("bindbill", "in", formids);
         // Both filters are passed together, so a row must satisfy both.
         QFilter filterSystem = new QFilter("externalerp", "in", systemIds);
         try (DataSet ds = QueryServiceHelper.queryDataSet(
                 "kd.ssc.task.schedule.HandleReductionAccountImpl.getBillTypeIds", "task_taskbill", "id,bindbill",
                 new QFilter[] {filterForm, filterSystem}, null)) {
             Iterator<Row> rows = ds.iterator();
             Row data = null;
             Long id = null;
             String bindbill = null;
             while (rows != null && rows.hasNext()) {
                 data = rows.next();
                 id = data.getLong("id");
                 bindbill = data.getString("bindbill");
                 // billFormMap keeps the first bindbill per bill type id.
                 if (ret.add(id)) {
                     billFormMap.put(id, bindbill);
                 }
             }
         }
         return ret;
     }

     /**
      * 根据业务单据绑定的表单ID获取表单元数据编码
      * @param formMap 表单ID和表单编码映射
      * @param billFormMap 业务单据ID和绑定表单ID映射
      * @return 业务单据ID和表单编码映射
      */
     private Map<Long, String> getFormMetaNumber(Map<String, String> formMap, Map<Long, String> billFormMap) {
         // The result holds one entry per bill type, with null where the bound form id is not in
         // formMap.
         Map<Long, String> billNumberMap = new HashMap<>(16);
         String bindBill = null;
         String billNumber = null;
         Long id = null;
         for (Map.Entry<Long, String> entry : billFormMap.entrySet()) {
             id = entry.getKey();
             // Looks up the same map by the key just read, so bindBill equals entry.getValue().
             bindBill = billFormMap.get(id);
             // Converts the bound form id to its form number through the map filled by
             // getVourcherIds.
             billNumber = formMap.get(bindBill);
             billNumberMap.put(id, billNumber);
         }
         return billNumberMap;
    }

    /**
     * Function: 获取上一批核定金额生成时间,<br>
     * 核定金额数据不存在时，取任务历史中最早的完结时间
     * @return Date 上批次批量启动时间
     */
     private Date getPreMaxDate(Set<Long> billTypeIds) {
         // maxRecordTime stays null if the record table has no row or its latest recordtime is
         // null.
         Date maxRecordTime = null;
         // Takes the single latest recordtime across all task_temporaryamount rows, with no bill
         // type filter.
         try (DataSet dsReductAccount = QueryServiceHelper.queryDataSet(
                 "kd.ssc.task.schedule.HandleReductionAccountImpl.getpPreMaxDate", "task_temporaryamount",
                 "id,recordtime", null, "recordtime desc", 1)) {
             Iterator<Row> rows = dsReductAccount.iterator();
             Row data = null;
             if (rows != null && rows.hasNext()) {
                 data = rows.next();
                 maxRecordTime = data.getDate("recordtime");
             }
         }

         //  如果核定金额表中没有记录，最后生成核定金额时间为空
         if (maxRecordTime == null) {
             // The fallback uses the same state, pool, sample library and bill type conditions as
             // the batch filter, plus a non-null completion time.
             QFilter filterQcLibId = new QFilter("qualitysamplelibrary", "=", 0L);
             QFilter filterPoolType = new QFilter("pooltype", "=", "2");
             QFilter filterState = new QFilter("state", "=", TaskStateEnum.AuditPassed.getValue());
             QFilter filterBillType = new QFilter("billtype", "in", billTypeIds);
             QFilter filterCompleteTime = new QFilter("completetime", "is not null",
                     "");
             QFilter filter = filterQcLibId.and(filterPoolType).and(filterState).and(filterBillType)
                     .and(filterCompleteTime);
             // The earliest completion time is taken, so the first run covers all matching history
             // up to now.
             try (DataSet dsTask = QueryServiceHelper.queryDataSet(
                     "HandleReductionAccountImpl.getpPreMaxDate.taskhistory", "task_taskhistory", "completetime",
                     filter.toArray(), "completetime asc", 1)) {
                 Iterator<Row> rows = dsTask.iterator();
                 Row data = null;
                 // With no matching history the start becomes the current time, giving a window
                 // that ends at the current minute.
                 if (rows != null && rows.hasNext()) {
                     data = rows.next();
                     maxRecordTime = data.getDate("completetime");
                 } else {
                          // 如果任务历史表数据为空，则时间指针指向当前系统时间
                     maxRecordTime = new Date();
                 }
             }
         }
         //时间指针截取到分钟
         String maxRecordTimeString =
                 TaskDateUtil.dateConvertFormatString(maxRecordTime, "yyyy-MM-dd HH:mm:ss");
         // The time is formatted with seconds and parsed with the minute pattern to obtain the
         // start of the window.
         return TaskDateUtil.stringConvertFormatDate(maxRecordTimeString, "yyyy-MM-dd HH:mm");
    }

    /**
     * Function: 获取当前定时任务结束时间<br>
     * @param preRecordTime 上批次生成核减金额结束时间
     * @param days  完结时间相差天数
     * @return  Date当前定时任务结束时间
     */
    private Date getRecordEndTime(Date preRecordTime, int days) {
        // Adds days to preRecordTime by calendar days; a negative count moves backwards.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(preRecordTime);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

     /**
      * 获取当前批次生成核定金额数量
      * @param recordtime  生成时间
      * @return  当前次数生成核定金额数量
      */
     private int getGenerateReductionAccountCount(Date recordtime) {
         // A null time returns 0 without querying.
         if (recordtime == null) {
             return 0;
         }
         // Equality on recordtime counts exactly the records stamped by one run.
         QFilter filter = new QFilter("recordtime", "=", recordtime);
         DataSet dsRet = QueryServiceHelper.queryDataSet(
                 "kd.ssc.task.schedule.HandleReductionAccountImpl.getGenerateReductionAccountCount(QFilter[])",
                 "task_temporaryamount", "id", new QFilter[] {filter}, null);
         if (dsRet == null) {
             return 0;
         }
         // Counts id values over the query result.
         return dsRet.count("id", false);
     }

}
