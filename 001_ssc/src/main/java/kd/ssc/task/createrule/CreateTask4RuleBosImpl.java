/*
 * Runs after a bill operation and creates shared tasks for each bill that succeeded. The bill type
 * and operation key must both appear in configuration sets held in the distributed cache; those
 * sets are rebuilt from task_taskbill and task_taskbill_child when the cache is empty. For each
 * bill id, the code loads the effective task_taskbill matching the bill's number, then the child
 * rules with the current operation key, and creates one task per rule through ErpFactory. execute
 * sets billTypeKey and operationKey. getCreateRules sets billType before createTask reads it, so
 * createTask relies on that call order.
 */
package kd.ssc.task.createrule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.ErpFactory;

/**
 * 描述：操作规则中，根据操作中是否可创建任务来判断在执行存暂提操作后是否创建共享任务的实现类
 */
public class CreateTask4RuleBosImpl implements IOperationTask {
    private String billTypeKey; // 单据标识
    private String operationKey; // 单据操作标识
    /**
     * Set by getCreateRules on each createTask call and read in its rule loop.
     */
    private DynamicObject billType;
    private static final Log log = LogFactory.getLog(CreateTask4RuleBosImpl.class);

    public void execute(OperationContext context, DynamicObject[] colls, OperationResult operationResult) {
        // 获取单据标识
        log.error("操作创建共享任务：" + context.getEntityTypeId()+","+context.getOperationKey());
        this.billTypeKey = context.getEntityTypeId();

        // Bill types not bound to any task rule leave early, before any per-bill database work.
        if (billTypeKey == null || !getCachedBillTypeSet().contains(billTypeKey)) {
            // 没有在任务规则中配置的，直接返回
            return;
        }

        // 获取该操作标识
        this.operationKey = context.getOperationKey();
        if (this.operationKey == null || !getCachedOperationSet().contains(this.operationKey)) {
            // 该操作不是能创建共享任务的操作，直接返回
            return;
        }

        // 遍历结果集，对每张操作成功的单据执行创建任务
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // No success list means there is nothing to create.
        if(successPkIds == null) {
            return;
        }
        successPkIds.forEach(result -> {
            Object billID = result.toString();
            try {
                // Each bill is handled separately, so an exception for one bill is logged and the
                // remaining bills still run.
                createTask(billID);
            }catch(Exception e){
                log.error("创建共享平台任务出错：" + e.getMessage(), e);
            }
        });
    }

    public void createTask(Object billID) {
        // Rules are reloaded for every bill. This throws when no effective bill type matches, and
        // execute catches that per bill.
        DynamicObject[] createrules = getCreateRules(billTypeKey, this.operationKey);
        if (createrules == null) {
            // 规则分录集合为空，直接返回
            return;
        }
        for (DynamicObject createrule : createrules) {
            DynamicObject taskType = ((DynamicObject) createrule.get("tasktype"));
            Object executeOprtObject = createrule.get("executeoprtnumber");
            long taskTypeID = Long.parseLong(taskType.get("id").toString());
            // billType was just set by getCreateRules, so every rule uses the same bill type id.
            long billTypeID = Long.parseLong(billType.get("id").toString());
            // 创建任务
            ErpFactory.getCreateTask4Rule(null).createTask(taskTypeID, billTypeID, billID.toString(), 0L, executeOprtObject.toString(),"",0L);
        }
        return;
    }

