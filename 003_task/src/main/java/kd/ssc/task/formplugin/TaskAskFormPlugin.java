/*
 * Lets the current user pull up to a requested number of waiting tasks for one service center and
 * returns a message map to the form that opened this one. The OK button checks the tasknum field,
 * then askTask chooses between the Distribution engine and an in-form path, based on the
 * enableDisRebuild task parameter. The in-form path builds per-group workload counters for the
 * user and loads the distribution rules that cover the user's groups. It then filters waiting
 * tasks through those rules and stamps the chosen tasks as received, with state-change rows and
 * workflow updates. matchTask fills task2GroupMap and the counters, and setTaskValue reads them
 * later, so matching must happen first.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.util.TaskWorkFlowUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskAskFormPlugin extends AbstractFormPlugin
{
  private static final char NEWLINE = '\n';
  private static final String TASK_DISRULEMETA = "task_disrule";
  private static final String TASK_USERGROUP = "task_usergroup";
  private static final Log log = LogFactory.getLog(TaskAskFormPlugin.class);
  /**
   * Task id to the user group chosen for it in matchTask; setTaskValue copies the entry into
   * usergroup, and a task with no entry gets the null that get returns.
   */
  private Map<Long, Long> task2GroupMap = new HashMap(32);
  /**
   * Per-group counters holding the user's task limit and current processing count, built by
   * getWordLoad4CurUserInPerGroup and raised by matchTask as each task is claimed, so later tasks
   * in the same run see earlier claims.
   */
  private Map<Long, WorkerStatusPojo> group2WorkerStatusPojo = new HashMap(32);
  /**
   * Stays zero until initialize runs; both askTask paths reload it from the request context when
   * still zero, which covers calls to askTask(Integer, String) made without initialize.
   */
  private long currUserId = 0L;
  
  public void initialize()
  {
    super.initialize();
    addItemClickListeners(new String[] { "toolbarap" });
    addClickListeners(new String[] { "okbtn" });
    this.currUserId = RequestContext.get().getCurrUserId();
  }
  
  /**
   * Only okbtn leads anywhere; any other key leaves passValidate false. For example, a tasknum of
   * 0 or -3 shows the negative-or-zero message, 5 passes, and an empty field shows the
   * enter-a-number message.
   */
  public void click(EventObject evt)
  {
    super.click(evt);
    String key = ((Control)evt.getSource()).getKey();
    
    boolean passValidate = false;
    try
    {
      if ("okbtn".equalsIgnoreCase(key))
      {
        Object taskNumObj = getModel().getValue("tasknum");
        if (taskNumObj == null) {
          getView().showMessage(ResManager.loadKDString("请输入任务数", "TaskAskFormPlugin_0", "ssc-task-formplugin", new Object[0]));
        } else if (((Integer)taskNumObj).intValue() <= 0) {
          getView().showMessage(ResManager.loadKDString("不能拉取负数和零条任务", "TaskAskFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        } else {
          passValidate = true;
        }
      }
    }
    catch (Exception e)
    {
      // A value that is not an Integer fails the cast inside the try, so the user sees the error
      // text and no tasks are pulled.
      getView().showMessage(String.format(ResManager.loadKDString("校验出错：%s", "TaskAskFormPlugin_2", "ssc-task-formplugin", new Object[0]), new Object[] { e.getMessage() }));
      log.error("校验出错:" + e.getMessage(), e);
    }
    // askTask sits outside the try, so its exceptions are not reported as validation errors.
    if (passValidate) {
      askTask();
    }
  }
  
  /**
   * Takes the service center id from the custom parameter "sscid.id" supplied by the opening form,
   * passes the message map back to that form and closes this view.
   */
  public void askTask()
  {
    Integer taskNum = (Integer)getModel().getValue("tasknum");
    
    String sscIDStr = (String)getView().getFormShowParameter().getCustomParam("sscid.id");
    
    Map<String, StringBuffer> askTaskRsMap = askTask(taskNum, sscIDStr);
    getView().returnDataToParent(askTaskRsMap);
    getView().close();
  }
  
  /**
   * For each enabled group in which the current user is an enabled member, records the member
   * entry's curtasknum_e as the limit and the user's processing-pool tasks in that group as the
   * total. For example, a limit of 10 with 7 such tasks leaves room for 3 more in that group.
   */
  private void getWordLoad4CurUserInPerGroup()
  {
    DynamicObjectCollection userGroups = QueryServiceHelper.query("task_usergroup", "id,entryentity.curtasknum_e", new QFilter("enable", "=", EnableStatusEnum.Enable.getValue()).and("entryentity.userfield", "=", Long.valueOf(this.currUserId)).and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue()).toArray());
    if (userGroups == null) {
      return;
    }
    QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()).and(new QFilter("personid", "=", Long.valueOf(this.currUserId)));
    // The extra state filter is added only when WorkLoadUtil returns one.
    QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
    if (stateExFilter != null) {
      disedTKFilter.and(stateExFilter);
    }
    DynamicObjectCollection processingTasks = QueryServiceHelper.query("task_task", "id,usergroup", new QFilter[] { disedTKFilter });
    
    // Groups the user's processing tasks by usergroup, so a group with none has no key and gets a
    // total of 0 below.
    Map<Long, List<DynamicObject>> group2Tasks = processingTasks.stream().collect(Collectors.groupingBy(k -> Long.valueOf(k.getLong("usergroup"))));
    for (DynamicObject userGroup : userGroups)
    {
      Long gId = Long.valueOf(userGroup.getLong("id"));
      
      WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
      workerStatusPojo.setUserGroupId(gId);
      workerStatusPojo.setTaskUpper(userGroup.getInt("entryentity.curtasknum_e"));
      
      List<DynamicObject> tasks = group2Tasks.get(gId);
      workerStatusPojo.setTaskTotal(tasks != null ? tasks.size() : 0);
      this.group2WorkerStatusPojo.put(gId, workerStatusPojo);
    }
  }
  
  /**
   * Only the exact string "true" selects the engine path; any other value, including null, uses
   * the in-form path.
   */
  public Map<String, StringBuffer> askTask(Integer taskNum, String sscIDStr)
  {
    String enableDisRebuild = TaskParamHelper.getTaskParamByName("enableDisRebuild");
    if ("true".equals(enableDisRebuild)) {
      return askTaskNew(taskNum, sscIDStr);
    }
    
    return askTaskOld(taskNum, sscIDStr);
  }
  
  private Map<String, StringBuffer> askTaskNew(Integer taskNum, String sscIDStr)
  {
    if (this.currUserId == 0L) {
      this.currUserId = RequestContext.get().getCurrUserId();
    }
    Map<String, StringBuffer> checkMsgMap = new HashMap();
    StringBuffer msg = new StringBuffer();
    List<Long> successTaskIds = new ArrayList();
    try
    {
      // parseLong sits inside the try, so a non-numeric center id lands in the generic-error
      // branch below.
      successTaskIds = Distribution.askTaskDistribution(this.currUserId, Long.valueOf(Long.parseLong(sscIDStr)), taskNum);
    }
    catch (Exception e)
    {
      log.error("主动获取任务失败：" + e.getMessage(), e);
      // A KDException's own message is shown to the user as it is; any other failure shows a
      // generic contact-the-administrator text. Both go under the "parent" key.
      if ((e instanceof KDException)) {
        msg.append(e.getMessage());
        checkMsgMap.put("parent", msg);
        return checkMsgMap;
      }
      msg.append(ResManager.loadKDString("发生异常，请联系管理员排查处理", "TaskAskFormPlugin_7", "ssc-task-formplugin", new Object[0]));
      checkMsgMap.put("parent", msg);
      return checkMsgMap;
    }
    // An empty list is reported under "parent"; otherwise the count goes under "success", e.g. 3
    // ids gives the three-tasks message.
    if (successTaskIds.isEmpty()) {
      msg.append(ResManager.loadKDString("没有符合条件的任务或已达到处理中任务上限。", "TaskAskFormPlugin_4", "ssc-task-formplugin", new Object[0]));
      checkMsgMap.put("parent", msg);
    } else {
      msg.append(String.format(ResManager.loadKDString("成功获取%s条任务。", "TaskAskFormPlugin_5", "ssc-task-formplugin", new Object[0]), new Object[] { Integer.valueOf(successTaskIds.size()) }));
      checkMsgMap.put("success", msg);
    }
    return checkMsgMap;
  }
  
  private Map<String, StringBuffer> askTaskOld(Integer taskNum, String sscIDStr) {
    if (this.currUserId == 0L) {
      this.currUserId = RequestContext.get().getCurrUserId();
    }
    
    Map<String, StringBuffer> checkMsgMap = new HashMap();
    StringBuffer checkMsg = new StringBuffer();
    
    // Must run before matchTask, whose group capacity check reads these counters.
    getWordLoad4CurUserInPerGroup();
    
    ArrayList<CusDisrulePojo> disRulePOJOs = getDisRules(sscIDStr);
    if ((disRulePOJOs == null) || (disRulePOJOs.isEmpty())) {
      // The buffer is put into the map before it is filled; the map holds the same StringBuffer,
      // so the appended text is still returned, here under "local" rather than "parent".
      checkMsgMap.put("local", checkMsg);
      checkMsg.append(ResManager.loadKDString("没有符合你的任务分配规则，不能获取任务。", "TaskAskFormPlugin_3", "ssc-task-formplugin", new Object[0])).append('\n');
      return checkMsgMap;
    }
    
    QFilter taskBaseFilter = buildDisTaskBaseFilter();
    
    ORM orm = ORM.create();
    Set<Long> ids = new HashSet();
    // Reads every waiting task of this center, sorted by tasklevelid.priority and then createtime.
    // matchTask claims group capacity in this order, so tasks earlier in the sort get it first.
    DataSet backTaskDS = orm.queryDataSet(getClass().getName() + ".query disrule", "task_task", "id,receivetime,expirestate,personid,pooltype,assignid,subject,source,billtype,billtype.id,tasktypeid,tasktypeid.id,creator.id,orgid,billid,sourcetaskid,qualitysamplelibrary.id,autoprocess,billnumber", new QFilter[] {taskBaseFilter }, "tasklevelid.priority,createtime");Throwable primaryError = null;
    try {
      DynamicObjectCollection taskDynaColl = ORMUtil.toDynamicObjectCollection(backTaskDS, "task_task");
      taskDynaColl = matchTask(disRulePOJOs, taskDynaColl);
      // The matched tasks are narrowed by TaskApprevalHelper using the current user and the
      // requested count.
      taskDynaColl = TaskApprevalHelper.getTasks(taskDynaColl, RequestContext.get().getCurrUserId(), taskNum);
      
      // This message is the only text written to checkMsg, and it later sends the result under
      // "parent" instead of "success".
      if (taskDynaColl.size() == 0) {
        checkMsg.append(ResManager.loadKDString("没有符合条件的任务或已达到处理中任务上限。", "TaskAskFormPlugin_4", "ssc-task-formplugin", new Object[0])).append('\n');
      }
      
      for (DynamicObject disTask : taskDynaColl) {
        ids.add(Long.valueOf(disTask.getLong("id")));
      }
    }
    catch (Throwable queryError)
    {
      primaryError = queryError;throw queryError;
    }
    finally
    {
      // Closes the data set whether or not the query failed; a close error during a failure is
      // attached to the first error as suppressed.
      if (backTaskDS != null) if (primaryError != null) try { backTaskDS.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else backTaskDS.close();
    }
    QFilter toDisfilter = new QFilter("id", "in", ids);
    
    // Reloads the chosen tasks as full business objects with the extra fields (state, usergroup,
    // sscid, orignalperson, firstreceivetime) that the updates and the save need.
    DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "id,receivetime,state,expirestate,personid,pooltype,tasktypeid,billtype,orgid,assignid,subject,source,usergroup,sscid,qualitysamplelibrary.id,orignalperson,firstreceivetime", new QFilter[] { toDisfilter });
    
    List<DynamicObject> stateChangeDyObjlist = new ArrayList();
    Set<Long> sampleLibIds = new HashSet();
    StringBuffer sucessMsg = new StringBuffer();
    
    for (DynamicObject disTask : tasks)
    {
      // The old state must be read before setTaskValue overwrites it, because addSateChange
      // records both old and new.
      String oldState = disTask.getString("state");
      setTaskValue(disTask);
      addSateChange(stateChangeDyObjlist, disTask, oldState, orm);
      // Only tasks with a non-empty assignid get the workflow message, state and audit-node
      // updates.
      if (isWfWork(disTask))
      {
        TaskWorkFlowUtil.updateWfMsg(disTask, false);
        updateWfState(disTask);
        updateWfAuditMsg(disTask);
      }
      
      if (disTask.getLong("qualitysamplelibrary.id") > 0L) {
        sampleLibIds.add(Long.valueOf(disTask.getLong("qualitysamplelibrary.id")));
      }
    }
    // Nothing is saved or inserted when no task was loaded; otherwise the tasks, their
    // state-change rows and the affected sample libraries are written in that order.
    if (tasks.length > 0) {
      SaveServiceHelper.save(tasks);
      orm.insert(stateChangeDyObjlist);
      QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibIds);
      sucessMsg.append(String.format(ResManager.loadKDString("成功获取%s条任务。", "TaskAskFormPlugin_5", "ssc-task-formplugin", new Object[0]), new Object[] { Integer.valueOf(tasks.length) }));
    }
    // The workload node change runs only on the success branch.
    if (checkMsg.length() > 0) {
      checkMsgMap.put("parent", checkMsg);
    } else {
      checkMsgMap.put("success", sucessMsg);
      
      OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(tasks, getView());
    }
    return checkMsgMap;
  }
  
  private boolean isWfWork(DynamicObject taskDynObj)
  {
    String wfTaskId = taskDynObj.getString("assignid");
    return StringUtils.isNotEmpty(wfTaskId);
  }
  
  private void updateWfState(DynamicObject taskDynObj)
  {
    TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[] { taskDynObj }, ResManager.loadKDString("一级审批", "TaskAdministrateListPlugin_46", "ssc-task-formplugin", new Object[0]));
  }
  
  /**
   * Sets every task_partaskinstnode row of this task to the new assignee, the current time and the
   * in-process state; it saves only when at least one row exists.
   */
  private void updateWfAuditMsg(DynamicObject taskDynObj)
  {
    Long taskid = (Long)taskDynObj.getPkValue();
    DynamicObject[] updateRecords = BusinessDataServiceHelper.load("task_partaskinstnode", "personid,dealdate,taskstate", new QFilter[] { new QFilter("taskid", "=", taskid) });
    
    if (updateRecords.length > 0) {
      for (DynamicObject updateRecord : updateRecords) {
        updateRecord.set("personid", Long.valueOf(taskDynObj.getLong("personid")));
        updateRecord.set("dealdate", new Date());
        updateRecord.set("taskstate", AuditStateEnum.INPROCESS.getState());
      }
      SaveServiceHelper.save(updateRecords);
    }
  }
  
  /**
   * Stamps the task as received by the current user. firstreceivetime is set only for tasks
   * outside a quality sample library that have none yet, so a task pulled again keeps its first
   * time. Quality sample tasks move to CHECKING and record orignalperson; all others move to
   * TO_BE_AUDIT.
   */
  public void setTaskValue(DynamicObject disTask)
  {
    Date date = new Date();
    
    disTask.set("receivetime", date);
    if ((disTask.getLong("qualitysamplelibrary.id") == 0L) && (disTask.getDate("firstreceivetime") == null)) {
      disTask.set("firstreceivetime", date);
    }
    disTask.set("expirestate", Integer.valueOf(1));
    
    disTask.set("personid", Long.valueOf(this.currUserId));
    disTask.set("pooltype", Integer.valueOf(1));
    if (disTask.getLong("qualitysamplelibrary.id") > 0L)
    {
      disTask.set("state", TaskStateEnum.CHECKING.getValue());
      disTask.set("orignalperson", Long.valueOf(this.currUserId));
    } else {
      disTask.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
    }
    
    // Relies on matchTask having mapped this task id; see task2GroupMap.
    disTask.set("usergroup", this.task2GroupMap.get(Long.valueOf(disTask.getLong("id"))));
  }
  
  /**
   * Builds one task_statechange row per task and adds it to the caller's list; the caller inserts
   * the list only after the tasks are saved.
   */
  public void addSateChange(List<DynamicObject> stateChangeDyObjlist, DynamicObject disTask, String oldState, ORM orm)
  {
    DynamicObject stateChangeDyObj = orm.newDynamicObject("task_statechange");
    
    stateChangeDyObj.set("jobid", disTask.get("id"));
    stateChangeDyObj.set("newjobstate", disTask.get("state"));
    stateChangeDyObj.set("oldjobstate", oldState);
    stateChangeDyObj.set("changetime", new Date());
    stateChangeDyObj.set("operatorid", Long.valueOf(this.currUserId));
    // operatorid comes from the cached id and allocatedpersonid from the request context; in the
    // normal flow both are the same user.
    stateChangeDyObj.set("allocatedpersonid", Long.valueOf(RequestContext.get().getCurrUserId()));
    
    stateChangeDyObj.set("operation", Integer.valueOf(6));
    
    stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
    stateChangeDyObj.set("billtype", disTask.get("billtype"));
    stateChangeDyObjlist.add(stateChangeDyObj);
  }
  
  /**
   * Selects tasks in the to-be-distributed pool whose state is to-be-distributed or distribution
   * exception, for the center. The center id is read again from the view, not from the askTask
   * argument, so this needs an open view.
   */
  private QFilter buildDisTaskBaseFilter()
  {
    QFilter toDisfilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
    QFilter stateFilter = new QFilter("state", "in", new String[] { TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue() });
    
    String sscIDStr = (String)getView().getFormShowParameter().getCustomParam("sscid.id");
    QFilter sscQFilter = new QFilter("sscid", "=", getSscID(sscIDStr));
    return toDisfilter.and(stateFilter).and(sscQFilter);
  }
  
  /**
   * A null or non-numeric id becomes -1 instead of throwing, e.g. "abc" gives -1.
   */
  private Long getSscID(String sscIDStr) {
    return Long.valueOf(NumberUtils.toLong(sscIDStr, -1L));
  }
  
  /**
   * Prepares the credit level, bill filter and quality job helpers once over all tasks, then
   * checks each task against the rules in the order given (getDisRules loads them sorted by
   * priority). The first rule that matches on task type, bill filter and free group capacity
   * claims the task. A task whose checks throw is logged by id and dropped.
   */
  private DynamicObjectCollection matchTask(ArrayList<CusDisrulePojo> disRulePOJOs, DynamicObjectCollection taskCollection)
  {
    DynamicObject[] taskArray = new DynamicObject[taskCollection.size()];
    taskCollection.toArray(taskArray);
    
    ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(taskArray);
    applyCreditLevel.prepareData();
    
    BillCusFilter billCusFilter = new BillCusFilter();
    billCusFilter.prepareData();
    
    QulityJob qulityJob = new QulityJob(taskArray);
    qulityJob.prepareData();
    long curUserId = RequestContext.get().getCurrUserId();
    
    DynamicObjectCollection matchedTasks = new DynamicObjectCollection();
    
    for (DynamicObject task : taskCollection) {
      try
      {
        // skip quality checks of the user's own work and bills the user created, unless the bill type allows any applier
        if (((task.getLong("qualitysamplelibrary.id") > 0L) && (curUserId == qulityJob.getQjobSourcePerson(task))) || ((task.getLong("qualitysamplelibrary.id") == 0L) && (!billCusFilter.isAllowAnyApplier(task.getLong("billtype.id"))) && (Long.valueOf(curUserId).equals(Long.valueOf(task.getLong("creator.id")))))) {
          continue;
        }
        for (CusDisrulePojo disRule : disRulePOJOs)
        {
          long taskType = task.getLong("tasktypeid");
          // An automatically audited quality job is matched on its source task's type when that
          // type is known, i.e. greater than -1.
          if (qulityJob.isAutoAdtQJb(task))
          {
            long hisTaskType = qulityJob.getQjobSourceType(task);
            if (hisTaskType > -1L) {
              taskType = hisTaskType;
            }
          }
          if (taskType != disRule.getTaskTypeId())
          {
            continue;
          }
          boolean billMatched = false;
          for (BillTypeCusFilterPojo billTypeCusFilterPojo : disRule.getBillTypeCusFilterList()) {
            // The bill type must be equal and the credit level rule must match; the custom filter
            // rule is checked only when the bill system is "kdcc".
            if ((task.getLong("billtype") == billTypeCusFilterPojo.getBillType()) && (applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson())) && (
            
              (!"kdcc".equalsIgnoreCase(billTypeCusFilterPojo.getBillSys())) || (billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(), disRule.getId()))))
            {
              billMatched = true;
              break;
            } }
          if (!billMatched)
          {
            continue;
          }
          
          // take the first enabled group covering the task's org that is still below its task limit
          boolean matched = false;
          for (OrgSetUserGroupPojo orgSetUserGroupPojo : disRule.getOrgSetUserGroupPojoList())
          {
            if ((orgSetUserGroupPojo.isEnable()) && (orgSetUserGroupPojo.getOrgSet().contains(Long.valueOf(task.getLong("orgid")))))
            {
              Long gId = orgSetUserGroupPojo.getGroup();
              WorkerStatusPojo workerStatusPojo = this.group2WorkerStatusPojo.get(gId);
              // A group missing from the counters never takes a task. Example: limit 10 with total
              // 9 accepts the task and becomes 10, so the next task for that group moves on to
              // another group or rule.
              if ((workerStatusPojo != null) && (workerStatusPojo.getTaskTotal() < workerStatusPojo.getTaskUpper())) {
                matched = true;
                workerStatusPojo.setTaskTotal(workerStatusPojo.getTaskTotal() + 1);
                this.task2GroupMap.put(Long.valueOf(task.getLong("id")), gId); break;
              }
            } }
          if (!matched)
          {
            continue;
          }
          
          // The break after adding keeps each task from being added more than once, even if later
          // rules also match.
          matchedTasks.add(task); break;
        }
        
      }
      catch (Exception e)
      {
        log.info("主动获取任务异常：" + task.get("id"));
      }
    }
    return matchedTasks;
  }
  
  /**
   * Returns null when the user belongs to no enabled group. Otherwise it loads the enabled rules
   * of this center that list one of those groups, sorted by priority, and builds them together
   * with the group ids.
   */
  private ArrayList<CusDisrulePojo> getDisRules(String sscIDStr)
  {
    List<Long> groupIDs = getGroupIncludeCurrentUser();
    if (groupIDs.isEmpty()) {
      return null;
    }
    QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
    
    QFilter userFilter = new QFilter("entryentity1.usergroup", "in", groupIDs).and(new QFilter("ssccenter", "=", getSscID(sscIDStr)));
    
    DynamicObject[] taskDisRules = BusinessDataServiceHelper.load("task_disrule", "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,entryentity1.orgrange,entryentity1.usergroup", new QFilter[] { userFilter, disruleEnbaleQFilter }, "priority");
    
    return CusDisrulePojo.buildDisRulePOJOListIncludeGroups(taskDisRules, groupIDs);
  }
  
  /**
   * Collects the ids of enabled groups in which the request's user is an enabled member; an empty
   * list makes getDisRules return null.
   */
  private List<Long> getGroupIncludeCurrentUser()
  {
    ORM orm = ORM.create();
    QFilter userFilter = new QFilter("entryentity.userfield", "=", Long.valueOf(RequestContext.get().getUserId()));
    userFilter.and("enable", "=", EnableStatusEnum.Enable.getValue()).and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue());
    
    List<Long> groupIDs = new ArrayList();
    DataSet groupDS = orm.queryDataSet(getClass().getName() + ".query usergroup", "task_usergroup", "id", new QFilter[] {userFilter });Throwable primaryError = null;
    try { for (Row row : groupDS) {
        groupIDs.add(Long.valueOf(row.getLong("id")));
      }
    }
    catch (Throwable queryError)
    {
      primaryError = queryError;throw queryError;
    } finally {
      // Same close handling as the task query: a close error is added to the query error as
      // suppressed.
      if (groupDS != null) if (primaryError != null) try { groupDS.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else groupDS.close();
    }
    return groupIDs;
  }
}
