/*
 * Collects tasks waiting to be assigned and routes them to people in the shared-service center
 * through several entry points: automatic batch assignment, manual assignment of one task against
 * given rules, manual batch handover to a chosen user group and user, moving auto-audit tasks back
 * to manual assignment, retry of a failed assignment, and a user asking for tasks. Each entry
 * point first builds a DisRequestCtx holding the prepared data, rules, plugin lists and
 * parameters. It then passes that context to Distribution4DifferentSSC, Distribution4Redist,
 * Distribution4Ask or Distribution4MonitorRetry. The manual handover path instead edits the task
 * itself, guarded by a per-task lock, and runs the notify, save, state-change and after-assignment
 * plugins in that order.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IDataPrepareService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.business.service.credit.CreditDelayService;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CreditDelayDis;
import kd.ssc.task.dis.CusDisRule;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.HisTaskDisRule;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkLoad;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.disenum.MatchRulePluginTypeEnum;
import kd.ssc.task.disRebuild.disenum.TaskAttributeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.INotifyWfServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.IStateChangeServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.ITaskSaveServiceImpl;
import kd.ssc.task.disRebuild.service.impl.before.IDataPrepareServiceImpl;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.service.distask.WorkLoadService;

public class Distribution {

    private static final Log log = LogFactory.getLog(Distribution.class);

    /**
     * Shared fixed pool of four threads; in asynchronous automatic assignment each SSC's batch
     * becomes one job here, so at most four SSCs are assigned at the same time and the rest queue.
     */
    private static final ThreadPool pool = ThreadPools.newFixedThreadPool("SSC_Task_Distribution", 4);

    /**
     * Entry point for automatic assignment: fetches candidate tasks grouped by SSC id, builds one
     * base context over all of them, then derives a per-SSC context and runs each group either
     * inline (sync true) or on the pool.
     */
    public static void autoDistribution(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {

        log.info("自动分配开始");
        long begin = System.currentTimeMillis();

        Map<Long, List<DynamicObject>> disTaskMap = getSscUnDisTaskMap(unDisFilter, disTaskSource);

        long end = System.currentTimeMillis();
        log.info("自动分配，准备数据时间：" + (end - begin));

        // getSscUnDisTaskMap returns an empty map when nothing is found, so this normally ends the
        // run with no context built; the null check only guards the return value.
        if(disTaskMap == null || disTaskMap.isEmpty()) {
            return;
        }

        List<DynamicObject> allTasks = new ArrayList<>();
        disTaskMap.forEach((k,v)-> allTasks.addAll(v));

        // The base context prepares history rules, credit levels, workload, quality jobs and rules
        // once for the tasks of every SSC, so that the per-SSC contexts below can share them
        // instead of querying again.
        DisRequestCtx baseCtx = constructDisRequestCtx4AutoDisBase(allTasks);

        try {
            for (Map.Entry<Long, List<DynamicObject>> entry:disTaskMap.entrySet()) {
                List<DynamicObject> unDisTaskList = entry.getValue();
                if(CollectionUtils.isEmpty(unDisTaskList)) {
                    continue;
                }
                //构造上下文
                DisRequestCtx ctx = constructDisRequestCtx4AutoDis(entry.getKey(), baseCtx);
                List<Long> taskIdSet = unDisTaskList.stream().map(p -> p.getLong("id"))
                        .collect(Collectors.toList());

                //不同sscid任务分别执行，非同步时放入线程池
                Distribution4DifferentSSC distribution4DifferentSSC = new Distribution4DifferentSSC(entry.getKey(), ctx, taskIdSet);
                // In synchronous mode the SSC groups run one after another on the caller's thread,
                // and an exception from one group stops the loop and skips the groups after it.
                if (sync) {
                    distribution4DifferentSSC.run();
                } else {
                    pool.execute(distribution4DifferentSSC);
                }
            }
        } catch (Exception e) {
            // Only failures raised on this thread are caught here, such as context building or a
            // synchronous run; an exception thrown inside a job already handed to the pool does
            // not reach this block.
            log.error("自动分配异常", e);
        }
        log.info("自动分配结束");
    }

    /**
     * Assigns one task against the rules passed in and returns the mapping produced by
     * Distribution4Redist; any Throwable, including a missing task or no usable rule, is recorded
     * as a monitor exception for the task and the empty map is returned instead.
     */
    public static Map<Long, Set<Long>> manualDistribution(long disTaskId, DynamicObject[] rules, boolean isRectification,
                                                List<Long> errRuleDyns) {

        //构造路由上下文
        Map<Long, Set<Long>> rtn = Collections.emptyMap();
        try {
            DisRequestCtx ctx = constructDisRequestCtx4ManualDis(disTaskId, rules);

            //执行分配逻辑
            rtn = Distribution4Redist.matchAllRule4Single(ctx, disTaskId, isRectification, errRuleDyns);

        }catch (Throwable e) {
            DisExceptionUtil.saveMonitorException(disTaskId, DisTypeEnum.MANUAL_DIS, e);
        }


        return rtn;
    }



    /**
     * Hands each given task straight to userGroup and userId without rule matching; returns the
     * ids that went through, in input order, and the after-assignment batch step sees only those
     * tasks.
     */
    public static List<Long> manualDisTaskDeal4Batch(Long userGroup, Long userId, List<DynamicObject> taskDynList) {

        //执行一系列特殊逻辑:更新用户组、人员、状态、pooltype
        List<Long> successTaskIds = new ArrayList<>(taskDynList.size());

        boolean isRobertGroup = UserGroupUtil.isRobotGroup(userGroup);
        List<DynamicObject> disTaskList = new ArrayList<>(16);
        // One ProxyPOJO is shared across the whole batch and passed to each plugin step of every
        // task.
        ProxyPOJO proxy = new ProxyPOJO();
        for (DynamicObject task:taskDynList) {
            try {
                //取全量数据
                DynamicObject taskAllInfo = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "task_task");

                boolean result = manualDisTaskDeal4Single(userGroup,userId,taskAllInfo,isRobertGroup,proxy);
                if(result) {
                    successTaskIds.add((Long) task.getPkValue());
                    disTaskList.add(taskAllInfo);
                }

            }catch (Exception e){
                long taskId = (Long)task.getPkValue();
                // A failed task, for example one whose lock is held elsewhere, is recorded with
                // its id and skipped; the loop goes on with the remaining tasks.
                DisExceptionUtil.saveMonitorException(taskId, DisTypeEnum.MANUAL_DIS, e);
            }
        }

        //批量分配后处理
        OtherUtil.afterDisBatch(DisTypeEnum.MANUAL_DIS,disTaskList);
        return successTaskIds;

    }

    /**
     * 自动审核的任务转人工分配
     */
    public static List<Long> trans2Redist(Map<Long, DecisionResult> taskDecisionResult){
        // Any exception from the redistribution is logged and swallowed, so the caller receives
        // the ids that succeeded before the failure, possibly none.
        List<Long> successTaskIds = new ArrayList<>(taskDecisionResult.size());
        try {
            trans2Redistribute(taskDecisionResult, successTaskIds);
        }catch (Exception e) {
            log.error("自动审核转人工分配失败",e);
        }
        return successTaskIds;
    }

    private static void trans2Redistribute(Map<Long, DecisionResult> taskDecisionResult, List<Long> successTaskIds) {
        // Ids with no stored task are simply absent from the loaded map; if none load at all there
        // is nothing to do.
        Map<Long, DynamicObject> taskMap = buildTaskMap(taskDecisionResult.keySet());
        if(taskMap.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> taskGroupBySSCMap = buildTaskGroupBySSCMap(taskMap);
        //循环执行分配
        for (Map.Entry<Long, List<DynamicObject>> entry:taskGroupBySSCMap.entrySet()) {
            Long sscid = entry.getKey();
            List<DynamicObject> taskList = entry.getValue();
            //初始化请求上下文,重点是构造内存规则
            DisRequestCtx ctx = constructDisRequestCtx4TransRedist(sscid,taskList);
            for(DynamicObject task:taskList) {
                Long taskId = (Long)task.getPkValue();
                // The decision's error text is kept on the task as innermsg, cut to its first 2000
                // characters, so a 2500-character message keeps characters 0 to 1999 and a null or
                // empty one is stored unchanged.
                String innerMsg = taskDecisionResult.get(taskId).getErrorInfo();
                if(!StringUtils.isEmpty(innerMsg) && innerMsg.length()>2000) {
                    innerMsg = innerMsg.substring(0,2000);
                }
                task.set("innermsg",innerMsg);
                ctx.setDisTaskId(taskId);
                ctx.setDisTask(task);
                //执行分配逻辑
                boolean result = Distribution4Redist.distribute4Single(ctx,taskId);
                if(result) {
                    successTaskIds.add(taskId);
                }
            }
        }
    }

    /**
     * Serves a user asking for up to taskNum tasks in one SSC: loads every candidate task of that
     * SSC, builds a context limited to the rules of the user's groups, and lets Distribution4Ask
     * pick the tasks for that user.
     */
    public static List<Long> askTaskDistribution(Long userId, Long sscid, int taskNum) {
        long begin = System.currentTimeMillis();
        List<DynamicObject> allTaskIds = getAllTask(sscid);
        //初始化请求上下文,重点是构造内存规则
        DisRequestCtx ctx = constructDisRequestCtx4AskTask(userId,sscid,allTaskIds);
        long end = System.currentTimeMillis();
        log.info("主动获取，当前操作的用户：" + userId + " 满足条件的任务数：" + allTaskIds.size() + " 数据构建时间：" + (end - begin));
        // The candidates are passed on as task ids; the full entities are used only while building
        // the context.
        return Distribution4Ask.distribute4GivenUser(ctx,
                allTaskIds.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toList()), taskNum);
    }

    private static boolean manualDisTaskDeal4Single(Long userGroupId, Long userId, DynamicObject task,
                                                    boolean isRobertGroup,ProxyPOJO proxy) {
        // Runs the handover for one task under the task's mutex; returns true when all steps
        // finish, and any step that throws propagates to the caller after the mutex is released.
        long taskId = (long)task.getPkValue();

        //加锁
        boolean locked = getLock(taskId);

        if(!locked) {
            //获取锁失败
            throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(),getSyncError(taskId)));
        }

        try {
            //任务转换用户组、用户、状态、pooltype
            Map<String, Object> oldState = transDyn(userGroupId, userId, task, isRobertGroup);
            //1.通知工作流
            notifyWf(task,proxy);
            //2.保存
            saveTask(task,proxy);
            //3.状态变更
            stateChange(task,oldState,proxy);
            //4.分配后处理
            afterDisSingle(task,proxy);

        } finally {
            //释放锁
            releaseLock(taskId);
        }
        return true;
    }


    /**
     * Replays a recorded failure for one task: disType selects an automatic-assignment context or
     * a move-to-manual context built from this single task, and any other type returns false
     * without doing anything.
     */
    public static boolean retryDistribution(long taskId, int disType) {

        DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");

        List<DynamicObject> allTasks = new ArrayList<>(8);
        allTasks.add(disTask);
        long sscId = disTask.getLong("sscid.id");
        DisRequestCtx ctx;
        if(DisTypeEnum.AUTO_DIS.getValue()==disType) {
            // The base context is built from a list holding only this task, so the prepared data
            // covers just this one.
            DisRequestCtx baseCtx = constructDisRequestCtx4AutoDisBase(allTasks);
            ctx = constructDisRequestCtx4AutoDis(sscId, baseCtx);

        }else if(DisTypeEnum.NOPASS_DIS.getValue()==disType) {
            ctx = constructDisRequestCtx4TransRedist(sscId,allTasks);
        }else {
            return false;
        }
        ctx.setDisTaskId(taskId);
        ctx.setDisTask(disTask);

        return Distribution4MonitorRetry.distribute4Single(ctx, taskId);
    }



    private static String getBizError(long taskId) {
        // Builds the localized "task assignment error" message with the task id in place of %s.
        return String.format(ResManager.loadKDString("任务分配异常，任务id：%s", "CoreDistributionSyncWrapper_2",
                "ssc-task-formplugin", new Object[0]), taskId);
    }

    private static String getNotExistBizError(long taskId) {
        // Localized message used when the task to assign no longer exists.
        return String.format(ResManager.loadKDString("找不到待分配任务，任务id：%s", "Distribution_0",
                "ssc-task-formplugin", new Object[0]), taskId);
    }

    private static String getNotExistRuleError() {
        // Localized message used when no assignment rule applies to the current user or request.
        return ResManager.loadKDString("找不到适合当前用户的分配规则，请检查分配规则设置", "Distribution_1",
                "ssc-task-formplugin", new Object[0]);
    }


    /**
     * 分配后处理插件
     */
    private static void afterDisSingle(DynamicObject task, ProxyPOJO proxy) {

        // Uses the proxy's after-assignment plugin when it has one; otherwise a PluginProxy
        // wrapping the default implementation is made for this call only, and it is not stored
        // back on the proxy.
        PluginProxy<IAfterDisService> pluginProxy = proxy.getAdPluginProxy();
        if (pluginProxy == null) {
            IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
            pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
        }

        // callReplaceIfPresent lets a plugin registered under the extension key above stand in for
        // the default implementation; the handover is always passed as a manual assignment.
        pluginProxy.callReplaceIfPresent(plugin -> {
                IAfterDisService service = (IAfterDisService) plugin;
                service.afterDisSingle(DisTypeEnum.MANUAL_DIS, task,true);
               return null;
        });
    }

    /**
     * 状态变更
     */
    private static void stateChange(DynamicObject task, Map<String,Object> oldState, ProxyPOJO proxy){

        // Same pattern as the other plugin steps: the proxy's state-change plugin or a new default
        // wrapper, invoked with the task and its pre-handover values.
        PluginProxy<IStateChangeService> pluginProxy = proxy.getStPluginProxy();
        if (pluginProxy == null) {
            IStateChangeService iStateChangeService = new IStateChangeServiceImpl();
            pluginProxy = PluginProxy.create(iStateChangeService, IStateChangeService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.stateChangeExt");
        }
        pluginProxy.callReplaceIfPresent(plugin -> {
            IStateChangeService service = (IStateChangeService) plugin;
            service.stateChange(DisTypeEnum.MANUAL_DIS, task, true, oldState);
            return null;
        });
    }

    /**
     * 保存任务
     */
    private static void saveTask(DynamicObject task, ProxyPOJO proxy) {

        // Save step: the proxy's save plugin or a default wrapper made for this call; manual
        // handovers reach storage only through this step.
        PluginProxy<ITaskSaveService> pluginProxy = proxy.getSvPluginProxy();
        if (pluginProxy == null) {
            ITaskSaveService iTaskSaveService = new ITaskSaveServiceImpl();
            pluginProxy = PluginProxy.create(iTaskSaveService, ITaskSaveService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.saveTaskExt");
        }
        pluginProxy.callReplaceIfPresent(plugin -> {
            ITaskSaveService service = (ITaskSaveService) plugin;
            service.saveTask(DisTypeEnum.MANUAL_DIS, task, true);
            return null;
        });
    }

    /**
     * 通知工作流
     */
    private static void notifyWf(DynamicObject task, ProxyPOJO proxy) {

        // Workflow notification step, run before saving: the proxy's plugin or a default wrapper
        // made for this call.
        PluginProxy<INotifyWfService> pluginProxy = proxy.getNfPluginProxy();
        if(pluginProxy==null) {
            INotifyWfService iNotifyWfService = new INotifyWfServiceImpl();
            pluginProxy = PluginProxy.create(iNotifyWfService, INotifyWfService.class,
                    "kd.ssc.task.disRebuild.core.CoreDistribution.notifyWfExt");
        }
        pluginProxy.callReplaceIfPresent(plugin -> {
            INotifyWfService service = (INotifyWfService) plugin;
            service.notifyWf(DisTypeEnum.MANUAL_DIS, task, true);
            return null;
        });

    }



    /**
     * 获取符合筛选条件的待分配任务，合并所有插件的结果返回
     * @param unDisFilter 获取的公共筛选条件
     */
    private static List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {

        //此处使用插件扩展，根据企业实际情况改变获取任务的方式

        IDataPrepareService iDataPrepareService = new IDataPrepareServiceImpl();

        // A plugin registered under this key can replace how candidate tasks are fetched; without
        // one the default IDataPrepareServiceImpl runs with the same filter and source.
        PluginProxy<IDataPrepareService> pluginProxy = PluginProxy.create(iDataPrepareService, IDataPrepareService.class,
                "kd.ssc.task.disRebuild.engine.Distribution.prepareDataExt");

        // The proxy returns one list per plugin that ran, and the lists are merged below.
        List<List<DynamicObject>> allPluginResult = pluginProxy.callReplaceIfPresent(plugin -> {
            IDataPrepareService service = (IDataPrepareService) plugin;
            return service.prepareData(unDisFilter, disTaskSource);
        });
        //处理插件结果
        List<DynamicObject> allTaskList = new ArrayList<>(16);
        // Null or empty plugin results are skipped, so the method always returns a list, possibly
        // empty, and never null.
        if (!CollectionUtils.isEmpty(allPluginResult)) {
            for (List<DynamicObject> itemList : allPluginResult) {
                if (!CollectionUtils.isEmpty(itemList)) {
                    allTaskList.addAll(itemList);
                }
            }
        }
        return allTaskList;
    }

    /**
     * 属性变更，拿前人数据留存
     */
    private static Map<String,Object> transDyn(Long userGroupId,Long userId,DynamicObject task,boolean isRobertGroup){

        // Records the task's group, person, state and pool type before they are overwritten, plus
        // the new person under allocatedpersonid, so the state-change step can compare old with
        // new.
        Map<String,Object> oldState = new HashMap<>();

        //手工分配前用户组、用户、状态、pooltype
        oldState.put("usergroup",task.getLong("usergroup.id"));
        long oldPersonId = task.getLong("personid.id");
        oldState.put("personid",oldPersonId);
        oldState.put("state",task.getString("state"));
        oldState.put("pooltype",task.getString("pooltype"));
        oldState.put("allocatedpersonid",userId);

        task.set("usergroup",userGroupId);
        long sampleLib = task.getLong("qualitysamplelibrary.id");

        // A task linked to a quality sample library counts as a quality check, and the new person
        // is then also stored as orignalperson.
        boolean isQuality = sampleLib>0;
        task.set("personid",userId);
        if(isQuality){
            task.set("orignalperson",userId);
        }
        //接收时间：如果手工分配，转出人和接收人不一样，接收人接收时间要更新为当前时间
        Date date = new Date();
        // The receive time is reset only when the person really changes; handing a task back to
        // its current holder keeps its old receive time.
        if(!userId.equals(oldPersonId)) {
            task.set("receivetime",date);
        }

        String curPoolType = task.getString("pooltype");
        // Only tasks still waiting in the to-be-assigned pool get a new state: quality tasks
        // become checking, others become waiting for audit and get a first receive time if they
        // never had one. Tasks already in another pool keep their state.
        if(TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)){
            if(isQuality){
                task.set("state", TaskStateEnum.CHECKING.getValue());
            }else{
                task.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
                //第一次分配时间不能丢
                Object firstreceivetime = task.get("firstreceivetime");
                if(firstreceivetime ==null){
                    task.set("firstreceivetime",date);
                }
            }
        }
        // Whatever pool the task came from, after a manual handover it is in the processing pool,
        // and it is processed automatically exactly when the target group is a robot group.
        task.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        task.set("autoprocess",isRobertGroup);
        // The matched rule is cleared because this assignment did not come from a rule.
        task.set("matchrule",0L);

        return oldState;
    }

    private static String getSyncError(long taskId) {
        // Localized message for a task whose assignment is already in progress.
        return String.format(ResManager.loadKDString("任务正在被分配，任务id：%s", "CoreDistributionSyncWrapper_1",
                "ssc-task-formplugin", new Object[0]), taskId);
    }


    /**
     * 获取锁
     */
    private static boolean getLock(long taskId){
        // The check and the put run under a distributed lock on the task, so two callers cannot
        // both see the task as free and both take the lock. One that cannot get it in time finds
        // the task being distributed.
        try (DLock lock = DLock.create("ssc/task/task_task/distribution/" + taskId, "任务分配加锁" + taskId)) {
            // tryLock waits up to 4000 ms for the distributed lock. The lock is closed when the
            // try block ends, so the lasting mutex is the cache entry, which stays until
            // releaseLock removes it.
            if(!lock.tryLock(4000) || MutexCacheHelper.containsMutexCache4Dist(taskId)) {
                //获取锁失败，已经存在
                return false;
            }else {
                //加锁
                MutexCacheHelper.putMutexCache4Dist(taskId);
                return true;
            }
        }
    }

    /**
     * 释放锁
     */
    private static void releaseLock(long taskId){
        //释放锁
        MutexCacheHelper.removeMutexCache4Dist(taskId);
    }


    /**
     * task按照sscid分到同一个map中
     */
    private static Map<Long,List<DynamicObject>> buildTaskGroupBySSCMap(Map<Long,DynamicObject> taskMap) {

        Map<Long, List<DynamicObject>> rtnMap = new HashMap<>();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Tasks are grouped by their SSC id; the order inside each list follows the iteration
            // order of the HashMap passed in.
            List<DynamicObject> taskList = rtnMap.computeIfAbsent(value.getLong("sscid.id"), k -> new ArrayList<>());
            taskList.add(value);
        }
        return rtnMap;
    }

    /**
     * 根据任务id，构造task实体map
     */
    private static Map<Long, DynamicObject> buildTaskMap(Set<Long> taskIdSet) {

        // The empty object only supplies the full task_task type, so load returns entities with
        // every field, not a selected subset.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_task");
        //取全量
        DynamicObject[] taskDos =
                BusinessDataServiceHelper.load(taskIdSet.toArray(),dynamicObject.getDynamicObjectType());
        if(taskDos==null || taskDos.length==0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> taskMap = new HashMap<>(taskIdSet.size());
        for (DynamicObject task:taskDos) {
            // Keyed by primary key; ids not found in storage are simply left out.
            taskMap.put((long)task.getPkValue(),task);
        }
        return taskMap;
    }


    /**
     * 构造转人工分配的请求上下文DisRequestCtx
     * 特别说明：传入的taskList假定为同一个sscid
     */
    private static DisRequestCtx constructDisRequestCtx4TransRedist(long sscid, List<DynamicObject> taskList) {

        // Reuses the automatic context built from these tasks, then marks it as a move-to-manual
        // assignment so that later steps treat it differently.
        DisRequestCtx requestCtx = constructDisRequestCtx4AutoDis(sscid,taskList);
        requestCtx.setDisType(DisTypeEnum.NOPASS_DIS);
        return requestCtx;
    }


    /**
     * 初始化请求上下文,重点在于构造内存规则
     * 主动获取
     * allTaskIds 可分配的任务
     */
    private static DisRequestCtx constructDisRequestCtx4AskTask(Long userId, Long sscId, List<DynamicObject> allTaskIds) {
        long begin = System.currentTimeMillis();
        // The candidate list is turned into an array once and shared by every preparing component
        // below.
        DynamicObject[] unDisTaskcol = allTaskIds.toArray(new DynamicObject[0]);

        DisRequestCtx disRequestCtx = new DisRequestCtx();

        disRequestCtx.setSscid(sscId);

        disRequestCtx.setDisType(DisTypeEnum.MANUAL_GET);

        //当前操作的用户
        disRequestCtx.setUserId(userId);

        //所有的质检任务
        Set<Long> qualityTaskIdSet = Arrays.stream(unDisTaskcol).filter(p -> p.getLong("qualitysamplelibrary.id") > 0)
                .map(p -> p.getLong("id")).collect(Collectors.toSet());
        // Quality tasks are recognised by a positive quality sample library id.
        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        //2.1历史分配规则
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(unDisTaskcol);
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();

        //把上下文设置进去
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        //2.2申请单级别
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(unDisTaskcol);
        applyCreditLevel.prepareData();
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);

        //2.3指定来源单据类型
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();
        disRequestCtx.setSourceBillMatch(billCusFilter);

        //2.4工作量、工作流候选人
        WorkLoadService workLoad = loadWorkLoadService();
        // The repulse rule is cleared before prepareData, and workflow candidates are prepared
        // after the workload so that both cover the same candidate tasks.
        workLoad.setRobortRepulseRule(null);
        workLoad.prepareData();
        workLoad.prepareWorkflowPersons(unDisTaskcol);

        disRequestCtx.setWorkload(workLoad);

        //2.5质检工作组负责人
        QulityJob qulityJob = new QulityJob(unDisTaskcol);
        qulityJob.prepareData();
        disRequestCtx.setQualityJob(qulityJob);

        //任务分配规则，用户所在用户组下的规则
        ArrayList<CusDisrulePojo> cusDisRuleList = getDisRules(sscId, userId);
        // When the user belongs to no enabled group, or the groups have no enabled rules for this
        // SSC, asking for tasks fails at once with a "no matching rule" error.
        if (cusDisRuleList == null || cusDisRuleList.isEmpty()) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(),
                    getNotExistRuleError()));
        }

        // Rules are keyed by id, and if the same id appears twice the first one is kept.
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));
        disRequestCtx.setRuleInfos(cusDisRulePojoMap);

        //机器人人员组
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        disRequestCtx.setRobertGroup(robertGroup);

        // Unlike the automatic path, this context gets the user's per-group worker status but no
        // group-to-person map.
        ProxyPOJO proxy = new ProxyPOJO();

        disRequestCtx.setProxy(proxy);

        //审核插件的加载
        Map<String, List<MatchRuleService>> allAuditPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        //质检插件的加载
        Map<String, List<MatchRuleService>> allQualityPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        //根据用户所在的所有组进行缓存
        Map<Long, WorkerStatusPojo> group2WorkerStatusPojo = OtherUtil.getWordLoad4CurUserInPerGroup(userId);
        disRequestCtx.setGroup2WorkerStatusPojo(group2WorkerStatusPojo);
        //获取参数信息
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        long end = System.currentTimeMillis();
        log.info("主动获取，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }

    /**
     * 构造手工分配上下文,重点在于构造内存规则
     */
    private static DisRequestCtx constructDisRequestCtx4ManualDis(Long disTaskId, DynamicObject[] rules) {

        // Checking existence first gives a clear business error instead of failing later on a
        // missing task.
        boolean isExisted = QueryServiceHelper.exists("task_task", disTaskId);
        if(!isExisted) {
            throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(),
                    getNotExistBizError(disTaskId)));
        }
        long begin = System.currentTimeMillis();
        DynamicObject disTask = BusinessDataServiceHelper.loadSingle(disTaskId, "task_task");

        long sscId = disTask.getLong("sscid.id");
        //初始化请求上下文,重点是构造内存规则
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.MANUAL_DIS);

        //2.1历史分配规则
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(new DynamicObject[]{disTask});
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();

        //把上下文设置进去
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        //待分配任务的所有质检任务
        Set<Long> qualityTaskIdSet = new HashSet<>();
        // The quality set holds this task's id only when it is a quality task, and is empty
        // otherwise.
        if(disTask.getLong("qualitysamplelibrary.id")>0) {
            qualityTaskIdSet.add(disTaskId);
        }

        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        //2.5质检工作组负责人
        QulityJob qulityJob = new QulityJob(new DynamicObject[]{disTask});
        qulityJob.prepareData();
        disRequestCtx.setQualityJob(qulityJob);

        // Rules come from the caller's rule objects, not from storage; an empty result fails with
        // the same "no matching rule" error as asking for tasks.
        List<CusDisrulePojo> cusDisRuleList = CusDisrulePojo.buildDisRulePOJOListExcludeGroups(rules);
        if(cusDisRuleList==null||cusDisRuleList.isEmpty()) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(),
                    getNotExistRuleError()));
        }

        // Duplicate rule ids keep the first entry.
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));
        disRequestCtx.setRuleInfos(cusDisRulePojoMap);

        //2.2申请单级别
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(new DynamicObject[]{disTask});
        applyCreditLevel.prepareData();
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);

        //2.3指定来源单据类型
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();
        disRequestCtx.setSourceBillMatch(billCusFilter);

        //审核插件的加载
        Map<String, List<MatchRuleService>> allAuditPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        //质检插件的加载
        Map<String, List<MatchRuleService>> allQualityPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        //获取参数信息
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        long end = System.currentTimeMillis();
        log.info("手工分配，规则准备时间：" + (end - begin));

        return disRequestCtx;
    }

    /**
     * 初始化请求上下文,重点在于构造内存规则
     * unDisTaskList 可分配的任务
     */
    private static DisRequestCtx constructDisRequestCtx4AutoDis(Long sscId, List<DynamicObject> unDisTaskList) {
        // Builds a base context from this list, then narrows it to one SSC; used by the
        // move-to-manual path.
        DisRequestCtx disRequestCtx = constructDisRequestCtx4AutoDisBase(unDisTaskList);

        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.AUTO_DIS);

        Map<Long, CusDisrulePojo> cusDisRulePojoMap = disRequestCtx.getRuleInfos();
        if(cusDisRulePojoMap!=null){
            Map<Long, CusDisrulePojo> newCusDisRulePojoMap = new HashMap<>();
            for (Map.Entry<Long, CusDisrulePojo> entry:cusDisRulePojoMap.entrySet()) {
                // Only rules whose SSC id equals sscId remain, for example rules of SSC 1 and 2
                // with sscId 2 keep only those of SSC 2. A base context without rules keeps a null
                // rule map.
                if(sscId.equals(entry.getValue().getSscId())) {
                    newCusDisRulePojoMap.put(entry.getKey(),entry.getValue());
                }
            }
            disRequestCtx.setRuleInfos(newCusDisRulePojoMap);
        }
        //机器人人员组
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        disRequestCtx.setRobertGroup(robertGroup);

        // This replaces the proxy the base context already set with a new one.
        ProxyPOJO proxy = new ProxyPOJO();

        disRequestCtx.setProxy(proxy);
        //审核插件的加载
        Map<String, List<MatchRuleService>> allAuditPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        //质检插件的加载
        Map<String, List<MatchRuleService>> allQualityPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        //获取参数信息
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        return disRequestCtx;
    }



    /**
     * 基于公共上下文，构造指定sscid的自动分配请求上下文
     */
    private static DisRequestCtx constructDisRequestCtx4AutoDis(Long sscId, DisRequestCtx baseCtx) {

        // Builds a per-SSC context for automatic assignment on top of the shared base context.
        DisRequestCtx disRequestCtx = new DisRequestCtx();

        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.AUTO_DIS);

        // The values prepared by the base context are handed on, so the costly preparation runs
        // once per automatic run rather than once per SSC.
        disRequestCtx.setQualityTaskIds(baseCtx.getQualityTaskIds());

        disRequestCtx.setReturnMatchRulePojos(baseCtx.getReturnMatchRulePojos());

        disRequestCtx.setApplyCreditLevel(baseCtx.getApplyCreditLevel());

        //指定来源单据类型
        disRequestCtx.setSourceBillMatch(baseCtx.getSourceBillMatch());

        //2.4工作流候选人和工作量
        disRequestCtx.setWorkload(baseCtx.getWorkload());

        //用户组与人员映射
        disRequestCtx.setGroupInfos(baseCtx.getGroupInfos());

        //2.5质检工作组负责人
        disRequestCtx.setQualityJob(baseCtx.getQualityJob());


        // Rules prepared for all SSCs are narrowed to those of this SSC, as in the list-based
        // variant.
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = baseCtx.getRuleInfos();
        if(cusDisRulePojoMap!=null){
            Map<Long, CusDisrulePojo> newCusDisRulePojoMap = new HashMap<>();
            for (Map.Entry<Long, CusDisrulePojo> entry:cusDisRulePojoMap.entrySet()) {
                if(sscId.equals(entry.getValue().getSscId())) {
                    newCusDisRulePojoMap.put(entry.getKey(),entry.getValue());
                }
            }
            disRequestCtx.setRuleInfos(newCusDisRulePojoMap);
        }

        //机器人人员组
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        disRequestCtx.setRobertGroup(robertGroup);

        // The base context's proxy is shared by every SSC context of the run.
        disRequestCtx.setProxy(baseCtx.getProxy());

        //审核插件的加载
        Map<String, List<MatchRuleService>> allAuditPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        //质检插件的加载
        Map<String, List<MatchRuleService>> allQualityPluginMap = loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        //获取参数信息
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        return disRequestCtx;
    }


    /**
     * 初始化请求上下文,重点在于构造内存规则
     * unDisTaskList 可分配的任务
     */
    private static DisRequestCtx constructDisRequestCtx4AutoDisBase(List<DynamicObject> unDisTaskList) {
        // Prepares the data shared by all automatic-style contexts; SSC id, assignment type, robot
        // group, plugins and parameters are left for the callers to set.
        long begin = System.currentTimeMillis();
        DynamicObject[] unDisTaskcol = unDisTaskList.toArray(new DynamicObject[0]);

        DisRequestCtx disRequestCtx = new DisRequestCtx();

        //所有的质检任务
        Set<Long> qualityTaskIdSet = Arrays.stream(unDisTaskcol).filter(p -> p.getLong("qualitysamplelibrary.id") > 0)
                .map(p -> p.getLong("id")).collect(Collectors.toSet());
        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        //2.1历史分配规则
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(unDisTaskcol);
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();

        // History assignment records for these tasks are stored as return match rules, for use by
        // later matching.
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        //2.2申请单级别
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(unDisTaskcol);
        applyCreditLevel.prepareData();
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);

        //2.3指定来源单据类型
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();
        disRequestCtx.setSourceBillMatch(billCusFilter);

        //2.4工作流候选人和工作量
        WorkLoadService workLoad = loadWorkLoadService();
        workLoad.setRobortRepulseRule(null);
        workLoad.prepareData();
        // Workflow candidates are prepared only for the given tasks, after the general workload
        // data.
        workLoad.prepareWorkflowPersons(unDisTaskcol);

        disRequestCtx.setWorkload(workLoad);

        //用户组与人员映射
        Map<Long, Set<Long>> groupInfoMap = loadAllGroupInfoMap(workLoad);
        disRequestCtx.setGroupInfos(groupInfoMap);

        //2.5质检工作组负责人
        QulityJob qulityJob = new QulityJob(unDisTaskcol);
        qulityJob.prepareData();
        disRequestCtx.setQualityJob(qulityJob);

        // 2.6分配规则
        CusDisRule cusDisRule = new CusDisRule(applyCreditLevel, billCusFilter, workLoad
                ,null, qulityJob);
        cusDisRule.prepareData();
        List<CusDisrulePojo> cusDisRuleList = cusDisRule.getCusDisRuleList();
        // If no rule is found the rule map stays unset, and the per-SSC builders then skip
        // filtering.
        if(!CollectionUtils.isEmpty(cusDisRuleList)) {
            Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                    .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v,(p1,p2)-> p1));
            disRequestCtx.setRuleInfos(cusDisRulePojoMap);
        }
        //初始代理对象
        ProxyPOJO proxy = new ProxyPOJO();

        disRequestCtx.setProxy(proxy);
        long end = System.currentTimeMillis();
        log.info("自动分配，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }

    /**
     * 加载CreditDelayService的实现（task_interfaceconfig中启用的实现类）
     */
    private static CreditDelayService loadCreditDelayService(DynamicObject[] unDisTaskcol) {

        // Uses the implementation named in the first enabled task_interfaceconfig row for this
        // interface if there is one, otherwise the built-in CreditDelayDis; a class that cannot be
        // loaded or created aborts with a reflection error.
        DynamicObjectCollection creditDelayDisCollection = getImplementClass("CreditDelayService");
        CreditDelayService creditDelayService = new CreditDelayDis();
        if(!CollectionUtils.isEmpty(creditDelayDisCollection)) {
            try {
                String value = (String) creditDelayDisCollection.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                creditDelayService = (CreditDelayService) aClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution: 反射CreditDelayService实现类异常", e);
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                        ResManager.loadKDString("反射CreditDelayService实现类异常！", "ExceptionTaskReflect_0",
                                "ssc-task-common", new Object[0]));
            }
        }

        // The base filter covers tasks in the to-be-assigned or waiting-for-image pools that are
        // neither recycled nor waiting for manual assignment.
        QFilter poolTypeFil = new QFilter("pooltype",
                "in", new String[]{TaskPoolTypeEnum.TO_BE_DIS.getValue(), TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()});

        QFilter recycleFil = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());

        QFilter manualDisFil = new QFilter("state","!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());

        QFilter taskBaseFilter = poolTypeFil.and(manualDisFil).and(recycleFil);
        creditDelayService.setTaskBaseFilter(taskBaseFilter);

        // prepareData runs after the filter and the task array are set, since it works from both.
        creditDelayService.setUnDisTaskCol(unDisTaskcol);
        creditDelayService.prepareData();
        return creditDelayService;
    }


    /**
     * 加载WorkLoad的实现接口
     * 会查询接口表取启用的实现类
     */
    private static WorkLoadService loadWorkLoadService() {
        // Same lookup as loadCreditDelayService: the first enabled configured implementation, or
        // the built-in WorkLoad when none is configured.
        DynamicObjectCollection workLoadServices = getImplementClass("WorkLoadService");
        WorkLoadService workLoad = new WorkLoad();
        if (!CollectionUtils.isEmpty(workLoadServices)) {
            try {
                String value = (String) workLoadServices.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                workLoad = (WorkLoadService) aClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution: 反射WorkLoadService实现类异常", e);
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                        ResManager.loadKDString("反射WorkLoadService实现类异常！", "ExceptionTaskReflect_2",
                                "ssc-task-common", new Object[0]));
            }
        }
        return workLoad;
    }

    /**
     * 按CreditDelayService过滤任务
     */
    private static List<DynamicObject> delay(List<DynamicObject> taskList) {
        // Null or empty lists are returned as given; otherwise only tasks accepted by the
        // credit-delay service's match remain.
        if (!CollectionUtils.isEmpty(taskList)) {
            DynamicObject[] disTaskDos = taskList.toArray(new DynamicObject[0]);
            // The service is prepared over the whole list before match is called on each task.
            CreditDelayService creditDelayService = loadCreditDelayService(disTaskDos);
            taskList = taskList.stream().filter(creditDelayService::match).collect(Collectors.toList());
        }
        return taskList;
    }

    /**
     * 主动获取可以分配的任务
     */
    private static List<DynamicObject> getAllTask(Long sscid) {
        // Candidates for asking are any tasks of this SSC that the data-preparation step returns
        // for the ask source.
        QFilter sscFilter = new QFilter("sscid","=",sscid);
        return prepareData(sscFilter, DisTaskSourceEnum.GET_DIS_1);
    }

    /**
     * 拿某一个接口的实现列表
     */
    private static DynamicObjectCollection getImplementClass(String className) {
        // Only enabled rows are read, and only their implementation class names.
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        QFilter qFilter2 = new QFilter("interfacename", "=", className);
        return QueryServiceHelper.query("task_interfaceconfig", "implementname", new QFilter[]{qFilter1, qFilter2});
    }

    /**
     * 加载分配相关的插件：系统能力、个性化规则、用户组、特定人
     */
    private static Map<String,List<MatchRuleService>> loadMatchRuleService(DisRequestCtx disRequestCtx,
                                                        TaskAttributeEnum taskAttributeEnum) {


        // All four plugin-type keys are present from the start, so callers find a list for each
        // type even when nothing is configured.
        Map<String,List<MatchRuleService>> matchRuleServiceMap = new HashMap<>(8);

        matchRuleServiceMap.put(MatchRulePluginTypeEnum.SYSTEM.getValue(),new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.RULE.getValue(),new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.GROUP.getValue(),new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.USER.getValue(),new ArrayList<>(8));
        //根据插件分配属性去加载插件
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        //按照逗号方式
        QFilter qFilter2 = new QFilter("attribute", "like", "%,"+taskAttributeEnum.getValue()+",%");

        // Sorted by plugin type and then sequence, so each type's list keeps the configured
        // sequence order.
        DynamicObject[] matchRulePluginDos = BusinessDataServiceHelper.load("task_matchruleplugin",
                "id,ssc,plugintype,attribute,pluginpath",
                new QFilter[]{qFilter1, qFilter2}, "plugintype asc,pluginseq asc");
        if(matchRulePluginDos!=null && matchRulePluginDos.length>0) {
            //加载actual实现
            for (DynamicObject matchRulePluginDo : matchRulePluginDos) {
                String pluginType = matchRulePluginDo.getString("plugintype");
                String pluginPath = matchRulePluginDo.getString("pluginpath");
                //动态加载插件
                try {
                    Class<?> aClass = Class.forName(pluginPath);
                    MatchRuleService matchRuleService = (MatchRuleService) aClass.newInstance();
                    // Each plugin instance is bound to the context it will match for.
                    matchRuleService.setRequestCtx(disRequestCtx);
                    List<MatchRuleService> matchRulePluginList =
                            matchRuleServiceMap.computeIfAbsent(pluginType, k -> new ArrayList<>(8));
                    matchRulePluginList.add(matchRuleService);
                    matchRuleServiceMap.put(pluginType, matchRulePluginList);

                } catch (Exception e) {
                    //这里的异常只记日志，不收集异常也不提示用户
                    log.error("kd.ssc.task.disRebuild.engine.Distribution.loadMatchRuleService: 反射MatchRuleService实现类异常", e);
                }
            }
        }
        return matchRuleServiceMap;
    }

    /**
     * 待分配的数据，按sscid分组
     */
    private static Map<Long, List<DynamicObject>> getSscUnDisTaskMap(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        log.info("kd.ssc.task.disRebuild.engine.Distribution.getSscUnDisTaskMap:开始获取待分配任务");

        // Candidates come from prepareData, which already merges every data-preparation plugin's
        // result.
        List<DynamicObject> allTaskList = prepareData(unDisFilter,disTaskSource);

        Map<Long, List<DynamicObject>> sscTaskMap = new HashMap<>(8);
        if(CollectionUtils.isEmpty(allTaskList)) {
            return sscTaskMap;
        }
        // Only automatic assignment runs the credit-delay filter; other sources keep every fetched
        // task.
        if(disTaskSource.getValue()==DisTaskSourceEnum.AUTO_DIS_1.getValue()) {
            //自动分配时按CreditDelayService过滤
            allTaskList = delay(allTaskList);
        }

        // The filter may remove every task, and the result is then the empty map.
        if(CollectionUtils.isEmpty(allTaskList)) {
            return sscTaskMap;
        }

        // Grouping by the task's SSC id is what lets autoDistribution build one context and one
        // run per SSC.
        for (DynamicObject taskDo:allTaskList) {
            Long sscId = taskDo.getLong("sscid.id");
            List<DynamicObject> taskList = sscTaskMap.computeIfAbsent(sscId, k -> new ArrayList<>(16));
            taskList.add(taskDo);
        }
        return sscTaskMap;
    }

    /**
     * 一次性加载所有用户组和人员之间的映射
     */
    private static Map<Long, Set<Long>> loadAllGroupInfoMap(WorkLoadService workLoad) {

        Map<Long, Set<Long>> groupInfoMap = new HashMap<>(8);
        Map<Long, List<WorkerStatusPojo>> groupPersonMap = workLoad.getGroupPersonMap();
        // A workload without group data gives an empty map, not null.
        if (groupPersonMap == null || groupPersonMap.size() == 0) {
            return groupInfoMap;
        }
        for (Map.Entry<Long, List<WorkerStatusPojo>> entry : groupPersonMap.entrySet()) {

            Long userGroupId = entry.getKey();

            List<WorkerStatusPojo> workerStatusPojoList = entry.getValue();
            if (!CollectionUtils.isEmpty(workerStatusPojoList)) {
                Set<Long> userIdSet = new HashSet<>(8);
                // Duplicate users within a group collapse into one entry of the set.
                for (WorkerStatusPojo workerStatusPojo : workerStatusPojoList) {
                    userIdSet.add(workerStatusPojo.getUserId());
                }
                groupInfoMap.put(userGroupId, userIdSet);
            }

        }
        return groupInfoMap;
    }

    private static ArrayList<CusDisrulePojo> getDisRules(Long sscId, Long userId) {
        // No group means no rules, and null is returned so the ask path raises its "no matching
        // rule" error.
        List<Long> groupIDs = getGroupIncludeCurrentUser(userId);
        if (groupIDs.isEmpty()) {
            return null;
        }

        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();

        // Rules are limited to this SSC and to rules whose user-group entries mention one of the
        // user's groups, together with the enabled-rule filter, and sorted by priority.
        QFilter userFilter = new QFilter("entryentity1.usergroup", "in", groupIDs).and(new QFilter("ssccenter", "=", sscId));
        DynamicObject[] taskDisRules = BusinessDataServiceHelper.load("task_disrule",
                "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,entryentity.billtype.externalerp.number,"
                        + "entryentity.filterrulejson_tag,entryentity.filterrulejson,"
                        + "entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,entryentity1.orgrange,entryentity1.usergroup",
                new QFilter[]{userFilter, disruleEnbaleQFilter}
                , "priority");




        // The groups are passed along so the rules built keep the user's groups in view.
        return CusDisrulePojo.buildDisRulePOJOListIncludeGroups(taskDisRules,groupIDs);

    }


    private static List<Long> getGroupIncludeCurrentUser(long userId) {
        ORM orm = ORM.create();
        // Selects task_usergroup ids by userFilter, which finds groups that list the user in their
        // entries, with the group enable and entry use-status conditions chained onto it.
        QFilter userFilter = new QFilter("entryentity.userfield", "=", userId);
        userFilter.and("enable","=", EnableStatusEnum.Enable.getValue())
                .and("entryentity.usestatus","=",EnableStatusEnum.Enable.getValue());
        List<Long> groupIDs = new ArrayList<>();
        try(DataSet groupDS = orm.queryDataSet(Distribution.class.getName() + ".query usergroup for ask Tasks",
                "task_usergroup", "id", new QFilter[]{userFilter})) {
            // The data set is closed by try-with-resources after every id has been read.
            for (Row row : groupDS) {
                groupIDs.add(row.getLong("id"));
            }
        }
        return groupIDs;
    }
}
