/*
 * Picks the task a processor should handle after the current one and opens the approval form for
 * it, and separately opens the approval or quality-check form for a given task id. getNextTask
 * asks getNextTaskDetail for a result; that method queries task_task rows with the same sscid and
 * person, in the two audit states, ordered by receive time, and falls back to getAllTasks, which
 * can call TaskAskFormPlugin.askTask to pull a task into the pool and then query again.
 * showFormToApprove and showFormToQualityCheck both load the task through getTaskDynObj, stop when
 * validateTaskData rejects it, and fill shared parameters through setCommonParams. getTasks and
 * getPersonsExistedInWorkflow drop tasks whose workflow already involves a given person.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.business.helper.WorkFlowInfoHelper;
import kd.ssc.task.formplugin.pojo.GetNextTaskResult;
import kd.ssc.task.helper.TaskQueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 功能：获取下一条任务明细，并打开任务审核界面及质检界面。
 */
public class TaskApprevalHelper {

    /**
     * Opens task_approve inside the current form for the task that getNextTaskDetail picks. On
     * failure the message is shown as a tip, and for the two messages compared below a confirm box
     * is also shown and the view closes. A picked task that has a quality sample library is not
     * opened here. After the form is shown, the source list page is refreshed.
     */
    public static void getNextTask(DynamicObject curtask, IFormView view, String poolType, String poolTask,
                                   String sourcePageId) {
        String msg = "";
        String parentPageId = "";
        // The parent page id is taken from the parent view when that view is a bos_list page.
        // Otherwise it comes from the parentPageId custom parameter. If neither is present it
        // stays empty. The value is later set as the new form's parent.
        if (view.getParentView() != null && view.getParentView().getFormShowParameter().getFormId().equals("bos_list") && view.getParentView().getPageId() != null) {
            parentPageId = view.getParentView().getPageId();
        } else if (view.getFormShowParameter().getCustomParam("parentPageId") != null) {
            parentPageId = (String) view.getFormShowParameter().getCustomParam("parentPageId");
        }
        GetNextTaskResult res = getNextTaskDetail(curtask, view);
        DynamicObject restask;
        if (res.isSuccess()) {
            restask = res.getResTask();
        } else {
            msg = res.getMsg();
            restask = null;
            view.showTipNotification(msg);
            // These checks compare the exact message text produced by getAllTasks, so editing
            // either literal there stops this view from closing.
            if (msg.equals("没有符合规则的待分配任务，不能获取任务")) {
                view.showConfirm(ResManager.loadKDString(msg, "TaskTypeListPlugin_2", "ssc-task-formplugin", new Object[]{}), MessageBoxOptions.OK);
                view.close();
            }
            if (msg.equals("提交成功，我的任务池已无审单任务，获取下一条失败，请处理其他类型任务。")) {
                view.showConfirm(ResManager.loadKDString(msg, "TaskTypeListPlugin_4", "ssc-task-formplugin", new Object[]{}), MessageBoxOptions.OK);
                view.close();
            }
        }
        if (restask != null) {
            String sampraryLibId = restask.getString("qualitysamplelibrary.id");
            // The string check treats both an empty value and 0 as no sample library. Any other id
            // returns without opening a form.
            if (StringUtils.isNotEmpty(sampraryLibId) && !"0".equals(sampraryLibId)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            String pkId = restask.get("id").toString();
            map.put("formId", "task_approve");
            map.put("pkId", pkId);
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(map);
            formShowParameter.setCustomParam("billid", restask.get("billid"));
            long billtypeid = NumberUtils.toLong(restask.getString("billtype.id"));
            // The bill type's bound bill and bound form come from this query. With no rows a tip
            // is shown and nothing opens.
            DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
            if (collection == null || collection.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin", new Object[]{}));
                return;
            }
            // Each row overwrites billnumber and bindform, so when several rows come back the form
            // receives the values of the last one.
            for (int j = 0; j < collection.size(); j++) {
                String billType = (String) collection.get(j).get("bindbill.number");
                String bindform = (String) collection.get(j).get("bindform.number");
                formShowParameter.setCustomParam("billnumber", billType);
                formShowParameter.setCustomParam("bindform", bindform);
            }
            // When the approval form closes, MytaskListPlugin receives the close event under the
            // action id billhandling1.
            CloseCallBack closeCallBack = new CloseCallBack("kd.ssc.task.formplugin.MytaskListPlugin", "billhandling1");
            formShowParameter.setCustomParam("sscid", restask.get("sscid"));
            formShowParameter.setCustomParam("sourcebillnumber", restask.getString("billnumber"));
            formShowParameter.setCustomParam("taskid", restask.get("id"));
            formShowParameter.setCustomParam("sourcetaskid", restask.get("sourcetaskid"));
            formShowParameter.setCustomParam("bizdata", restask.get("bizdata"));
            formShowParameter.setCustomParam("billtypeid", restask.get("billtype"));
            formShowParameter.setCustomParam("operationnumber", restask.getString("oprt"));
            formShowParameter.setCustomParam("tasktypeid", restask.get("tasktypeid"));
            formShowParameter.setCustomParam("bizdata", restask.get("bizdata"));
            // This replaces the billtypeid put above from the billtype field with the numeric id
            // parsed from billtype.id. A missing id becomes 0 through NumberUtils.toLong.
            formShowParameter.setCustomParam("billtypeid", billtypeid);
            formShowParameter.setCustomParam("isembed", restask.getBoolean("billtype.isembed"));
            formShowParameter.setCustomParam("state", restask.getString("state"));
            formShowParameter.setCustomParam("pooltype", poolType);
            formShowParameter.setCustomParam("pooltype-mytask", poolTask);
            formShowParameter.setCustomParam("imageNumber", restask.getString("imagenumber"));
            formShowParameter.setCustomParam("decisionitem", restask.getString("decisionitem"));
            formShowParameter.setCustomParam("unpassreasondesc", restask.getString("unpassreasondesc"));
            formShowParameter.setCustomParam("unpassreasondata", restask.getString("unpassreasondata"));
            formShowParameter.setCustomParam("approveop", restask.getString("approveop"));
            formShowParameter.setCustomParam("pendingopinion", restask.getString("pendingopinion"));
            formShowParameter.setCustomParam("rescanopinion", restask.getString("rescanopinion"));
            formShowParameter.setCustomParam("apprevalmessage", restask.getString("apprevalmessage"));
            formShowParameter.setCustomParam("sourcePageId", sourcePageId);

            // InCurrentForm puts the approval form in place of the current one instead of opening
            // a new tab. That is why the parent page id above matters.
            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            formShowParameter.setParentPageId(parentPageId);
            formShowParameter.setCloseCallBack(closeCallBack);
            view.showForm(formShowParameter);
            // The list is refreshed only after showForm, so it reflects whatever state change the
            // caller made before asking for the next task.
            refreshSourcePage(view, sourcePageId);
        }
    }

    /**
     * Does nothing when sourcePageId is null or empty.
     */
    private static void refreshSourcePage(IFormView view, String sourcePageId) {
        // 刷新源列表并清除选中行
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sourcePageId)) {
            // The page found by sourcePageId must be a list view holding a billlistap control,
            // otherwise these casts fail. A list closed meanwhile is found no more and is skipped.
            IListView sourceView = (IListView) view.getView(sourcePageId);
            if (sourceView != null) {
                sourceView.refresh();
                BillList list = (BillList) sourceView.getControl("billlistap");
                list.clearSelection();
            }
        }
    }

    /**
     * 获取当前任务之后的下一条待审核任务
     *
     * @param task 当前任务
     * @param view 当前界面
     * @return 获取结果
     */
    public static GetNextTaskResult getNextTaskDetail(DynamicObject task, IFormView view) {
        // qualitysamplelibrary.id is selected because getNextTask checks it. The other fields feed
        // the custom parameters of the approval form.
        String selectfields =
                "id,sscid,oprt,billtype,billid,tasktypeid,sourcetaskid,bizdata_tag,state,personid,reformperson,qualitystate,billnumber,innermsg,apprevalmessage,qualitysamplelibrary.id,billtype.isembed,bizdata,pooltype,receivetime,imagenumber,decisionitem,unpassreasondesc,unpassreasondata,approveop,pendingopinion,rescanopinion";
        // Keeps only tasks with no quality sample library. This is why getNextTask's library check
        // rarely stops a result from this query.
        QFilter typeFilter = new QFilter("qualitysamplelibrary", "=", 0);
        long personid = task.getLong("personid.id");
        QFilter personFilter = new QFilter("personid", "=", personid);
        String sscid = task.get("sscid.id") + "";
        Date reveiveTime = task.getDate("receivetime");
        // qFilters include this lower bound, so tasks receives the current task, if it still
        // matches, plus tasks received at the same time or later. sFilters drop the bound, so
        // getAllTasks can wrap round to earlier tasks.
        QFilter receiveTimeFilter = new QFilter("receivetime", ">=", reveiveTime);
        List<String> stateList = new ArrayList<>(2);
        stateList.add(TaskStateEnum.TO_BE_AUDIT.getValue());
        stateList.add(TaskStateEnum.REUPLOAD_IMAGE.getValue());
        QFilter statusFilter = new QFilter("state", "in", stateList);
        QFilter sscFilter = new QFilter("sscid", "=", Long.parseLong(sscid));
        ORM orm = ORM.create();
        String orderby = "receivetime asc";
        // theTask checks whether the current task still exists in task_task, with no state filter.
        // An empty result means it has left that entity.
        QFilter idFilter = new QFilter("id", "=", task.getLong("id"));
        QFilter[] tFilters = {idFilter};
        QFilter[] qFilters = {receiveTimeFilter, statusFilter, sscFilter, personFilter, typeFilter};
        QFilter[] sFilters = {statusFilter, sscFilter, personFilter, typeFilter};
        DynamicObjectCollection tasks = orm.query("task_task", selectfields, qFilters, orderby);
        String msg = "";
        boolean success = true;
        DynamicObjectCollection theTask = orm.query("task_task", selectfields, tFilters);
        // Starts as an empty object, so the result never carries a null task even on paths that
        // set no row.
        DynamicObject restask = new DynamicObject();
        if (tasks != null && tasks.size() > 0) {
            restask = tasks.get(0);
            long id = task.getLong("id");
            Date curtime = task.getDate("receivetime");
            List<DynamicObject> sametimeTasks = new ArrayList<>();

            List<DynamicObject> sametimeTasks2 = new ArrayList<>();
            boolean state = false;
            String state0 = task.get("state").toString();
            // With a single match and the current task still in an audit state, that match is
            // treated as the current task and the search widens through getAllTasks. Otherwise the
            // single match is the next task.
            if (tasks.size() == 1) {
                if (org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue()) || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                    GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                    restask = result.getResTask();
                    msg = result.getMsg();
                    success = result.isSuccess();
                } else {
                    restask = tasks.get(0);
                }
            } else if (tasks.size() != 2) {
                DynamicObject task2;
                // When the current task is still an audit task in task_task, it is expected as the
                // first row, so the candidate is the second row. Otherwise the candidate is the
                // first row.
                if ((org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue())
                        || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue()))
                        && theTask != null && theTask.size() != 0) {
                    task2 = tasks.get(1);
                } else {
                    task2 = tasks.get(0);
                }
                // Rows are sorted by receive time and none are earlier than the current one, so
                // the leading rows with an equal time form the same-time block. The loop stops at
                // the first later row.
                for (int i = 0; i < tasks.size(); i++) {
                    DynamicObject task1 = tasks.get(i);
                    if (task1.getDate("receivetime").compareTo(curtime) == 0) {
                        sametimeTasks.add(task1);
                    } else {
                        break;
                    }
                }
                // Collects every row sharing the candidate's receive time, so the lowest id among
                // them can be chosen.
                for (int i = 0; i < tasks.size(); i++) {
                    DynamicObject task1 = tasks.get(i);
                    if ((task1.getDate("receivetime").compareTo(task2.getDate("receivetime")) == 0)) {
                        sametimeTasks2.add(task1);
                    }
                }
                // Sorting by id gives a fixed order among tasks received at the same instant. The
                // current id's position then decides which task follows it.
                sametimeTasks.sort((s1, s2) -> Long.compare(s1.getLong("id"), s2.getLong("id")));
                sametimeTasks2.sort((s1, s2) -> Long.compare(s1.getLong("id"), s2.getLong("id")));
                // && binds tighter than ||. When the current task is not an audit task or no
                // longer exists, and no row shares its time, the earliest row is taken.
                if ((!org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue())
                        && !org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())
                        || theTask == null || theTask.size() == 0) && sametimeTasks.size() < 1) {
                    restask = tasks.get(0);
                }
                // Example: the same-time ids sorted are 5, 7, 9 and the current id is 7. The loop
                // sets state at 7 and takes 9 on the next pass. If the current id is 9, state
                // stays true after the loop.
                if (task2.getDate("receivetime").compareTo(curtime) == 0) {
                    for (DynamicObject sametimeTask : sametimeTasks) {
                        if (state) {
                            restask = sametimeTask;
                            state = false;
                            break;
                        }
                        if (sametimeTask.getLong("id") == id) {
                            state = true;
                        }
                    }
                    // The current task was last in its same-time block, so the first row after the
                    // block is taken. If no rows follow the block, getAllTasks is asked instead.
                    if (state) {
                        if (tasks.size() > sametimeTasks.size()) {
                            restask = tasks.get(sametimeTasks.size());
                        } else {
                            GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                            restask = result.getResTask();
                            msg = result.getMsg();
                            success = result.isSuccess();
                        }
                    }
                } else {
                    // The candidate is later than the current task, so the lowest id among rows
                    // received at its time is taken.
                    restask = sametimeTasks2.get(0);
                }
            } else {
                boolean flag = true;
                int num = 0;
                // Exactly two matches. When the current task is not an audit task or is gone, the
                // earlier row is taken, and on equal times the one with the smaller id.
                if (!org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue())
                        && !org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())
                        || theTask == null || theTask.size() == 0) {
                    DynamicObject task1 = tasks.get(0);
                    DynamicObject task2 = tasks.get(1);
                    restask = task1;
                    if ((task1.getDate("receivetime").getTime() == task2.getDate("receivetime").getTime())
                            && (task1.getLong("id") > task2.getLong("id"))) {
                        restask = task2;
                    }
                }
                // Example: rows with ids 4 and 8 and a current id of 4 give 8. This overrides the
                // choice above whenever the second row is not the current task. A current id of 8
                // means the current task is the last later one, so getAllTasks is asked.
                if (id != tasks.get(1).getLong("id")) {
                    for (DynamicObject dynamicObject : tasks) {
                        if (dynamicObject.getLong("id") != id) {
                            restask = dynamicObject;
                            break;
                        }
                    }
                } else {
                    GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                    restask = result.getResTask();
                    msg = result.getMsg();
                    success = result.isSuccess();
                }
            }
        } else {
            // No task at or after the current receive time matches, so the search covers all
            // receive times.
            Long curId = task.getLong("id");
            GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, curId, view);
            restask = result.getResTask();
            msg = result.getMsg();
            success = result.isSuccess();
        }
        GetNextTaskResult getNextTaskResult = new GetNextTaskResult();
        getNextTaskResult.setMsg(msg);
        getNextTaskResult.setResTask(restask);
        getNextTaskResult.setSuccess(success);
        return getNextTaskResult;
    }

    /**
     * Returns the first row by receive time whose id differs from curId. If every row has curId,
     * it returns the last such row with success false and the "last pending task" message. With no
     * rows, a task_approve form gets the pool-empty message. Other forms call askTask and, when it
     * reports a non-empty success entry, call this method again with the same filters.
     */
    public static GetNextTaskResult getAllTasks(ORM orm, String selectfields, QFilter[] sQFilter, String sscId,
                                                Long curId, IFormView view) {
        String orderby = "receivetime asc";
        String msg = "";
        boolean success = true;
        GetNextTaskResult result = new GetNextTaskResult();
        DynamicObjectCollection alltasks = orm.query("task_task", selectfields, sQFilter, orderby);
        TaskAskFormPlugin taskAskFormPlugin = new TaskAskFormPlugin();
        // 初始化，避免返回空指针
        DynamicObject restask = new DynamicObject();
        if (alltasks != null && alltasks.size() > 0) {
            for (DynamicObject task0 : alltasks) {
                Long id = task0.getLong("id");
                if (!id.equals(curId)) {
                    restask = task0;
                    msg = "";
                    success = true;
                    break;
                }
                // Reached only for rows equal to curId. A later differing row resets success and
                // msg before the break.
                success = false;
                restask = task0;
                msg = "当前任务为最后一条待办任务，不能跳过，请先处理";
            }
        } else if (view.getFormShowParameter().getFormId().contains("task_approve")) {
            success = false;
            msg = "提交成功，我的任务池已无审单任务，获取下一条失败，请处理其他类型任务。";
        } else {
            // The sscid is placed on the view's show parameter before the plugin is bound to this
            // view and asked for a task.
            view.getFormShowParameter().setCustomParam("sscid.id", sscId);
            taskAskFormPlugin.setView(view);
            Map<String, StringBuffer> askTaskRsMap = taskAskFormPlugin.askTask(1, sscId);
            // Success is judged only by a non-empty "success" entry. Any other outcome is reported
            // as having no assignable task.
            if (askTaskRsMap.get("success") != null && org.apache.commons.lang3.StringUtils.isNotEmpty(askTaskRsMap.get("success").toString())) {
                result = getAllTasks(orm, selectfields, sQFilter, sscId, curId, view);
                return result;
            } else {
                // 获取不到任务不跳转
                success = false;
                msg = "没有符合规则的待分配任务，不能获取任务";
            }
        }
        result.setSuccess(success);
        result.setResTask(restask);
        result.setMsg(msg);
        return result;
    }

    /**
     * Returns up to num tasks from tasks in their given order, skipping those whose workflow
     * already involves personId. Null or empty input gives an empty collection. Since the size
     * check runs only after an add, a num of 0 or below never matches and all eligible tasks are
     * returned.
     */
    public static DynamicObjectCollection getTasks(DynamicObjectCollection tasks, long personId, int num) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (tasks == null || tasks.size() == 0) {
            return result;
        }
        // 先找出各流程中已参与处理的人员
        HashMap<Long, Set<Long>> personsExistedInWorkflow = getPersonsExistedInWorkflow(tasks);
        for (DynamicObject task : tasks) {
            // 该人员已参与流程处理或是共享节点的前置处理人时，跳过该任务
            Set<Long> persons = personsExistedInWorkflow.get(task.getLong("assignid"));
            Set<Long> aheadHandlerOfSSCNode =
                    WorkFlowInfoHelper.getAheadHandlerOfSSCNode(task.getLong("assignid"));
            // && binds tighter than ||, so either membership on its own skips the task.
            if (persons != null && persons.contains(personId) || aheadHandlerOfSSCNode != null && aheadHandlerOfSSCNode.contains(personId)) {
                continue;
            }
            result.add(task);
            if (result.size() == num) {
                break;
            }
        }
        return result;
    }

    /**
     * Maps each workflow id to the person ids recorded on its task_partaskinstnode rows. Only
     * workflows of tasks are included whose bill type and task type pair appears in a
     * task_taskbill entry whose child row has issame = 1.
     */
    public static HashMap<Long, Set<Long>> getPersonsExistedInWorkflow(DynamicObjectCollection tasks) {
        List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys("task_taskbill_child", new QFilter("issame", "=", "1").toArray(),
                        null, -1);
        // The cast assumes the primary keys of task_taskbill_child are Long values.
        List<Long> isNotSameBillTaskIds = ids.stream().map(e -> (Long) e).collect(Collectors.toList());
        // This query has no filter, so every task_taskbill entry is read and matched against the
        // child ids.
        DynamicObjectCollection billTaskEntries =
                QueryServiceHelper.query("task_taskbill", "id,entryentity.childpkid as childPkId,entryentity.tasktype as taskTypeId", null);
        ArrayList<String> isNotSameBillTasks = new ArrayList<>();
        for (DynamicObject entry : billTaskEntries) {
            if (isNotSameBillTaskIds.contains(entry.getLong("childPkId"))) {
                // Key format is entry id, underscore, task type id. Example: 100 and 200 give
                // "100_200", and the task key below is built from billtype.id and tasktypeid.id
                // the same way.
                isNotSameBillTasks.add(entry.getLong("id") + "_" + entry.getString("taskTypeId"));
            }
        }
        Set<Long> needFindWorkflows = new HashSet<>();
        for (DynamicObject task : tasks) {
            if (isNotSameBillTasks.contains(task.getLong("billtype.id") + "_" + task.getLong("tasktypeid.id"))) {
                needFindWorkflows.add(task.getLong("assignid"));
            }
        }
        // assignid 为 0 的任务不查询流程节点
        needFindWorkflows.remove(0L);
        // Only the collected workflow ids are queried, so tasks whose pair did not match get no
        // entry in the map.
        DynamicObjectCollection nodes =
                QueryServiceHelper.query("task_partaskinstnode", "workflowid,personid", new QFilter("workflowid", "in",
                        needFindWorkflows).toArray());
        HashMap<Long, Set<Long>> map = new HashMap<>();
        for (DynamicObject node : nodes) {
            // Groups person ids per workflow. Duplicate node rows for one person collapse in the
            // set.
            Set<Long> set = map.computeIfAbsent(node.getLong("workflowid"), k -> new HashSet<>());
            set.add(node.getLong("personid"));
        }
        return map;
    }

    /**
     * 显示审核界面
     *
     * @param formView 当前容器View
     * @param taskId   任务ID
     * @param isHisTask true对应历史任务,false对应当前任务
     * @param callBack 传入回调信息
     */
    public static void showFormToApprove(IFormView formView, Long taskId, boolean isHisTask,
                                         CloseCallBack callBack, String invoker) {
        // getTaskDynObj reads task_taskhistory or task_task, depending on isHisTask.
        DynamicObject task = getTaskDynObj(taskId, isHisTask);
        if (!validateTaskData(formView, task)) {
            return;
        }

        String formId = "task_approve";
        String poolType = task.getString("pooltype");
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(formId);
        // MainNewTabPage with target _submaintab_ opens the form as a new tab of the main page.
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);
        setCommonParams(showParam, task);

        // 以下字段只在当前任务中查询
        if (!isHisTask) {
            showParam.setCustomParam("approveop", task.getString("approveop"));
            showParam.setCustomParam("pendingopinion", task.getString("pendingopinion"));
            showParam.setCustomParam("rescanopinion", task.getString("rescanopinion"));
            showParam.setCustomParam("unpassreasondata", task.getString("unpassreasondata"));
        }
        // A my-task list passes the task's pool type, and the task admin list marks the form with
        // from = admin. Other invokers add neither parameter.
        if (TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker)) {
            showParam.setCustomParam("pooltype-mytask", poolType);
        } else if (TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue().equals(invoker)) {
            showParam.setCustomParam("from", "admin");
        }
        showParam.setCustomParam("sourcePageId", formView.getPageId());
        // 按来源页面、表单和任务生成新打开页面的pageId
        showParam.setPageId(formView.getPageId() + "_" + formId + "_" + taskId);
        formView.showForm(showParam);
    }

    /**
     * 显示质检界面
     *
     * @param formView 当前容器View
     * @param taskId   任务ID
     * @param isHisTask true对应历史任务,false对应当前任务
     */
    public static void showFormToQualityCheck(IFormView formView, Long taskId, boolean isHisTask,
                                              CloseCallBack callBack, String invoker, boolean isTracked) {
        // Unlike approval, the target form is chosen from the task state, and the history entity
        // is used when isHisTask is true.
        DynamicObject task = getTaskDynObj(taskId, isHisTask);
        if (!validateTaskData(formView, task)) {
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        String state = task.getString("state");
        String formId = "";
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        // A state string with no matching enum value is reported as "taskState is null" and no
        // form opens.
        if (taskState == null) {
            formView.showErrorNotification(String.format(
                    ResManager.loadKDString("任务状态异常，请联系管理员。异常信息：%s", "MytaskListPlugin_60",
                            "ssc-task-formplugin", new Object[]{}), "taskState is null"));
            return;
        }
        // States before or during checking, along with RECYCLE, open the check form. Rectifying
        // states open the rectify form. Review states open the review form.
        switch (taskState) {
            case TO_BE_DIS:
            case TO_BE_MANUAL_DIS:
            case DIS_EXCEPTION:
            case CHECKING:
            case PAUSE_CHECKING:
            case RECYCLE:
                formId = "task_quality_docheck";
                break;
            case RECTIFYING:
            case PAUSE_RECTIFYING:
                formId = "task_quality_dorectify";
                break;
            case REVIEW:
            case PAUSE_REVIEW:
                formId = "task_quality_doreview";
                break;
            // 质检已完成时以查看状态打开复检界面
            case QUA_CHECK_COMPLETED: {
                formId = "task_quality_doreview";
                showParam.setCaption(ResManager.loadKDString("质检任务处理已完成", "MytaskListPlugin_41", "ssc-task-formplugin",
                        new Object[]{}));
                showParam.setStatus(OperationStatus.VIEW);
                break;
            }
            // Any other state, audit states included, is reported with its name and no form opens.
            default:
                formView.showErrorNotification(String.format(
                        ResManager.loadKDString("任务状态异常，请联系管理员。异常信息：%s", "MytaskListPlugin_60",
                                "ssc-task-formplugin", new Object[]{}), "taskState = " + taskState.getName()));
                return;
        }

        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);
        setCommonParams(showParam, task);
        showParam.setCustomParam("reformperson", task.getString("reformperson.id"));
        showParam.setCustomParam("sampraryLibId", task.getString("qualitysamplelibrary.id"));
        // My-task and similar-bill invokers mark the form as a personal task. A tracked task opens
        // read-only.
        if (TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker) || TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue().equals(invoker)) {
            showParam.setCustomParam("pooltype-mytask", task.getString("pooltype"));
            showParam.setCustomParam("ismytask", "mytask");
            if (isTracked) {
                showParam.setStatus(OperationStatus.VIEW);
            }
        } else if (TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue().equals(invoker) || TaskApprovePageInvokerEnum.QUALITY_CHECK_PROGRESS_DETAIL_RPT.getValue().equals(invoker)) {
            showParam.setCustomParam("ismanagepage", "ismanagepage");
            showParam.setStatus(OperationStatus.VIEW);
        }
        formView.showForm(showParam);
    }

    /**
     * History tasks come from task_taskhistory. Current tasks come from task_task and also select
     * approveop and unpassreasondata, which are read only when isHisTask is false. A missing row
     * is handled by validateTaskData as a deleted task.
     */
    private static DynamicObject getTaskDynObj(Long taskId, boolean isHisTask) {
        String entityName = "task_taskhistory";
        String selectFields =
                "id, sscid, sourcetaskid, billid, pooltype, state, tasktypeid.id, personid.id, imagenumber,"
                        + "billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb,"
                        + "bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id,"
                        + "unpassreasondesc, pendingopinion, rescanopinion";
        if (!isHisTask) {
            entityName = "task_task";
            selectFields += ", approveop, unpassreasondata";
        }
        QFilter idFilter = new QFilter("id", "=", taskId);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * 校验任务数据是否完整，不完整时给出提示
     *
     * @param task DynamicObject型的任务详情数据
     */
    private static boolean validateTaskData(IFormView formView, DynamicObject task) {
        // Rejects a missing task, a zero bill type or task type id, and an empty bound bill
        // number, in that order. It shows a message for the first check that fails.
        if (task == null) {
            formView.showTipNotification(ResManager.loadKDString("任务数据不存在，可能已被删除",
                    "TaskApprevalHelper_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        if (task.getLong("billtype.id") == 0 || task.getLong("tasktypeid.id") == 0) {
            formView.showErrorNotification(ResManager.loadKDString("任务类型或业务单据不存在",
                    "TaskApprevalHelper_1", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        // 业务单据表单ID
        String billBill = task.getString("billtype.bindbill.number");
        if (org.apache.commons.lang3.StringUtils.isEmpty(billBill)) {
            formView.showErrorNotification(ResManager.loadKDString("获取业务单据属性：来源单据异常。",
                    "TaskApprevalHelper_2", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 显示审核界面和质检界面时都需要用的公共参数
     *
     * @param showParam 传入表单打开参数
     * @param task      传入任务数据; 必须是DynamicObject型数据
     */
    private static void setCommonParams(FormShowParameter showParam, DynamicObject task) {
        // An empty bizdata_tag is passed as null instead of an empty string.
        String bizdata_tag = task.getString("bizdata_tag");
        String bizdata = org.apache.commons.lang3.StringUtils.isEmpty(bizdata_tag) ? null : bizdata_tag;

        // (CustomParam)表单插件要使用的数据,键值对,键为字符型
        showParam.setCustomParam("taskid", task.getLong("id"));
        showParam.setCustomParam("tasktypeid", task.getLong("tasktypeid.id"));
        showParam.setCustomParam("billtypeid", task.getLong("billtype.id"));

        // 业务单据表单ID
        showParam.setCustomParam("billtype", task.getString("billtype.bindbill.number"));
        showParam.setCustomParam("billid", task.getString("billid"));
        showParam.setCustomParam("personid", task.getString("personid.id"));
        showParam.setCustomParam("bizdata", bizdata);
        showParam.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        showParam.setCustomParam("innermsg", task.getString("innermsg"));

        showParam.setCustomParam("state", task.getString("state"));
        showParam.setCustomParam("pooltype", task.getString("pooltype"));
        // 业务单据表单编码
        showParam.setCustomParam("billnumber", task.getString("billtype.bindbill.number"));

        // The bound form number comes from TaskBillChildUtil for this task. If no row is found,
        // bindform is passed as null.
        DynamicObject bindForm = new TaskBillChildUtil().queryOne(task, "bindform.number");
        String bindFormNumber = bindForm == null ? null : bindForm.getString("bindform.number");
        showParam.setCustomParam("bindform", bindFormNumber);

        showParam.setCustomParam("sourcetaskid", task.getLong("sourcetaskid"));
        showParam.setCustomParam("isembed", task.getBoolean("billtype.isembed"));
        showParam.setCustomParam("imageNumber", task.getString("imagenumber"));
        showParam.setCustomParam("decisionitem", task.getString("decisionitem"));
        showParam.setCustomParam("unpassreasondesc", task.getString("unpassreasondesc"));

        // sscid is passed as a string here, while getNextTask passes the raw field value.
        showParam.setCustomParam("sscid", task.getString("sscid"));
    }


}
