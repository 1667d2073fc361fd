package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.business.service.credit.CreditDelayService;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.helper.MessageHelper;
import kd.ssc.task.service.distask.WorkLoadService;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 自动分配
 */
public class TaskAutoDisTaskPro extends AbstractTask {
    private static final Log log = LogFactory.getLog(TaskAutoDisTaskPro.class);
    private static final int TASKQUERYNUM = 10000;

    private boolean printLog;
    /**
     * 未传入过滤条件时的基础任务过滤条件，供延迟敏感度规则使用
     */
    private QFilter taskBaseFilter = null;

    /**
     * 保存 设置完成的样本IDs，分配完成回写
     */
    private Set<Long> successSampleLibIds = new HashSet<>(8);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        autdoDis(null, DisTaskSourceEnum.AUTO_DIS_1, false);
    }

    /**
     * 根据接口获取接口实现类配置
     *
     * @param className 接口名
     */
    private DynamicObjectCollection getImplementClass(String className) {
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        QFilter qFilter2 = new QFilter("interfacename", "=", className);
        return QueryServiceHelper.query("task_interfaceconfig", "implementname", new QFilter[]{qFilter1, qFilter2});
    }

    /**
     * 获取待分配任务
     */
    private DynamicObject[] getUndisTask(QFilter unDisfilter) {
        logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.getUndisTask() 开始获取未分配任务", "TaskAutoDisTask_15", "ssc-task-formplugin"));

        QFilter unDisTaskFilter = buildDisTaskFilter(unDisfilter);
        int taskQueryNum = getAutoDisTaskQueryNum();
        // Tasks are loaded by priority and then creation time, so higher-ranked and older tasks
        // are matched first and take workload capacity before later ones.
        return BusinessDataServiceHelper.load(
                "task_task",
                "id,tasktypeid,oldtaskstate,state,billtype,receivetime,expirestate,personid,usergroup,sscid,pooltype,billid,source,orgid,bizdata_tag,assignid,subject,billnumber,creator.id,qualitystate,orignalperson,qualitysamplelibrary.id,autoprocess,hasallocated,sourcetaskid,tasklevelid.priority,billtype.externalerp.number,firstreceivetime",
                new QFilter[]{unDisTaskFilter},
                "tasklevelid.priority,createtime",
                taskQueryNum);
    }

    /**
     * 获取一次查询的任务量
     *
     * @return 任务量
     */
    private int getAutoDisTaskQueryNum() {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue",
                new QFilter[]{new QFilter("paramname", "=", "autoDisTaskQueryNum")});
        if (dynamicObject == null) {
            return TASKQUERYNUM;
        }
        try {
            int num = dynamicObject.getInt("paramvalue");
            // Zero, negative or over-limit values all fall back to 10000, so one run never loads
            // more than 10000 tasks.
            if (num <= 0 || num > TASKQUERYNUM) {
                return TASKQUERYNUM;
            } else {
                return num;
            }
        } catch (Exception e) {
            log.error("Error on parsing task_paramcontrol, autoDisTaskQueryNum = {}", dynamicObject.get("paramvalue"));
            return TASKQUERYNUM;
        }
    }

    /**
     * task dis filter.
     *
     * @return {@link QFilter}
     */
    private QFilter buildDisTaskFilter(QFilter unDisfilter) {
        QFilter poolTypeFil = new QFilter("pooltype", "in",
                new String[]{TaskPoolTypeEnum.TO_BE_DIS.getValue(), TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()});
        QFilter recycleFil = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());

        QFilter taskFilter;
        if (unDisfilter != null) {
            taskFilter = poolTypeFil.and(recycleFil).and(unDisfilter);
        } else {
            // Automatic runs leave out tasks waiting for manual distribution; with an outside
            // filter those tasks can still be picked up.
            QFilter manualDisFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            taskFilter = poolTypeFil.and(manualDisFil).and(recycleFil);
            // taskBaseFilter is set only when no filter is passed in, so with an outside filter
            // the delay-sensitivity service gets null.
            taskBaseFilter = taskFilter.copy();
        }
        return taskFilter;
    }

    public void autdoDis(QFilter UnDisfilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        String value = TaskParamHelper.getTaskParamByName("enableDisRebuild");
        // When the rebuilt engine is on, it handles the whole run and none of the logic below is
        // used.
        if ("true".equals(value)) {
            Distribution.autoDistribution(UnDisfilter, disTaskSource, sync);
        } else {
            // This must be read before loading, because logInfo checks printLog.
            printLog = isPrintLog();
            DynamicObject[] unDisTaskcol = getUndisTask(UnDisfilter);
            if (unDisTaskcol == null || unDisTaskcol.length == 0) {
                logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.execute(RequestContext, Map<String, Object>) 没有未分配任务", "TaskAutoDisTask_1", "ssc-task-formplugin"));
                return;
            }
            disTask(unDisTaskcol);
            logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.execute(RequestContext, Map<String, Object>) 任务自动分配执行结束", "TaskAutoDisTask_2", "ssc-task-formplugin"));
        }
    }

    /**
     * 任务自动分配。
     */
    private void disTask(DynamicObject[] unDisTaskcol) {
        List<DynamicObject> stateChangeDyObjlist = new ArrayList<>();
        // PART 0.初始化各级分配的逻辑规则
        // 0.1 初始化历史分配规则(规则一)
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(unDisTaskcol);
        hisTaskDisRule.prepareBaseData();
        hisTaskDisRule.setPrintLog(printLog);
        // 0.2 初始化机器人分配接单规则(规则二)
        RobortRepulseRule robortRepulseRule = new RobortRepulseRule(hisTaskDisRule);
        robortRepulseRule.prepareData();
        robortRepulseRule.setPrintLog(printLog);

        // 0.3 初始化普通任务分配规则(规则三)
        // 1.客户授信规则
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(unDisTaskcol);
        applyCreditLevel.prepareData();
        applyCreditLevel.setPrintLog(printLog);

        // 2.延迟敏感度
        // 获取业务实现类
        DynamicObjectCollection creditDelayDisCollection = getImplementClass("CreditDelayService");
        CreditDelayService creditDelayService = null;
        // With no enabled configuration the default implementation is used; if several are
        // enabled, only the first row is used. A class that cannot be loaded or created stops the
        // whole run.
        if (CollectionUtils.isEmpty(creditDelayDisCollection)) {
            creditDelayService = new CreditDelayDis();
        } else {
            try {
                String value = (String) ((DynamicObject) (creditDelayDisCollection.get(0))).get("implementname");
                Class<?> implClass = Class.forName(value);
                creditDelayService = (CreditDelayService) implClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.dis.TaskAutoDisTaskPro: 反射CreditDelayService实现类异常", e);
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                                                             ResManager.loadKDString("反射CreditDelayService实现类异常！", "ExceptionTaskReflect_0", "ssc-task-common"));
            }
        }
        creditDelayService.setUnDisTaskCol(unDisTaskcol);
        // This must come after getUndisTask, which sets taskBaseFilter.
        creditDelayService.setTaskBaseFilter(taskBaseFilter);
        creditDelayService.prepareData();
        creditDelayService.setPrintLog(printLog);

        // 3.单据类型过滤
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();
        billCusFilter.setPrintLog(printLog);

        // 4.工作负载分配
        // 获取业务实现类
        WorkLoadService workLoad;
        DynamicObjectCollection workLoadServices = getImplementClass("WorkLoadService");
        if (CollectionUtils.isEmpty(workLoadServices)) {
            workLoad = new WorkLoad();
        } else {
            try {
                String value = (String) ((DynamicObject) (workLoadServices.get(0))).get("implementname");
                Class<?> implClass = Class.forName(value);
                workLoad = (WorkLoadService) implClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.dis.TaskAutoDisTaskPro: 反射WorkLoadService实现类异常", e);
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                                                             ResManager.loadKDString("反射WorkLoadService实现类异常！", "ExceptionTaskReflect_2", "ssc-task-common"));
            }
        }
        workLoad.setRobortRepulseRule(robortRepulseRule);
        workLoad.setPrintLog(printLog);
        workLoad.prepareData();

        // 5.抽检任务
        QulityJob qulityJob = new QulityJob(unDisTaskcol);
        qulityJob.prepareData();
        qulityJob.setPrintLog(printLog);

        // 6.普通任务分配规则
        CusDisRule cusDisRule = new CusDisRule(applyCreditLevel, billCusFilter, workLoad, robortRepulseRule, qulityJob);
        cusDisRule.prepareData();
        cusDisRule.setPrintLog(printLog);

        TaskChecker checker = new TaskChecker();
        checker.setPrintLog(printLog);
        // 分配前链接流程接口，查询所有相关的人员信息
        workLoad.prepareWorkflowPersons(unDisTaskcol);
        Map<DynamicObject, Date> setStartTimeMap = new HashMap<>(16);
        // PART 1.自动分配
        for (DynamicObject unDisTaskDynaObj : unDisTaskcol) {
            printDebugLogByDyObj(unDisTaskDynaObj, "tasktypeid,state,billtype,receivetime,expirestate,personid,sscid,pooltype,billid,source,orgid,bizdata_tag,hasallocated",
                                 ResManager.loadKDString("任务属性为空", "TaskAutoDisTask_4", "ssc-task-formplugin"));
            try {
                logInfo("正在执行分配，分配任务taskid = " + unDisTaskDynaObj.get("id"));
                String billnumber = unDisTaskDynaObj.getString("billnumber");
                // A task that fails validation or the delay-sensitivity check is skipped
                // untouched; it is still saved below but keeps its current state.
                if (!checker.validate(unDisTaskDynaObj)
                    || !creditDelayService.match(unDisTaskDynaObj)) {
                    continue;
                }
                if (hisTaskDisRule.matched(unDisTaskDynaObj)) {// 分配给之前的人审批
                    long person = hisTaskDisRule.getMatchPerson();
                    long group = hisTaskDisRule.getMatchGroup();
                    boolean isRobot = robortRepulseRule.isRobort(person);
                    boolean checkRedistribution = RobertUserGroupUtil.checkRedistribution(isRobot, person, group);
                    boolean checkWorkLoad = checkWorkLoad(isRobot, person, group, workLoad, billnumber, robortRepulseRule);
                    // The earlier handler is reused only when both the redistribution check and
                    // the workload check pass; otherwise the task falls through to the ordinary
                    // rules below.
                    if (checkRedistribution && checkWorkLoad) {// 之前分配的人检验成功
                        // An image-upload task only gets its group and upload state here; it is
                        // not assigned to the person, so no state-change record or workload update
                        // is made.
                        if (isUpimageTask(unDisTaskDynaObj)) {
                            setUserGroup(unDisTaskDynaObj, group, TaskStateEnum.TO_UPLOAD_IMAGE.getValue());
                        } else {
                            setTaskSuccess(person, robortRepulseRule, stateChangeDyObjlist, unDisTaskDynaObj, group, setStartTimeMap);

                            // Robots are not tracked in the human workload, so only a human
                            // handler's status is updated, keyed as "person_group".
                            if (!isRobot) {
                                workLoad.modifyWorkStatus(person + "_" + group);
                            }
                            log.info(String.format("单据：%s,成功分配给之前的人审批(%s),isRobot:%s", billnumber, person + "_" + group, isRobot));
                        }
                        continue;
                    }
                }

                int matchResult = cusDisRule.match(unDisTaskDynaObj);
                // Result 3 means both a person and a group matched; only then is the task handed
                // to someone.
                if (matchResult == 3) {
                    long person = cusDisRule.getMatchPerson();
                    long group = cusDisRule.getMatchGroup();
                    if (isUpimageTask(unDisTaskDynaObj)) {
                        setUserGroup(unDisTaskDynaObj, group, TaskStateEnum.TO_UPLOAD_IMAGE.getValue());
                    } else {
                        setTaskSuccess(person, robortRepulseRule, stateChangeDyObjlist, unDisTaskDynaObj, group, setStartTimeMap);
                    }
                } else if (matchResult == 2) {
                    long group = cusDisRule.getMatchGroup();
                    setTaskDisFalse(unDisTaskDynaObj, isUpimageTask(unDisTaskDynaObj), false, group);
                } else {
                    // Any other match result, including an unrecognised code, marks the task as a
                    // distribution exception with no user group (0).
                    setTaskDisFalse(unDisTaskDynaObj, isUpimageTask(unDisTaskDynaObj), true, 0L);
                }
            } catch (Exception e) {
                ExceptionPlatformUtil.saveErrorInfo(this.getClass().getName(), "disTask", "taskId= " + unDisTaskDynaObj.get("id"), e);
            }
        }
        // This can only be reached with a non-empty array, since autdoDis returns early on an
        // empty one.
        if (unDisTaskcol.length == 0) {
            return;
        }
        if (!CollectionUtils.isEmpty(setStartTimeMap)) {
            QualityCheckSchemeUtil.setStartTimeBatch(setStartTimeMap);
        }
        QualityCheckSchemeUtil.setPlanEndTime(unDisTaskcol);
        this.setFirstReceiveTime(unDisTaskcol);
        // Every loaded task is saved, including skipped and failed ones, so any partial changes
        // made before an exception are persisted as well.
        SaveServiceHelper.save(unDisTaskcol);
        SaveServiceHelper.save(stateChangeDyObjlist.toArray(new DynamicObject[0]));

        // Sample libraries are written back only after the tasks are saved, and only for quality
        // tasks that were actually assigned.
        if (!CollectionUtils.isEmpty(successSampleLibIds)) {
            QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(successSampleLibIds);
        }

        //筛选已分配给处理人的任务
        DynamicObject[] disTaskcol = Arrays.stream(unDisTaskcol).filter(item -> TaskWorkFlowUtil.getPersonID(item) > 0L && StringUtils.equals(item.getString("pooltype"), "1")).
                toArray(DynamicObject[]::new);
        //过滤掉抽检任务集合
        DynamicObject[] normalTask;
        // If the quality-task filter throws, every assigned task is treated as a normal task, so
        // the workflow update still runs.
        try {
            normalTask = Arrays.stream(disTaskcol)
                    .filter(x -> x.getLong("qualitysamplelibrary.id") <= TaskFilterEnum.NOTQUACHECKTASK).toArray(DynamicObject[]::new);
        } catch (Exception e) {
            log.error("kd.ssc.task.dis.TaskAutoDisTaskPro.disTask#过滤审单任务失败！请及时修复问题！", e);
            normalTask = disTaskcol;
        }
        //自动分配修改主任务节点
        OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(normalTask,
                ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin"));
        // A failure in the node-info update is only logged; messages are still sent afterwards.
        try {
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDist(normalTask);
        } catch (Exception e) {
            log.error("TaskAutoDisTaskPro.disTask: 自动分配 -> 更改节点审批信息异常", e);
        }
        // Messages go to every assigned task, quality-check tasks included, not only to
        // normalTask.
        MessageHelper.sendMessage(disTaskcol);
    }

    private boolean checkWorkLoad(boolean isRobot, Long person,
                                  long group, WorkLoadService workLoad,
                                  String billnumber, RobortRepulseRule robortRepulseRule) {
        // A robot passes when its group does not distribute robots by duty; otherwise, and for
        // every human, the "person_group" key must be present in the workload for this bill.
        return (isRobot && !robortRepulseRule.isRobotsDistriOnDuty(group))
                || workLoad.isPresent(person + "_" + group, billnumber);
    }

    /**
     * 上传影像任务处理方式
     *
     * @param unDisTaskDynaObj
     * @param group
     * @param state
     */
    private void setUserGroup(DynamicObject unDisTaskDynaObj, long group, String state) {
        unDisTaskDynaObj.set("usergroup", group);
        unDisTaskDynaObj.set("state", state);
    }


    private boolean isPrintLog() {
        boolean result = false;
        QFilter printLogFlter = new QFilter("number", "=", "autoDisPrintLog");
        DynamicObject logParam = BusinessDataServiceHelper.loadSingle("task_paramcontrol", "number,paramvalue", new QFilter[]{printLogFlter});
        result = logParam == null ? false : "true".equals(logParam.getString("paramvalue"));
        return result;
    }

    private void printDebugLogByDyObj(DynamicObject disruleObj, String disruleProperty, String logMsgHead) {
        String[] disrulePropertyArray = disruleProperty.split(",");
        StringBuilder sb = new StringBuilder("printDebugLogByDyObj(). ");
        sb.append("taskId: ").append(disruleObj.getPkValue()).append(',');
        sb.append("任务属性为空： ");
        for (String property : disrulePropertyArray) {
            if (disruleObj.get(property) == null) {
                sb.append(property).append(',');
            }
        }
        logInfo(sb.toString());
    }

    /**
     * 分配成功
     *
     * @param unDisTaskDynaObj    未分配任务
     * @param stateChangeDyObjlist 流转信息
     * @param person              分配的人
     * @param robortRepulseRule
     * @param userGroup
     * @param setStartTimeMap
     */
    private void setTaskSuccess(long person, RobortRepulseRule robortRepulseRule,
                                List<DynamicObject> stateChangeDyObjlist,
                                DynamicObject unDisTaskDynaObj, long userGroup, Map<DynamicObject, Date> setStartTimeMap) {
        // 任务状态设置
        Date date = new Date();
        String state = null;
        Long sampleLibraryId = unDisTaskDynaObj.getLong("qualitysamplelibrary.id");
        // A sample-library id above zero marks a quality-check task; it goes to the checking state
        // instead of the awaiting-audit state.
        boolean isQualityTask = sampleLibraryId > 0L;
        if (isQualityTask) {//抽检任务
            state = TaskStateEnum.CHECKING.getValue();
            setQualityTaskProperties(unDisTaskDynaObj, person, setStartTimeMap, date, sampleLibraryId);
        } else {//普通审批任务
            state = TaskStateEnum.TO_BE_AUDIT.getValue();
            setAuditTaskProperties(unDisTaskDynaObj, robortRepulseRule, userGroup);
        }
        setTaskCommonProperties(unDisTaskDynaObj, userGroup, person, state, date);
        // 状态变更流转信息
        addSateChange(stateChangeDyObjlist, unDisTaskDynaObj, state, person);
    }

    /**
     * 任务共有属性设置
     *
     * @param disTask   未分配任务实体
     * @param userGroup 工作组
     * @param person    处理人
     * @param state     任务状态
     * @param date      当前时间
     */
    private void setTaskCommonProperties(DynamicObject disTask, long userGroup, long person, String state, Date date) {
        disTask.set("receivetime", date);
        disTask.set("expirestate", '1');
        disTask.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        disTask.set("usergroup", userGroup);
        disTask.set("personid", person);
        // The old state has to be copied before the new state is set, so the state-change record
        // can show the transition.
        disTask.set("oldtaskstate", disTask.getString("state"));
        disTask.set("state", state);
    }


    /**
     * 抽检任务属性设置
     *
     * @param disTask             未分配任务实体
     * @param personId            处理人Id
     * @param setStartTimeMap     任务开始时间
     * @param date                当前时间
     * @param sampleLibraryId     样本库Id
     */
    private void setQualityTaskProperties(DynamicObject disTask, long personId
            , Map<DynamicObject, Date> setStartTimeMap, Date date, Long sampleLibraryId) {
        disTask.set("orignalperson", personId);
        setStartTimeMap.put(disTask, date);
        successSampleLibIds.add(sampleLibraryId);
    }

    /**
     * 审批任务属性设置
     *
     * @param disTask         未分配任务实体
     * @param robortRepulseRule
     * @param userGroup
     */
    private void setAuditTaskProperties(DynamicObject disTask, RobortRepulseRule robortRepulseRule, long userGroup) {
        if (robortRepulseRule.isRobortGroup(userGroup)) {
            disTask.set("autoprocess", '1');
        } else {
            disTask.set("autoprocess", '0');
        }
    }

    /**
     * 设置任务未分配
     *
     * @param unDisTaskDynaObj
     * @param isUpImageTask    是否是上传影像数据
     * @param isError          是否报错
     * @param usergroup
     */
    private void setTaskDisFalse(DynamicObject unDisTaskDynaObj, boolean isUpImageTask, boolean isError,
                                 long usergroup) {
        // For image-upload tasks only the group changes; state and the allocated flag stay as they
        // are.
        if (isUpImageTask) {
            unDisTaskDynaObj.set("usergroup", usergroup);
            return;
        }
        //设置已尝试分配标识
        unDisTaskDynaObj.set("hasallocated", "1");
        String curState = unDisTaskDynaObj.getString("state");
        String oldState = unDisTaskDynaObj.getString("oldtaskstate");
        String newState = null;
        if (isError) {
            newState = TaskStateEnum.DIS_EXCEPTION.getValue();
        } else {
            // 如果任务已经是待人工分配状态或者其oldtaskstate为待人工分配状态
            String manualDis = TaskStateEnum.TO_BE_MANUAL_DIS.getValue();
            // Once a task has been in the manual-distribution state, it returns to it rather than
            // to plain to-be-distributed.
            if (manualDis.equals(curState)
                    || manualDis.equals(oldState)) {
                newState = manualDis;
            } else {
                newState = TaskStateEnum.TO_BE_DIS.getValue();
            }
        }
        // The manual state is kept in oldtaskstate, so a later failed attempt still sends the task
        // back to manual distribution.
        if (TaskStateEnum.TO_BE_MANUAL_DIS.getValue().equals(curState)) {
            unDisTaskDynaObj.set("oldtaskstate", curState);
        }
        unDisTaskDynaObj.set("state", newState);
        unDisTaskDynaObj.set("usergroup", usergroup);
    }

    /**
     * 是否是上传影像的任务
     *
     * @param dynamicObject
     */
    private boolean isUpimageTask(DynamicObject dynamicObject) {
        String pooltype = dynamicObject.getString("pooltype");
        return TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(pooltype);
    }

    /**
     * 添加任务状态变更流水
     *
     * @param stateChangeDyObjlist
     * @param disTask
     * @param newState
     * @param person
     */
    private void addSateChange(List<DynamicObject> stateChangeDyObjlist, DynamicObject disTask, String newState, Long person) {
        ORM orm = ORM.create();
        DynamicObject stateChangeDyObj = orm.newDynamicObject("task_statechange");
        stateChangeDyObj.set("jobid", disTask.get("id"));
        stateChangeDyObj.set("newjobstate", newState);
        stateChangeDyObj.set("oldjobstate", disTask.get("oldtaskstate"));
        stateChangeDyObj.set("changetime", new Date());
        stateChangeDyObj.set("operatorid", 0);//自动分配不需要
        stateChangeDyObj.set("allocatedpersonid", person);
        // 8 is the operation code written for automatic distribution.
        stateChangeDyObj.set("operation", 8);
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        stateChangeDyObj.set("billtype", disTask.get("billtype"));
        stateChangeDyObjlist.add(stateChangeDyObj);
    }

    private void setFirstReceiveTime(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long sampleLibraryId = dynamicObject.getLong("qualitysamplelibrary.id");
            // Only non-quality tasks get a first receive time, and an existing one is never
            // overwritten.
            if (sampleLibraryId == 0L && dynamicObject.getDate("firstreceivetime") == null) {
                dynamicObject.set("firstreceivetime", dynamicObject.getDate("receivetime"));
            }
        }
    }

    /**
     * 自定义日志打印
     *
     * @param msg log信息
     */
    private void logInfo(String msg) {
        if (this.printLog) {
            log.info(msg);
        }
    }

}
