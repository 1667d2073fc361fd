/*
 * Validates one imported row of a task bill during import, cancels the import event with localized
 * messages on any failure, and writes resolved ids back into the row's JSON for the import to use.
 * Most check methods read the row from BeforeImportDataEventArgs.getSourceData() and look up the
 * records it refers to: orgs, task bills, task types, check points and external systems. Lookup
 * results are cached in the form show parameter's custom params, so later rows in the same view
 * reuse them. Some checks depend on fields written by others: checkTaskBill stores bindbill.id,
 * which checkFieldEntity needs before it validates source fields, and checkTaskType stores
 * tasktype id and taskName before calling checkPreTask, which links entries through them. Field
 * mappings are matched against a map that createPropertyMap builds from the source bill's entity
 * metadata.
 */
package kd.ssc.task.business.task;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.ssc.enums.TaskFieldConfigEnum;

public class TaskRule4ImptEditHelper {

    /**
     * Receives the exceptions that createPropertyMap and putSubPropertyIntoMap catch, since
     * neither rethrows them.
     */
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditHelper.class);

    /**
     * Checks each comma-separated org number in sscbillorgpar. The org must exist in bos_org, be
     * in the sharing center's org list, and not already be used by another rule with the same bind
     * bill according to bindBill2TaskBillOrgsMap. The first failing number cancels and returns.
     * Only a full pass stores the resolved ids as the row's orgCollection. Example: "A01,B02",
     * where B02's id is in the bind bill's set, cancels at B02, and orgCollection is not written.
     */
    public static void checkOrg4Ssc(long sscId, BeforeImportDataEventArgs e, IFormView view,
                                    Map<String, Set<Long>> bindBill2TaskBillOrgsMap) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The org list is fetched once and cached under the custom param "orgList", so later rows
        // in this view skip the service call. The cached object is cast back to List<Long>.
        Object orgListObj = formShowParameter.getCustomParam("orgList");
        List<Long> orgList;
        if (orgListObj == null) {
            orgList = OrgServiceHelper.getFromOrgs("12", sscId, "10", 0L);
            formShowParameter.setCustomParam("orgList", orgList);
        } else {
            orgList = (List<Long>) orgListObj;
        }
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject orgPar = row.getJSONObject("sscbillorgpar");
        String orgNumbers = orgPar == null ? null : orgPar.getString("number");
        // Cancels before any query when the org text is null or empty, so the split below never
        // sees null.
        if (StringUtils.isEmpty(orgNumbers)) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写适用组织", "TaskRule4ImptEditHelper_0",
                    "ssc-task-business", new Object[0]));
            return;
        }
        String[] orgNumberArr = orgNumbers.split(",");
        // A single query fetches every listed org. Numbers with no match are missing from the map
        // and are reported in the loop. Collectors.toMap throws if two result rows share a number.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("number", "in", orgNumberArr).toArray());
        Map<String, DynamicObject> number2Org = orgs.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
        // Null when no org set is recorded for this bind bill number; the overlap test is then
        // skipped.
        Set<Long> orgIdsFromBindBill = bindBill2TaskBillOrgsMap.get(row.getJSONObject("bindbill").getString("number"));
        ArrayList<Long> collection = new ArrayList<>();
        for (String orgNumber : orgNumberArr) {
            DynamicObject org = number2Org.get(orgNumber);
            if (org == null) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编码为%s的组织不存在",
                        "TaskRule4ImptEditHelper_32", "ssc-task-business", new Object[0]), orgNumber));
                return;
            }
            if (!orgList.contains(org.getLong("id"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编码为%s的组织未委托该共享中心，请检查业务单元间协作关系",
                        "TaskRule4ImptEditHelper_1", "ssc-task-business", new Object[0]), org.getString("number")));
                return;
            }
            if (orgIdsFromBindBill != null && orgIdsFromBindBill.contains(org.getLong("id"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("多个业务单据的来源单据（%1$s）相同时，适用组织范围不能有交集：%2$s %3$s",
                        "TaskRule4ImptEditHelper_31", "ssc-task-business", new Object[0]), row.getJSONObject("bindbill").getString("name"), org.getString("number"), org.getString("name")));
                return;
            }
            collection.add(org.getLong("id"));
        }
        row.put("orgCollection", collection);
    }

    /**
     * Resolves the bindbill number through number2BindBillMap and writes its id into
     * row.bindbill.id. It then compares the row's number and current-language name against every
     * task bill of this sharing center. A missing bind bill cancels and returns at once. Number
     * and name clashes, however, are all collected in one pass instead of stopping at the first.
     */
    public static void checkTaskBill(long sscId, BeforeImportDataEventArgs e, IFormView view, Map<String, DynamicObject> number2BindBillMap) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Task bills of this sharing center are loaded once and cached under "taskBillList" for
        // later rows.
        DynamicObjectCollection taskBills = (DynamicObjectCollection) formShowParameter.getCustomParam("taskBillList");
        if (taskBills == null) {
            taskBills = QueryServiceHelper.query("task_taskbill", "id,number,name,effective,bindbill.number,bindbill.name",
                    new QFilter("ssccenter", "=", sscId).toArray());
            formShowParameter.setCustomParam("taskBillList", taskBills);
        }
        JSONObject row = (JSONObject) e.getSourceData();
        String bindBill = row.getJSONObject("bindbill").getString("number");
        DynamicObject bindBillObj = number2BindBillMap.get(bindBill);
        if (bindBillObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：来源单据不存在",
                    "TaskRule4ImptEditHelper_2", "ssc-task-business", new Object[0]), bindBill));
            return;
        }
        // Stored as a string. checkFieldEntity skips its metadata checks when this id is absent,
        // so this method must run before it.
        row.getJSONObject("bindbill").put("id", bindBillObj.getString("id"));
        for (DynamicObject taskBill : taskBills) {
            if (taskBill.getString("number").equals(row.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该编码已存在",
                        "TaskRule4ImptEditHelper_3", "ssc-task-business", new Object[0]), row.getString("number")));
                // continue skips only the name comparison against this one task bill; the
                // remaining task bills are still checked.
                continue;
            }
            // The row's name is a multilingual object keyed by language code. Only the value for
            // the request's current language is compared.
            if (taskBill.getString("name").equals(row.getJSONObject("name").getString(RequestContext.get().getLang().toString()))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该名称已存在",
                        "TaskRule4ImptEditHelper_4", "ssc-task-business", new Object[0]), row.getJSONObject("name").getString(RequestContext.get().getLang().toString())));
            }
        }
    }

    /**
     * Walks every entry of childbillentryentity. Each needs a filled task type that exists in this
     * center, is enabled, has qualityjudge 0 and is not repeated in the row. The task type's id
     * and name are written into the entry's tasktype as id and taskName. The first failure cancels
     * with the entry index i and returns. After the loop, at least one entry must have
     * taskoriginal "0", and only then does checkPreTask run. With createtaskmodel "1", every entry
     * must also use a task type that has a tasklevel and must have taskoriginal "0".
     */
    public static void checkTaskType(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2TaskType = (Map<String, DynamicObject>) formShowParameter.getCustomParam("taskTypeMap");
        if (number2TaskType == null) {
            DynamicObject[] dataInsight = BusinessDataServiceHelper.load("task_tasktype", "id,number,enable,name,qualityjudge,tasklevel",
                    new QFilter("orgfield", "=", sscId).toArray());
            // Keyed by task type number and cached under "taskTypeMap". toMap throws if two loaded
            // task types share a number.
            number2TaskType = Arrays.stream(dataInsight).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("taskTypeMap", number2TaskType);
        }
        JSONObject row = (JSONObject) e.getSourceData();
        String createTaskModel = row.getString("createtaskmodel");
        boolean WFCreateTaskModel = "1".equals(createTaskModel);
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        HashMap<String, JSONObject> taskNumber2Entry = new HashMap<>();
        boolean oneFromWorkFlow = false;
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");
            if (taskType == null || StringUtils.isEmpty(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("请填写任务类型",
                        "TaskRule4ImptEditHelper_6", "ssc-task-business", new Object[0]));
                return;
            }
            DynamicObject taskTypeObj = number2TaskType.get(taskType.getString("number"));
            if (taskTypeObj == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型不存在",
                        "TaskRule4ImptEditHelper_7", "ssc-task-business", new Object[0]), taskType.getString("number")));
                return;
            }
            if (!taskTypeObj.getBoolean("enable")) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型已禁用",
                        "TaskRule4ImptEditHelper_8", "ssc-task-business", new Object[0]), taskType.getString("number")));
                return;
            }
            if (0 != taskTypeObj.getInt("qualityjudge")) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务属性非审单任务",
                        "TaskRule4ImptEditHelper_30", "ssc-task-business", new Object[0]), taskType.getString("number")));
                return;
            }
            // Written into the row so that checkPreTask can read each predecessor's id and each
            // entry's display name.
            taskType.put("id", taskTypeObj.getLong("id"));
            taskType.put("taskName", taskTypeObj.getString("name"));
            // 是否有重复的任务类型
            if (taskNumber2Entry.containsKey(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：不允许填写重复的任务类型",
                        "TaskRule4ImptEditHelper_9", "ssc-task-business", new Object[0]), taskType.getString("number")));
                return;
            }
            // 如果存在分录为工作流触发任务的，则该分录不能再填写前置任务
            if ("0".equals(taskEntry.getString("taskoriginal")) && !StringUtils.isEmpty(taskEntry.getString("pretasks"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("任务来源为工作流的单据任务分录不能存在前置任务",
                        "TaskRule4ImptEditHelper_10", "ssc-task-business", new Object[0]));
                return;
            }
            // Maps task type number to entry, which is how checkPreTask resolves pretasks numbers.
            // A predecessor must therefore be the task type of another entry in this same row.
            taskNumber2Entry.put(taskType.getString("number"), taskEntry);
            if ("0".equals(taskEntry.getString("taskoriginal"))) {
                oneFromWorkFlow = true;
            }
            // In this mode every passing entry has taskoriginal "0", so oneFromWorkFlow is set by
            // the first entry.
            if (WFCreateTaskModel) {
                String taskLevel = taskTypeObj.getString("tasklevel");
                if (StringUtils.isEmpty(taskLevel)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务创建模式为工作流创建任务时需要填写有任务级次的任务类型",
                            "TaskRule4ImptEditHelper_33", "ssc-task-business", new Object[0]), taskType.getString("number")));
                    return;
                }
                String taskOriginal = taskEntry.getString("taskoriginal");
                if (!"0".equals(taskOriginal)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("任务创建模式为工作流创建任务时任务来源只能是工作流",
                            "TaskRule4ImptEditHelper_34", "ssc-task-business", new Object[0]), taskOriginal));
                    return;
                }
            }
        }
        // An empty entry list skips the loop and also ends here with a cancel.
        if (!oneFromWorkFlow) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("至少填写一个任务来源为工作流的单据任务",
                    "TaskRule4ImptEditHelper_11", "ssc-task-business", new Object[0]));
            return;
        }
        checkPreTask(row, taskNumber2Entry, e);
    }

    /**
     * Handles only entries with taskoriginal "2" and requires each to name predecessors in
     * pretasks. Every listed number must be a task type of this row, must not be the entry's own
     * task type, and that predecessor's own pretasks must not name this entry. For each valid
     * predecessor, the entry's taskName is appended to the predecessor's nexttasks. When all
     * predecessors pass, pretasks is switched to import by id, with the joined ids, and
     * preTaskCollection is stored on the entry. The first failure cancels and returns.
     */
    public static void checkPreTask(JSONObject row, HashMap<String, JSONObject> taskNumber2Entry, BeforeImportDataEventArgs e) {
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");
            if ("2".equals(taskEntry.getString("taskoriginal"))) {
                // Set as soon as any entry has taskoriginal "2", even if that entry then fails
                // validation.
                row.put("isParTaskBill", true);
                JSONObject preTasks = taskEntry.getJSONObject("pretasks");
                if (preTasks == null || StringUtils.isEmpty(preTasks.getString("number"))) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, ResManager.loadKDString("当前分录的任务来源为多级任务，请填写前置任务",
                            "TaskRule4ImptEditHelper_12", "ssc-task-business", new Object[0]));
                    return;
                }
                ArrayList<Long> collection = new ArrayList<>();
                StringBuilder idString = new StringBuilder();
                // Example: pretasks "A,B", where entries A and B carry task type ids 101 and 102,
                // builds idString "101,102," and collection [101, 102].
                for (String number : preTasks.getString("number").split(",")) {
                    JSONObject preTaskEntry = taskNumber2Entry.get(number);
                    if (preTaskEntry == null) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：当前单据的分录中不存在此前置任务",
                                "TaskRule4ImptEditHelper_13", "ssc-task-business", new Object[0]), number));
                        return;
                    }
                    if (number.equals(taskType.getString("number"))) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：前置任务不允许填写当前任务",
                                "TaskRule4ImptEditHelper_14", "ssc-task-business", new Object[0]), number));
                        return;
                    }
                    JSONObject prePreTasks = preTaskEntry.getJSONObject("pretasks");
                    // Reads the predecessor's raw pretasks numbers, which are not replaced even
                    // after that entry has been processed. So if A lists B and B lists A, the
                    // check fires on whichever of them is visited first.
                    if ("2".equals(taskEntry.getString("taskoriginal")) && prePreTasks != null && !StringUtils.isEmpty(prePreTasks.getString("number"))) {
                        for (String num : prePreTasks.getString("number").split(",")) {
                            if (num.equals(taskType.getString("number"))) {
                                e.setCancel(true);
                                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：前置任务存在循环依赖",
                                        "TaskRule4ImptEditHelper_15", "ssc-task-business", new Object[0]), number));
                                return;
                            }
                        }
                    }
                    // nexttasks grows across entries. If predecessor A already holds "Review" and
                    // the current entry's task name is "Audit", A's nexttasks becomes
                    // "Review,Audit". The name comes from taskName set by checkTaskType.
                    String nextTasks = preTaskEntry.getString("nexttasks");
                    if (StringUtils.isEmpty(nextTasks)) {
                        nextTasks = taskEntry.getJSONObject("tasktype").getString("taskName");
                    } else {
                        nextTasks = nextTasks + "," + taskEntry.getJSONObject("tasktype").getString("taskName");
                    }
                    preTaskEntry.put("nexttasks", nextTasks);
                    // Uses the id written into the predecessor's tasktype by checkTaskType.
                    Long preTaskId = preTaskEntry.getJSONObject("tasktype").getLong("id");
                    idString.append(preTaskId).append(",");
                    collection.add(preTaskId);
                }
                // importprop "id" makes the pretasks field import by the id value written next
                // instead of by number. deleteCharAt drops the trailing comma, so "101,102,"
                // becomes "101,102".
                preTasks.put("importprop", "id");
                preTasks.put("id", idString.deleteCharAt(idString.length() - 1).toString());
                taskEntry.put("preTaskCollection", collection);
            }
        }
    }

    /**
     * Resolves each entry's comma-separated datainsightschema numbers through the caller's
     * number2DataInsightMap. Unknown or disabled numbers cancel but only skip that number, so
     * every bad number in every entry is reported. The entry's insightSchemaCollection is still
     * written and holds the ids of the enabled schemas only. Entries without a schema number are
     * skipped and get no collection.
     */
    public static void checkDataInsight(BeforeImportDataEventArgs e, Map<String, DynamicObject> number2DataInsightMap) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject dataInsight = childBillEntity.getJSONObject(i).getJSONObject("datainsightschema");
            if (dataInsight == null || StringUtils.isEmpty(dataInsight.getString("number"))) {
                continue;
            }
            ArrayList<Long> collection = new ArrayList<>();
            for (String number : dataInsight.getString("number").split(",")) {
                DynamicObject dataInsightObj = number2DataInsightMap.get(number);
                if (dataInsightObj == null) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案不存在",
                            "TaskRule4ImptEditHelper_16", "ssc-task-business", new Object[0]), number));
                    continue;
                }
                if (!dataInsightObj.getBoolean("enable")) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案已禁用",
                            "TaskRule4ImptEditHelper_17", "ssc-task-business", new Object[0]), number));
                    continue;
                }
                collection.add(dataInsightObj.getLong("id"));
            }
            childBillEntity.getJSONObject(i).put("insightSchemaCollection", collection);
        }
    }

    /**
     * Requires entryentityfield to exist, its fieldconfiguration values to be unique, and the ORG
     * and APPLIER keys of TaskFieldConfigEnum to be among them. When bindbill.id is set, each
     * entry's source field is then resolved against the bind bill's metadata, looking up
     * sourcefieldnumber first and sourcefieldname otherwise. The entry is rewritten with the
     * matched key and display name. Configuration "80" also requires a base-data property.
     */
    public static void checkFieldEntity(BeforeImportDataEventArgs e) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray fieldEntity = row.getJSONArray("entryentityfield");
        if (fieldEntity == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写字段映射分录",
                    "TaskRule4ImptEditHelper_23", "ssc-task-business", new Object[0]));
            return;
        }
        boolean org = false, applier = false;
        // A HashSet also records null, so two entries without a fieldconfiguration count as
        // duplicates.
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < fieldEntity.size(); i++) {
            String fieldConfiguration = fieldEntity.getJSONObject(i).getString("fieldconfiguration");
            if (TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfiguration)) {
                org = true;
            } else if (TaskFieldConfigEnum.APPLIER.getFieldKey().equals(fieldConfiguration)) {
                applier = true;
            }
            if (set.contains(fieldConfiguration)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：字段映射分录存在重复字段",
                        "TaskRule4ImptEditHelper_24", "ssc-task-business", new Object[0]), fieldConfiguration));
                return;
            }
            set.add(fieldConfiguration);
        }
        if (!org) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为[组织]的分录",
                    "TaskRule4ImptEditHelper_25", "ssc-task-business", new Object[0]));
            return;
        }
        if (!applier) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为[申请人]的分录",
                    "TaskRule4ImptEditHelper_26", "ssc-task-business", new Object[0]));
            return;
        }
        // The id is missing when checkTaskBill has not run or cancelled on an unknown bind bill.
        // The metadata checks are then skipped without adding another message.
        if (row.getJSONObject("bindbill").getString("id") == null) {
            return;
        }
        String bindBill = row.getJSONObject("bindbill").getString("number");
        // Null means metadata parsing threw; the cause is in the log.
        HashMap<String, Property> proName2Property = createPropertyMap(bindBill);
        if (proName2Property == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：解析来源单据属性时报错，请校验单据页面是否正常",
                    "TaskRule4ImptEditHelper_27", "ssc-task-business", new Object[0]), bindBill));
            return;
        }
        for (int i = 0; i < fieldEntity.size(); i++) {
            JSONObject entry = fieldEntity.getJSONObject(i);
            String sourceFieldName = entry.getString("sourcefieldname");
            String sourceFieldNumber = entry.getString("sourcefieldnumber");
            Property property;
            // Both lookups use the same map, where keys and display names sit side by side. A
            // display name that equals another property's key can therefore resolve to either,
            // depending on which was put last.
            if (StringUtils.isNotBlank(sourceFieldNumber)) {
                property = proName2Property.get(sourceFieldNumber);
            } else {
                property = proName2Property.get(sourceFieldName);
            }
            if (property == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称或编码[%s]不存在于源单据中",
                        "TaskRule4ImptEditHelper_28", "ssc-task-business", new Object[0]), StringUtils.isNotBlank(sourceFieldNumber) ? sourceFieldNumber : sourceFieldName));
                return;
            }
            if ("80".equals(entry.getString("fieldconfiguration")) && !property.isBaseData()) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称[%s]不符合任务量系数的要求",
                        "TaskRule4ImptEditHelper_29", "ssc-task-business", new Object[0]), sourceFieldName));
                return;
            }
            // Normalizes the entry: a match on display name "Company" writes back the key, e.g.
            // "org". For a sub-property, the name written is the sub-property's own display name
            // without its parent's prefix.
            entry.put("sourcefieldnumber", property.getNumber());
            entry.put("sourcefieldname", property.getName());
        }
    }

    /**
     * Resolves each entry's comma-separated articheckpointconfig numbers against check points
     * created by this sharing center, cached under "checkPointMap". The first unknown or disabled
     * number cancels and returns. Otherwise the field is switched to import by id, and the entry
     * gets checkPointCollection. Entries without a number are skipped.
     */
    public static void checkCheckPoint(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2CheckPoint = (Map<String, DynamicObject>) formShowParameter.getCustomParam("checkPointMap");
        if (number2CheckPoint == null) {
            DynamicObject[] checkPoints = BusinessDataServiceHelper.load("task_checkpoint", "id,number,enable",
                    new QFilter("createorg", "=", sscId).toArray());
            number2CheckPoint = Arrays.stream(checkPoints).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("checkPointMap", number2CheckPoint);
        }
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject checkPoint = childBillEntity.getJSONObject(i).getJSONObject("articheckpointconfig");
            if (checkPoint == null || StringUtils.isEmpty(checkPoint.getString("number"))) {
                continue;
            }
            ArrayList<Long> collection = new ArrayList<>();
            StringBuilder idString = new StringBuilder();
            for (String number : checkPoint.getString("number").split(",")) {
                DynamicObject checkPointObj = number2CheckPoint.get(number);
                if (checkPointObj == null) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项不存在",
                            "TaskRule4ImptEditHelper_18", "ssc-task-business", new Object[0]), number));
                    return;
                }
                if (!checkPointObj.getBoolean("enable")) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项已禁用",
                            "TaskRule4ImptEditHelper_19", "ssc-task-business", new Object[0]), number));
                    return;
                }
                idString.append(checkPointObj.getLong("id")).append(",");
                collection.add(checkPointObj.getLong("id"));
            }
            checkPoint.put("importprop", "id");
            // Example: "CP1,CP2" resolving to ids 7 and 9 writes "7,9" after the trailing comma is
            // dropped.
            checkPoint.put("id", idString.deleteCharAt(idString.length() - 1).toString());
            childBillEntity.getJSONObject(i).put("checkPointCollection", collection);
        }
    }

    /**
     * Requires an externalerp number that names an existing, enabled bas_extenderp record, and
     * writes that record's id into the row's externalerp object. Each failure cancels with row
     * index 0 and returns.
     */
    public static void checkBizSystem(BeforeImportDataEventArgs e, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, DynamicObject> number2ExtSystem = (Map<String, DynamicObject>) formShowParameter.getCustomParam("extSystemMap");
        if (number2ExtSystem == null) {
            // A null filter loads every bas_extenderp record, not only those of this sharing
            // center. The map is cached under "extSystemMap".
            DynamicObjectCollection checkPoints = QueryServiceHelper.query("bas_extenderp", "id,number,enable", null);
            number2ExtSystem = checkPoints.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("extSystemMap", number2ExtSystem);
        }
        JSONObject extSystem = ((JSONObject) e.getSourceData()).getJSONObject("externalerp");
        if (extSystem == null || StringUtils.isEmpty(extSystem.getString("number"))) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写所属系统",
                    "TaskRule4ImptEditHelper_20", "ssc-task-business", new Object[0]));
            return;
        }
        DynamicObject extSystemObj = number2ExtSystem.get(extSystem.getString("number"));
        if (extSystemObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统不存在",
                    "TaskRule4ImptEditHelper_21", "ssc-task-business", new Object[0]), extSystem.getString("number")));
            return;
        }
        if (!extSystemObj.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统已禁用",
                    "TaskRule4ImptEditHelper_22", "ssc-task-business", new Object[0]), extSystem.getString("number")));
            return;
        }
        extSystem.put("id", extSystemObj.getLong("id"));
    }

    /**
     * Flattens every entity of the bill's metadata, header and entries alike, into one map. Each
     * kept property is reachable both by its display name and by its key, and both point to a
     * Property with the same content. Locale, primary key, entry and flex properties are skipped.
     * Base-data properties are flagged true and their referenced type's properties are added with
     * dotted prefixes. A later entity's property replaces an earlier one under the same key or
     * display name. Any exception returns null, which checkFieldEntity reports to the user.
     */
    public static HashMap<String, Property> createPropertyMap(String billNumber) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
            HashMap<String, Property> proName2Property = new HashMap<>();
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    if (prop instanceof DynamicLocaleProperty || prop instanceof PKFieldProp || prop instanceof EntryProp || prop instanceof FlexProp) {
                        continue;
                    }
                    if (prop instanceof BasedataProp) {
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(), prop.getDisplayName().toString(), true));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(), true));
                        putSubPropertyIntoMap(proName2Property, prop);
                    } else {
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(), prop.getDisplayName().toString(), false));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(), false));
                    }
                }
            }
            return proName2Property;
        } catch (Exception e) {
            log.error("Error on parsing property of metadata " + billNumber, e);
            return null;
        }
    }

    /**
     * Adds the properties of the type referenced by a base-data property under
     * "parentDisplay.subDisplay" and "parentKey.subKey". Both keys point to
     * Property(parentKey.subKey, subDisplay, false). Example: base data "org", shown as "Company",
     * with sub-property "number", shown as "Code", adds "Company.Code" and "org.number".
     * Exceptions are logged and swallowed, so entries added before the failure remain and
     * createPropertyMap still returns its map. The cast to DynamicComplexProperty relies on the
     * caller passing only BasedataProp values.
     */
    public static void putSubPropertyIntoMap(HashMap<String, Property> proName2Property, IDataEntityProperty property) {
        try {
            String namePrefix = property.getDisplayName().toString() + '.';
            String numberPrefix = property.getName() + '.';
            String name = ((DynamicComplexProperty) property).getComplexType().getName();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    if (prop instanceof DynamicLocaleProperty || prop instanceof PKFieldProp) {
                        continue;
                    }
                    proName2Property.put(namePrefix + prop.getDisplayName().toString(), new Property(numberPrefix + prop.getName(), prop.getDisplayName().toString(), false));
                    proName2Property.put(numberPrefix + prop.getName(), new Property(numberPrefix + prop.getName(), prop.getDisplayName().toString(), false));
                }
            }

        } catch (Exception e) {
            log.error("Error on parsing sub property of metadata", e);
        }
    }

    /**
     * Value stored in the map from createPropertyMap. number is the property key, dotted for
     * sub-properties, and name is its display name. isBaseData marks top-level base-data fields
     * and is what configuration "80" in checkFieldEntity requires. putSubPropertyIntoMap always
     * creates it false.
     */
    private static class Property {
        String number;
        String name;
        boolean isBaseData;

        /**
         * Leaves name null, so getName returns null for instances made this way.
         */
        public Property(String number, boolean isBaseData) {
            this.number = number;
            this.isBaseData = isBaseData;
        }

        public Property(String number, String name, boolean isBaseData) {
            this.number = number;
            this.name = name;
            this.isBaseData = isBaseData;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public boolean isBaseData() {
            return isBaseData;
        }
    }
}
