/*
 * Helpers for the distribution flow: a batch post-distribution hook, a per-group workload snapshot
 * for one user, and two checks on a task record. afterDisBatch runs the task list through an
 * IAfterDisService proxy built around the built-in IAfterDisServiceImpl and registered under the
 * afterDisExt name. getWordLoad4CurUserInPerGroup combines the user's enabled group memberships
 * with the user's processing tasks, giving each group a task upper limit and a current task count.
 */
package kd.ssc.task.disRebuild.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl;

/**
 * 其他的工具类
 */
public class OtherUtil {

    private static final Log log = LogFactory.getLog(OtherUtil.class);

    /**
     * 分配完成后的批量处理
     */
    public static void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList) {
        // A null or empty list skips the hook entirely, so no service is invoked with nothing to
        // process.
        if(disTaskList == null || disTaskList.isEmpty()){
            return;
        }

        // Any exception from the service is logged and swallowed, so a failure here is not
        // propagated to the caller.
        try {
            IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
            PluginProxy<IAfterDisService> pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
            // The lambda returns null because the callback is expected to produce a value; nothing
            // from afterDisBatch itself is kept.
            pluginProxy.callReplaceIfPresent(service -> {
                service.afterDisBatch(disType, disTaskList);
                return null;
            });
        } catch (Exception e) {
            log.error("任务分配后批量处理报错", e);
        }
    }

    /**
     * 获得此人每个组的负荷度
     */
    public static Map<Long, WorkerStatusPojo> getWordLoad4CurUserInPerGroup(long userId) {
        // 获得此人的组
        DynamicObjectCollection userGroups = QueryServiceHelper.query("task_usergroup",
                "id,entryentity.curtasknum_e",
                new QFilter("enable", "=", EnableStatusEnum.Enable.getValue())
                        .and("entryentity.userfield", "=", userId)
                        .and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue()).toArray());
        // Only a null result short-circuits here; an empty collection falls through, and the loop
        // then yields an empty map.
        if (userGroups == null) {
            return Collections.emptyMap();
        }
        // 获得 此人处理中的 任务信息
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue())
                .and(new QFilter("personid", "=", userId));
        // The workload state filter is optional; when WorkLoadUtil returns null, every processing
        // task of the user counts.
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if (stateExFilter != null) {
            disedTKFilter.and(stateExFilter);
        }
        DynamicObjectCollection processingTasks = QueryServiceHelper.query("task_task", "id,usergroup",
                new QFilter[]{disedTKFilter});
        // Tasks are bucketed by usergroup id so each group's count is a map lookup. A task whose
        // group is not among userGroups is never counted.
        Map<Long, List<DynamicObject>> group2Tasks = processingTasks.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("usergroup")));

        // 计算 某人的负荷度
        Map<Long, WorkerStatusPojo> rtnMap = new HashMap<>(userGroups.size());
        for (DynamicObject userGroup : userGroups) {
            Long gId = userGroup.getLong("id");
            WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
            workerStatusPojo.setUserGroupId(gId);
            // The limit is read from the queried entry row, which the filter restricted to this
            // user. Example: a group with limit 10 and three processing tasks gives taskUpper 10
            // and taskTotal 3, while a group with no tasks gets taskTotal 0.
            workerStatusPojo.setTaskUpper(userGroup.getInt("entryentity.curtasknum_e"));
            List<DynamicObject> tasks = group2Tasks.get(gId);
            workerStatusPojo.setTaskTotal(tasks != null ? tasks.size() : 0);

            rtnMap.put(gId, workerStatusPojo);
        }
        return rtnMap;
    }

    // ************************************************ 判断 *******************************************************

    public static boolean isUpImageTask(DynamicObject disTask){
        // 任务池状态是否为待上传影像
        String poolType = disTask.getString("pooltype");
        return TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType);
    }

    /**
     * A sample library id above zero marks a quality task; an id of 0 or below means it is not
     * one.
     */
    public static boolean isQualityTask(DynamicObject disTask){
        // 是否质检任务
        long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
        return sampleLibraryId > 0;
    }

}
