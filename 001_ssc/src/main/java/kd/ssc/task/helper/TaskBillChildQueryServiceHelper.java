/*
 * Looks up the image classification numbers configured for a bill type and task group in two
 * queries. The first reads task_taskbill for the child record id of the entry whose task type
 * matches. The second reads task_taskbill_child for that record's non-null datainsightschema
 * values and collects their numbers. An empty list comes back when either id is null, but null
 * comes back when no matching configuration or no classification row is found.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskBillChildQueryServiceHelper {
    
    private static final Log log = LogFactory.getLog(TaskBillChildQueryServiceHelper.class);

    /**
     * 根据任务分组获取配置的影像分类
     * 
     * @param taskTypeId  任务分组
     * @param billTypeId 单据类型id
     * @return 影像分类编码列表
     */
    public static List<String> listTaskBillChildIdiSchema(Long billTypeId, Long taskTypeId) {
        //待办任务关联影像为空
        List<String> schemaList = new ArrayList<>(8);
        if(taskTypeId == null || billTypeId == null){
            log.error("kd.ssc.task.helper.TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema#Exception: taskTypeId or billTypeId is null");
            return schemaList;
        }
        //查询任务配置
        String entityName = "task_taskbill";
        String selectFields = "id,entryentity.childpkid as childpkid";
        QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
        QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeId);
        // Both filters apply together, and the single row returned by queryOne supplies the
        // childpkid used below.
        DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[] { billTypeFilter, taskTypeFilter });
        if (dynObjCol == null) {
            return null;
        }
        Long childpkid = dynObjCol.getLong("childpkid");
        // 根据子档pkid查询影像分类
        QFilter filter = new QFilter("id", "=", childpkid);
        // Rows without a datainsightschema value are excluded, so every number added to the list
        // belongs to a set classification.
        QFilter filter1 = QFilter.isNotNull("datainsightschema.FBasedataId");
        DynamicObjectCollection dataInsightSchemaConf = QueryServiceHelper.query("task_taskbill_child",
                "datainsightschema.FBasedataId as datainsightschema,datainsightschema.FBasedataId.number as datainsightschemanumber", new QFilter[] { filter, filter1 });
        if (dataInsightSchemaConf == null || dataInsightSchemaConf.size() == 0) {
            return null;
        }
        // Each returned row contributes one classification number; two configured classifications
        // yield a two-element list.
        for (DynamicObject conf : dataInsightSchemaConf) {
            schemaList.add(conf.getString("datainsightschemanumber"));
        }
        return schemaList;
    }

}
