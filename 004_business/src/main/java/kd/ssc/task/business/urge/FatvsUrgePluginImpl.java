/*
 * Decides, for each workflow execution id passed in by the urge framework, whether that execution
 * may be urged. execute validates the context first, then buildResult runs two queries:
 * wf_execution rows give each parentid's non-zero currenttaskid, and task_task rows whose assignid
 * matches those task ids. An execution maps to true only when its current task id appears as an
 * assignid in task_task. Keys in the result are Long execution ids and values are Booleans.
 */
package kd.ssc.task.business.urge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.fatvs.urge.IFatvsUrgeAttribPlugin;
import kd.bos.ext.fi.fatvs.urge.UrgePluginContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class FatvsUrgePluginImpl implements IFatvsUrgeAttribPlugin {

    /**
     * Used by execute to record the incoming context and the outgoing result.
     */
    private static final Log log = LogFactory.getLog(FatvsUrgePluginImpl.class);

    /**
     * 指派ID
     */
    private final static String ASSIGN_ID = "assignid";

    /**
     * 源对象
     */
    private final static String SOURCE_OBJ_NUM = "wf_execution";

    /**
     * 属性类型
     */
    private final static String ATTRIB_TYPE = "radiofield";

    /**
     * 统一处理流程
     * <p>
     * 只有存在taskId ，并且 指派ID有效，且返回true 可催办
     * taskId与源对象id唯一对应关系
     */
    @Override
    public Map<Object, Object> execute(UrgePluginContext urgePluginContext) {
        log.info("urgePluginContext :" + urgePluginContext);

        // Throws before any query runs, so an unsupported source object, an unsupported field type
        // or an empty id list never reaches the database.
        checkUrgeContextValue(urgePluginContext);

        Map<Object,Object> resultMap = buildResult(urgePluginContext);

        log.info("resultMap ：" + resultMap);

        return resultMap;
    }

    /**
     * 构建返回结果
     */
    private Map<Object, Object> buildResult(UrgePluginContext urgePluginContext) {

        // 源对象id (实例id)
        Set<Long> wfExecutionIds = urgePluginContext.getSourceobjIds().stream().map(id -> Long.valueOf(id + "")).collect(Collectors.toSet());

        // 流程实例ID -> 指派ID
        Map<Long, Long> wfAssignIdMap = queryWfAssignId(wfExecutionIds);

        // 流程指派id 存在的任务
        Set<Long> existTaskAssignId = getExistTaskAssignId(wfAssignIdMap);

        Map<Object, Object> resultMap = new HashMap<>(16);
        // Duplicate input ids collapse in the set, so each gets one entry. Example: with ids {101,
        // 102}, if 101 has current task 9 and task_task holds assignid "9", the result is
        // {101=true, 102=false}.
        for (Long wfExecutionId : wfExecutionIds) {
            // 可能为null
            Long currentTaskId = wfAssignIdMap.get(wfExecutionId);
            // 已完成
            if (currentTaskId == null) {
                // No row with a non-zero current task was found for this execution.
                resultMap.put(wfExecutionId, Boolean.FALSE);
            } else {
                boolean existTask = existTaskAssignId.contains(currentTaskId);
                resultMap.put(wfExecutionId, existTask);
            }
        }
        return resultMap;
    }

    /**
     * 校验催办参数
     */
    private void checkUrgeContextValue(UrgePluginContext urgePluginContext) {

        String sourceobjNum = urgePluginContext.getSourceobjNum();
        // 源对象num不支持
        if (!StringUtils.equals(sourceobjNum, SOURCE_OBJ_NUM)) {
            // Only the wf_execution source object is accepted.
            throw new KDException(ResManager.loadKDString("源对象仅支持流程实例",
                    "FatvsUrgePluginImpl_0",
                    "ssc-task-business", new Object[0]));
        }
        // 字段类型不支持
        String attribType = urgePluginContext.getAttribType();
        // Only the radiofield attribute type is accepted, matching the Boolean values this plugin
        // returns.
        if (!StringUtils.equals(attribType, ATTRIB_TYPE)) {
            throw new KDException(ResManager.loadKDString("字段类型仅支持布尔类型",
                    "FatvsUrgePluginImpl_1",
                    "ssc-task-business", new Object[0]));
        }
        // 源对象ID 为空
        List<Object> sourceobjIds = urgePluginContext.getSourceobjIds();
        // An empty id list is rejected here rather than yielding an empty result.
        if (CollectionUtils.isEmpty(sourceobjIds)) {
            throw new KDException(ResManager.loadKDString("业务对象id集合不允许为空",
                    "FatvsUrgePluginImpl_2",
                    "ssc-task-business", new Object[0]));
        }
    }

    /**
     * 查询当前流程指派id关系
     *
     * @param wfExecutionIds 流程实例id
     * @return <流程实例ID , 当前任务ID>
     */
    private Map<Long, Long> queryWfAssignId(Set<Long> wfExecutionIds) {

        QFilter qFilter = new QFilter("parentid", "in", wfExecutionIds);
        // Zero task ids are filtered out in the query. When several rows share a parentid, the
        // toMap merge keeps the first currenttaskid returned.
        QFilter taskIdFilter = new QFilter("currenttaskid", "!=", 0L);

        // 获取流程实例
        DynamicObjectCollection wfProcessIns = QueryServiceHelper.query(SOURCE_OBJ_NUM, "parentid,currenttaskid",
                new QFilter[]{qFilter, taskIdFilter});
        // 流程实例
        if (CollectionUtils.isEmpty(wfProcessIns)) {
            // With no rows the map is empty, so buildResult marks every execution false.
            return new HashMap<>(8);
        }
        // 流程实例ID , 当前任务id
        return wfProcessIns.stream().collect(Collectors.toMap(instance -> instance.getLong("parentid"), instance -> instance.getLong("currenttaskid"), (first, second) -> first));
    }

    /**
     * Returns the task ids that exist as assignid values in task_task. The ids are compared as
     * strings, so they are converted to String for the filter and parsed back to Long afterwards.
     */
    private Set<Long> getExistTaskAssignId(Map<Long, Long> wfAssignIds) {
        // Skips the task query when no execution has a current task.
        if (CollectionUtils.isEmpty(wfAssignIds)) {
            return new HashSet<>();
        }
        Set<String> assignIdSet = wfAssignIds.values().stream().map(String::valueOf).collect(Collectors.toSet());
        QFilter qFilter = new QFilter(ASSIGN_ID, "in", assignIdSet);
        // 任务实例
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", ASSIGN_ID, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(tasks)) {
            return new HashSet<>(8);
        }
        // A non-numeric assignid would make Long.valueOf throw NumberFormatException. Repeated
        // assignids collapse in the set.
        return tasks.stream().map(task -> task.getString(ASSIGN_ID)).map(Long::valueOf).collect(Collectors.toSet());
    }
}
