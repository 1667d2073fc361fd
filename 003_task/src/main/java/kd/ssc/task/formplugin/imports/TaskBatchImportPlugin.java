/*
 * Extends the platform batch import. Before saving, it hands the bills and the shared-center
 * number from the distributed cache to a helper. After the platform save, the follow-up work
 * depends on the form being imported. For task_disrule, the ids returned by the save are passed to
 * DisRuleDataSyncHelper. For task_taskbill4impt, the rows are first saved as staging records; the
 * accepted rows are then rebuilt as task_taskbill and task_taskbill_child objects from their
 * original JSON, and the staging records are deleted, all inside one new transaction. Bills marked
 * isParTaskBill also get a flow definition once they are saved.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.TaskRule4ImptEditPlugin;
import kd.ssc.task.partask.analyzation.ParTaskFlowAnaFromBill;

/**
 * 批量导入：保存前校验共享中心，task_disrule 保存后同步数据，task_taskbill4impt 保存后生成任务单
 */
public class TaskBatchImportPlugin extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditPlugin.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // The shared-center number is read from the distributed cache on every call and passed,
        // with the bills and the logger, to TaskImportHelper after the parent's beforeSave has
        // run.
        String sscNumber = SscDistributeCache.get("sscNumber");
        TaskImportHelper.invalidSsc4PerBill(billdatas, logger, sscNumber);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The platform save runs first; both branches below only use its result data, so neither
        // runs when getData returns null.
        ApiResult apiResult = super.save(rowdatas, logger);

        // task_disrule 导入后同步相关数据
        if ("task_disrule".equals(ctx.getBillFormId()) && apiResult.getData() != null) {
            // The result data is a list of maps, and each map's "id" entry is collected into the
            // filter for the sync helper.
            List<Long> ids = (List<Long>) (List<?>) ((ArrayList<?>) apiResult.getData()).stream().map(item -> ((Map<String, Object>) item).get("id")).collect(Collectors.toList());
            DisRuleDataSyncHelper disRuleDataSyncHelper = new DisRuleDataSyncHelper();
            disRuleDataSyncHelper.keepDataSync(new QFilter("id", "in", ids));
        }

        //批量创建任务单，导入任务单时会先导入到task_taskbill4impt中，然后再保存到task_taskbill中
        if ("task_taskbill4impt".equals(ctx.getBillFormId()) && apiResult.getData() != null) {
            // sucNumbers drives which rows saveTaskBill rebuilds, and bill4ImportIds names the
            // staging records to delete afterwards.
            HashSet<String> sucNumbers = new HashSet<>();
            ArrayList<HashMap<String, Object>> data = ((ArrayList<HashMap<String, Object>>) apiResult.getData());
            ArrayList<Object> bill4ImportIds = new ArrayList<>();
            for (HashMap<String, Object> map : data) {
                // A result map is taken when its success flag is true or when it carries an id; in
                // either case both its id and its number are recorded.
                if ((Boolean) map.get("success") || map.containsKey("id")) {
                    bill4ImportIds.add(map.get("id"));
                    sucNumbers.add(map.get("number").toString());
                }
            }
            // A new transaction wraps both steps, so the real bills, their children and the
            // deletion of the staging records commit or roll back together. On any exception it is
            // marked for rollback, logged and rethrown to the caller.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    saveTaskBill(rowdatas, sucNumbers);
                    DeleteServiceHelper.delete("task_taskbill4impt", new QFilter("id", "in", bill4ImportIds).toArray());
                } catch (Exception ex) {
                    txHandle.markRollback();
                    log.error("Error on saving real taskbill data", ex);
                    throw ex;
                }
            }
        }

        return apiResult;
    }

    /**
     * 保存真正的任务定义数据及关联业务的数据
     *
     * @param rowDataList 导入的行数据
     * @param sucNumbers  导入成功的数据的number
     */
    private void saveTaskBill(List<ImportBillData> rowDataList, HashSet<String> sucNumbers) {
        // With no accepted numbers, nothing is saved, and no sequence ids are drawn.
        if (sucNumbers.isEmpty()) {
            return;
        }

        // sscId is overwritten by each row in turn, so the value later passed to
        // saveParTaskFlowDef is that of the last row processed.
        Long sscId = 0L;
        HashSet<Long> parTaskBillIds = new HashSet<>();
        // Maps each new bill id to the ids pre-allocated for its child tasks, so the flow
        // definition step can find them after saving.
        HashMap<Long, Long[]> billId2ChildIds = new HashMap<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("task_taskbill");
        // One id is drawn per accepted number and used in the loop's iteration order, so seqIndex
        // never runs past the array.
        Long[] sequences = generateSequence(sucNumbers.size());
        int seqIndex = 0;

        // 批量save
        ArrayList<DynamicObject> taskBillList = new ArrayList<>(sucNumbers.size());
        ArrayList<DynamicObject> taskBillChildList = new ArrayList<>();
        // Rows are keyed by number; of several rows with the same number the first is kept.
        Map<String, JSONObject> number2Row = rowDataList.stream().collect(Collectors.toMap(billData -> billData.getData().getString("number"), ImportBillData::getData, (first, second) -> first));
        for (String number : sucNumbers) {
            JSONObject curRow = number2Row.get(number);
            Long curId = sequences[seqIndex++];
            DynamicObject taskBill = new DynamicObject(type, curId);
            // masterid is set to the bill's own freshly allocated id.
            taskBill.set("masterid", taskBill.getLong("id"));
            taskBill.set("number", curRow.getString("number"));
            taskBill.set("name", curRow.get("name"));
            // Fixed values for status, enable, effective and autosynorg are set here, not taken
            // from the row.
            taskBill.set("status", "C");
            taskBill.set("creator", RequestContext.get().getCurrUserId());
            taskBill.set("enable", "1");
            sscId = curRow.getJSONObject("ssccenter").getLong("id");
            taskBill.set("ssccenter", sscId);
            taskBill.set("externalerp", curRow.getJSONObject("externalerp").getLong("id"));
            taskBill.set("description", curRow.getString("description"));
            taskBill.set("bindbill", curRow.getJSONObject("bindbill").getString("id"));
            taskBill.set("isembed", curRow.getBoolean("isembed"));
            taskBill.set("isneedimage", curRow.getBoolean("isneedimage"));
            taskBill.set("uselang", ResManager.getLanguage());
            taskBill.set("effective", "1");
            taskBill.set("relationtype", curRow.getString("relationtype"));
            taskBill.set("autosynorg", "0");
            taskBill.set("createtaskmodel", curRow.getString("createtaskmodel"));

            // 设置组织多选基础资料
            DynamicObjectCollection orgCol = taskBill.getDynamicObjectCollection("sscbillorgpar");
            // orgCollection is read from the row as a list of Long ids; each id becomes one row of
            // the multi-select sscbillorgpar with fbasedataid set.
            ArrayList<Long> orgIds = (ArrayList<Long>) curRow.get("orgCollection");
            for (Long id : orgIds) {
                DynamicObject dynamicObject = orgCol.addNew();
                dynamicObject.set("fbasedataid", id);
            }

            // 设置单据要求收集字段分录
            DynamicObjectCollection collection = taskBill.getDynamicObjectCollection("entryentityfield");
            JSONArray fieldEntity = curRow.getJSONArray("entryentityfield");
            for (int i = 0; i < fieldEntity.size(); i++) {
                JSONObject entry = fieldEntity.getJSONObject(i);
                DynamicObject curEntry = collection.addNew();
                // seq is 1-based, so the third JSON entry, at i = 2, gets seq 3.
                curEntry.set("seq", i + 1);
                curEntry.set("fieldconfiguration", entry.getString("fieldconfiguration"));
                curEntry.set("sourcefieldname", entry.getString("sourcefieldname"));
                curEntry.set("sourcefieldnumber", entry.getString("sourcefieldnumber"));
            }

            // 设置任务分录
            DynamicObjectType childType = EntityMetadataCache.getDataEntityType("task_taskbill_child");
            collection = taskBill.getDynamicObjectCollection("entryentity");
            JSONArray taskChildEntity = curRow.getJSONArray("childbillentryentity");
            // Child ids come from generateSequence, which always reads the task_taskbill sequence.
            // A row with three child entries draws three ids, and these are stored against the
            // bill id for later lookup.
            Long[] sequence = generateSequence(taskChildEntity.size());
            billId2ChildIds.put(curId, sequence);
            for (int i = 0; i < taskChildEntity.size(); i++) {
                Long curChildId = sequence[i];
                JSONObject entry = taskChildEntity.getJSONObject(i);
                // Each child task is a separate task_taskbill_child object with its own
                // pre-allocated id, saved apart from the bill rather than as an entry row.
                DynamicObject childEntry = new DynamicObject(childType, curChildId);

                childEntry.set("tasktype", entry.getJSONObject("tasktype").getLong("id"));
                childEntry.set("taskoriginal", entry.getString("taskoriginal"));
                childEntry.set("nexttasks", entry.getString("nexttasks"));
                childEntry.set("issame", entry.getBoolean("issame"));

                // 设置默认共享中心、任务数及时长
                childEntry.set("childssc", taskBill.getLong("ssccenter"));
                childEntry.set("taskcount", 1000);
                childEntry.set("taskhour", 4);
                DynamicObjectCollection levelEntity = childEntry.getDynamicObjectCollection("entryentitylevel");

                // 设置优先级分录
                DynamicObject obj = levelEntity.addNew();
                obj.set("priority", 1);
                obj.set("timeliness", 4);

                obj = levelEntity.addNew();
                obj.set("priority", 2);
                obj.set("timeliness", 48);

                // 前置任务、作业方案、检查点多选基础资料
                fillMulF7Data(entry, childEntry);

                taskBillChildList.add(childEntry);
                // 设置单据任务类型分录
                DynamicObject curEntry = collection.addNew();
                curEntry.set("seq", i + 1);
                // childpkid links the bill's entry row to the separately saved child object
                // through the same pre-allocated id.
                curEntry.set("childpkid", curChildId);
                curEntry.set("tasktype", childEntry.getLong("tasktype"));
            }

            // 设置智能化信息(if exist)
            if (curRow.get("isParTaskBill") != null) {
                parTaskBillIds.add(taskBill.getLong("id"));
            }
            taskBillList.add(taskBill);
        }
        // Bills are saved before their children, and the returned array is cast to DynamicObject[]
        // below to read the ids that were actually saved.
        Object[] taskBills = SaveServiceHelper.save(taskBillList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(taskBillChildList.toArray(new DynamicObject[0]));

        // 处理共享智能化信息
        Set<Long> sucBillIds = Arrays.stream((DynamicObject[]) taskBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        // The flow definition step is skipped when no bill was saved or none was marked.
        if (!sucBillIds.isEmpty() && !parTaskBillIds.isEmpty()) {
            saveParTaskFlowDef(sscId, parTaskBillIds, sucBillIds, billId2ChildIds);
        }
    }

    /**
     * 保存共享智能化流程定义
     *
     * @param sscId           共享中心
     * @param parTaskBillIds  需要保存智能化的任务单ids
     * @param sucBillIds      保存成功的任务单ids
     * @param billId2ChildIds 任务单id到子任务ids的映射
     */
    private void saveParTaskFlowDef(Long sscId, HashSet<Long> parTaskBillIds, Set<Long> sucBillIds, HashMap<Long, Long[]> billId2ChildIds) {
        // Marked ids that are missing from the saved set are dropped first. For example, marked
        // {101, 102} with saved {101} leaves only 101 to process.
        parTaskBillIds.removeIf(id -> !sucBillIds.contains(id));
        for (Long parTaskBillId : parTaskBillIds) {
            // The child ids are the ones pre-allocated in saveTaskBill, in their JSON order.
            List<Long> childPkIds = Arrays.stream(billId2ChildIds.get(parTaskBillId)).collect(Collectors.toList());
            ParTaskFlowAnaFromBill.saveParTaskFlowDef(sscId, parTaskBillId, childPkIds);
        }
    }

    /**
     * Draws count ids from the sequence of task_taskbill's table, routed by that entity's DB route
     * key. The child ids use this sequence too.
     */
    private Long[] generateSequence(int count) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("task_taskbill");
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        return seqReader.getSequences(new Long[0], type.getAlias(), count);
    }

    /**
     * 将前置任务、作业方案及检查点等多选基础资料数据填充到子任务
     *
     * @param entry      原始行数据
     * @param childEntry 子任务dy
     */
    private void fillMulF7Data(JSONObject entry, DynamicObject childEntry) {
        // Each of the three keys is optional; when a key is absent, its multi-select collection
        // stays empty. Every id in a present list becomes one row with fbasedataid set.
        if (entry.containsKey("preTaskCollection")) {
            DynamicObjectCollection col = childEntry.getDynamicObjectCollection("pretasks");
            ArrayList<Long> ids = (ArrayList<Long>) entry.get("preTaskCollection");
            for (Long id : ids) {
                DynamicObject dynamicObject = col.addNew();
                dynamicObject.set("fbasedataid", id);
            }
        }
        if (entry.containsKey("insightSchemaCollection")) {
            DynamicObjectCollection col1 = childEntry.getDynamicObjectCollection("datainsightschema");
            ArrayList<Long> ids1 = (ArrayList<Long>) entry.get("insightSchemaCollection");
            for (Long id : ids1) {
                DynamicObject dynamicObject = col1.addNew();
                dynamicObject.set("fbasedataid", id);
            }
        }
        if (entry.containsKey("checkPointCollection")) {
            DynamicObjectCollection col2 = childEntry.getDynamicObjectCollection("articheckpointconfig");
            ArrayList<Long> ids2 = (ArrayList<Long>) entry.get("checkPointCollection");
            for (Long id : ids2) {
                DynamicObject dynamicObject = col2.addNew();
                dynamicObject.set("fbasedataid", id);
            }
        }
    }

}