    private Set<String> getCachedOperationSet() {
        Set<String> operationSet;
        // 先检查缓存中是否有单据操作标识集合
        String jsonOperation = SscDistributeCache.get("ssc-task-operation");
        // 若缓存中有
        if(!StringUtils.isEmpty(jsonOperation)){
            // The cached JSON is turned back into a HashSet without querying the database.
            operationSet = SerializationUtils.fromJsonString(jsonOperation,HashSet.class);
        }else{
            // 缓存中无，对'task_taskbill_child'表进行过滤，并将操作标识放入Set集合
            DynamicObjectCollection ruleColl = ORM.create().query("task_taskbill_child",
                    "id,taskoprtnumber", new QFilter[0]);
            operationSet = new HashSet<>();
            for (DynamicObject rule : ruleColl) {
                String taskoprtnumber = rule.getString("taskoprtnumber");
                if(!StringUtils.isEmpty(taskoprtnumber)){
                    operationSet.add(taskoprtnumber);
                }
            }
            // Both save and submit are always allowed. Because of this the set is never empty, so
            // its JSON is always cached.
            operationSet.add("save");
            operationSet.add("submit");

            String jsonString = "";
            if(operationSet != null && operationSet.size() > 0) {
                jsonString = SerializationUtils.toJsonString(operationSet);
            }

            // 将数据存入缓存
            SscDistributeCache.put("ssc-task-operation", jsonString);
        }
        return operationSet;
    }

    private Set<String> getCachedBillTypeSet() {
        Set<String> billTypeSet;
        // 先检查缓存中是否有单据类型集合
        String jsonBillType = SscDistributeCache.get("ssc-task-billtype");
        // 若缓存中有
        if(!StringUtils.isEmpty(jsonBillType)){
            billTypeSet = SerializationUtils.fromJsonString(jsonBillType,HashSet.class);
        }else{
            // 缓存中无，进行查询，放入Set集合
            DynamicObjectCollection billtypecoll = ORM.create().query("task_taskbill",
                    "id,bindbill.number", new QFilter[0]);

            billTypeSet = new HashSet<>();
            for(DynamicObject billtype : billtypecoll){
                String billtypenumber = billtype.getString("bindbill.number");
                // The number is added as read, without an empty check as in the operation set.
                billTypeSet.add(billtypenumber);
            }

            String jsonString = "";
            // With no task_taskbill rows an empty string is cached, which isEmpty treats as
            // missing, so the next call queries again.
            if(billTypeSet != null && billTypeSet.size() > 0) {
                jsonString = SerializationUtils.toJsonString(billTypeSet);
            }
            // 将数据存入缓存
            SscDistributeCache.put("ssc-task-billtype", jsonString);
        }
        return billTypeSet;
    }

    /**
     * 通过编码获取到单据类型的ID，根据这个ID再来获取相应的规则ID
     */
    private DynamicObject[] getCreateRules(String bindBillTypeKey, String operationKey) {
        ORM orm = ORM.create();
        // Only effective bill types whose bound bill number matches are considered; queryOne
        // returns a single row.
        this.billType = orm.queryOne("task_taskbill", "id,entryentity.id,entryentity.childpkid", new QFilter[]{
                new QFilter("bindbill.number", "=", bindBillTypeKey),
                new QFilter("effective", "=", Boolean.TRUE)});

        if (this.billType == null) {
            throw new KDException(
                    String.format(ResManager.loadKDString("操作创建任务：未找到任一生效的业务单据。进入共享失败的业务单据类型为：%s",
                                    "CreateTask4RuleBosImpl_0", "ssc-task-common", new Object[0]),
                            bindBillTypeKey));
        }

        DynamicObjectCollection entryentity = (DynamicObjectCollection) this.billType.get("entryentity");
        // A bill type without entries yields null, and createTask then creates nothing.
        if ((entryentity == null) || (entryentity.size() == 0)) {
            return null;
        }
        long[] ids = new long[entryentity.size()];
        int i = 0;
        for (DynamicObject entry : entryentity) {
            // Each entry's childpkid is the id of a task_taskbill_child rule row.
            ids[(i++)] = Long.parseLong(entry.getString("childpkid"));
        }

        // Keeps only this bill type's rules whose taskoprtnumber equals the current operation.
        DynamicObject[] createRules = BusinessDataServiceHelper.load("task_taskbill_child", "id,tasktype,ssc,taskoprtnumber,executeoprtnumber", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("taskoprtnumber", "=", operationKey)});
        if ((createRules != null) && (createRules.length > 0)) {
            return createRules;
        }
        return null;
    }
}
