/*
 * Runs the quality-check handling form for one task taken from the processing pool: it records a
 * pass or fail result and an explanation for each check point, picks a rectification person, and
 * saves, submits, pauses, resumes or moves on to the next task. Toolbar clicks reach itemClick,
 * which checks the rows and the rectification person and then hands off to a private handler. Each
 * handler runs the parent's saveMessage and saveTask, plus any sample-library updates, inside one
 * TX transaction that is rolled back on any Throwable. Attachments and notices follow only after
 * that. Shared state lives in the page cache: taskid, personid, sampraryLibId, the pool types, the
 * running nopassnum count and an allpass marker. Handlers parse these values, so they must be
 * present before any button is used. Modal pickers and the pause dialog report back through
 * closedCallBack.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * 处理任务池的质检处理界面
 */
public class QualityCheckTaskHandlingPlugin extends QualityCheckTaskParentPlugin implements ClickListener, ItemClickListener, BeforeF7SelectListener {
    /**
     * Receives the errors caught when a save, submit, pause or cancel-pause transaction is rolled
     * back; the user only sees a generic failure notice.
     */
    private static final Log log = LogFactory.getLog(QualityCheckTaskHandlingPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent's registration runs first so its own listeners stay in place alongside the
        // operation-column clicks and the reformperson F7 hook added here.
        super.registerListener(e);

        // 监听操作列
        this.addClickListeners(new String[] {"successimg", "errorimg"});
        // 监听整改人
        BasedataEdit reformperson = (BasedataEdit) this.getControl("reformperson");
        // Routing the F7 event to this plugin lets beforeF7Select cancel the standard lookup and
        // open the workload-based user picker instead.
        reformperson.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both pool types come from the opener's custom parameters and are read back by
        // bar_nexttask and subAndNext to pick the next task; a non-String parameter would fail
        // this cast.
        this.getPageCache().put("pooltype", (String) formShowParameter.getCustomParam("pooltype"));// 设置任务来源
        this.getPageCache().put("pooltype-mytask", (String) formShowParameter.getCustomParam("pooltype-mytask"));// 个人任务来源
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Kept as a String here; save, submit and the pause handlers parse it with Long.parseLong,
        // so a missing value surfaces there as an exception.
        String personid = this.getPageCache().get("personid");
        Object objReformperson = this.getModel().getValue("reformperson");
        String reformperson = null;
        if (objReformperson != null) {
            DynamicObject dyReformperson = (DynamicObject) objReformperson;
            // The selected person's id as text; an unset base-data value can read as "0", which
            // the check below treats the same as empty.
            reformperson = dyReformperson.getString("id");
        }
        DynamicObjectCollection checks = this.getModel().getEntryEntity("entryentitycheck");
        // With no check rows nothing happens for any toolbar key, including pause, cancel-pause
        // and next task.
        if (checks == null || checks.size() == 0) {
            return;
        }

        // 整改项
        boolean isAllPass = true;
        // Only the "checksubmit" and "subandnext" keys scan the rows. For every other key, isAllPass
        // stays true and failPointIds stays empty.
        List<Long> failPointIds = new ArrayList<Long>();

        if ("checksubmit".equalsIgnoreCase(key) || "subandnext".equalsIgnoreCase(key)) {
            for (DynamicObject item : checks) {
                // Every row is checked in order and the first row with a blank explanation stops
                // the whole action, so nothing is saved. Failing rows always reach this point with
                // a blank explanation because setCheckbox clears checkinfo when a row is marked
                // failed.
                boolean isSuccess = item.getBoolean("checksuccess"); // 是否质检成功
                String name = item.getString("point.name");
                // checkinfo
                if (StringUtils.isBlank(item.getString("checkinfo"))) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请给名称为“%s”的质检点填写质检说明。", "QualityCheckTaskHandlingPlugin_0",
                            "ssc-task-formplugin", new Object[0]), name));
                    return;
                }
                if (!isSuccess) {
                    // Collects the point ids of failed rows for checkSubmit; a failed row means
                    // the task goes to rectification instead of completion.
                    failPointIds.add(item.getLong("point.id"));
                    isAllPass = false;
                }
            }
        }

        // A rectification person is only required when some row failed. Example: three rows with
        // one checksuccess false gives isAllPass false, and an empty reformperson then stops the
        // submit with a tip.
        if (!isAllPass && (StringUtils.isEmpty(reformperson) || "0".equals(reformperson))) {
            // 有质检点失败，整改人不能为空
            this.getView()
                .showTipNotification(ResManager.loadKDString("整改人不能为空。", "QualityCheckTaskHandlingPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }

        // 保存
        if ("save".equals(key)) {
            // Only "save" and "checksubmit" are matched case-sensitively; the other keys ignore
            // case.
            save(checks, personid, reformperson);
        } else if ("checksubmit".equals(key)) {
            // 提交
            checkSubmit(isAllPass, checks, personid, reformperson, failPointIds);
        } else if ("bar_pending".equalsIgnoreCase(key)) {
            // 暂挂
            pending();
        } else if ("bar_cancelpause".equalsIgnoreCase(key)) {
            // 取消暂挂
            cancelPause(personid, reformperson);
        } else if ("bar_nexttask".equalsIgnoreCase(key)) {
            // The task is reloaded from task_task so getNextTask works from the stored state, not
            // the form's copy.
            long curId = Long.parseLong(this.getPageCache().get("taskid"));
            DynamicObject task = BusinessDataServiceHelper.loadSingle(curId, "task_task");
            String poolType = this.getPageCache().get("pooltype");
            String poolTask = this.getPageCache().get("pooltype-mytask");
            TaskApprevalHelper.getNextTask(task, this.getView(), poolType, poolTask, null);
        } else if ("subandnext".equalsIgnoreCase(key)) {
            subAndNext(isAllPass, checks, personid, reformperson);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The current row is the one whose checkbox the user just toggled; setCheckbox uses it as
        // the row index for the checksuccess branch.
        int index = model.getEntryCurrentRowIndex("entryentitycheck");
        int num = this.getModel().getEntryEntity("entryentitycheck").size();

        if ("checksuccess".equalsIgnoreCase(propName)) {
            // Clearing the marker first means it can only be present while the header checkbox is
            // being set to false because a single row failed.
            this.getPageCache().remove("allpass");
            // beginInit and endInit keep setCheckbox's writes to checksuccess and checkinfo from
            // raising property-change events again. updateView then refreshes the grid so those
            // silent writes appear.
            model.beginInit();
            setCheckbox(model, index, "checksuccess");
            model.endInit();
            this.getView().updateView("entryentitycheck");

            // nopassnum was already adjusted by setCheckbox for this row, so it reflects the
            // toggle that just happened.
            Integer noPassNum = Integer.parseInt(this.getPageCache().get("nopassnum"));// 记录不通过的数量
            if (noPassNum.intValue() == 0) {
                model.setValue("allpass", Boolean.TRUE);// 全部通过
            } else {
                // Example: three passed rows with allpass true and nopassnum 0. Unchecking one row
                // raises the count to 1, sets the marker, and clears allpass. The allpass branch
                // then sees the marker and returns, so the other two rows stay passed.
                boolean isAllpass = (Boolean) model.getValue("allpass");
                if (isAllpass) {
                    this.getPageCache().put("allpass", "");
                }
                model.setValue("allpass", Boolean.FALSE);// 非全部通过
            }

        } else if ("reformperson".equalsIgnoreCase(propName)) {
            // 整改人变化时
            DynamicObject reformperson =
                model.getValue("reformperson") == null ? null : (DynamicObject) model.getValue("reformperson");
            if (reformperson != null) {
                this.getPageCache().put("reformperson", reformperson.getString("id"));
            }
        } else if ("allpass".equalsIgnoreCase(propName)) {
            // Skips the bulk update when the header was cleared only because one row failed; the
            // marker set above tells this case apart from the user unticking the header.
            if (num > 1 && !(Boolean) model.getValue("allpass") && this.getPageCache().get("allpass") != null) {
                return;
            }
            model.beginInit();
            // Only rows that differ from the header are flipped, because each setCheckbox call
            // moves nopassnum by exactly one. Example: setting allpass false on three passed rows
            // moves the count from 0 to 3 and clears each explanation.
            for (int i = 0; i < num; i++) {
                if (!model.getValue("checksuccess", i).equals(model.getValue("allpass"))) {
                    setCheckbox(model, i, "allpass");
                }
            }
            model.endInit();
            this.getView().updateView("entryentitycheck");
            // A zero count puts the header back to true; otherwise the marker is dropped so the
            // next header change is treated as a bulk action.
            if (Integer.parseInt(this.getPageCache().get("nopassnum")) == 0) {
                model.setValue("allpass", Boolean.TRUE);// 全部通过
            } else {
                this.getPageCache().remove("allpass");
            }

        }

    }

    /**
     * 整改人F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The default F7 lookup is cancelled for every source; a click opens the custom picker,
        // and a typed entry keeps the matched person.
        e.setCancel(true);
        e.getSourceMethod();
        if (e.getSourceMethod().equals("click")) {
            BasedataEdit edit = (BasedataEdit) e.getSource();
            String key = edit.getKey();
            if ("reformperson".equalsIgnoreCase(key)) {
                // 当点击整改人时
                selectReformPerson();
            }
        } else if ("setItemByNumber".equals(e.getSourceMethod())) {
            DynamicObject reformperson =
                this.getModel().getValue("reformperson") == null ? null : (DynamicObject) this.getModel().getValue("reformperson");
            if (reformperson != null) {
                this.getPageCache().put("reformperson", reformperson.getString("id"));
                // Clearing the field before setting the same id back makes the second set a real
                // change, so propertyChanged sees the reformperson update.
                this.getModel().setValue("reformperson", "");
                this.getModel().setValue("reformperson", reformperson.get("id"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        // The action id matches the CloseCallBack registered in selectReformPerson.
        if ("reformperson".equalsIgnoreCase(actionId)) {
            IDataModel model = this.getModel();
            Object userID = e.getReturnData();
            // Closing the picker without a choice returns null; falling back to the current
            // person's primary key sets the field to its existing value and leaves it unchanged.
            if (userID == null) {
                Object objReformperson = model.getValue("reformperson");
                if (objReformperson != null) {
                    DynamicObject dyReformperson = (DynamicObject) objReformperson;
                    userID = dyReformperson.getPkValue();
                }
            }
            model.setValue("reformperson", userID);
        } else if ("action_quality_pause".equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }

            // The pause dialog returns a map with totalSuccessCount and errorMsg, which
            // qualityPauseAction reads.
            qualityPauseAction((Map<String, Object>) returnData);
        }
    }

    /**
     * 当点击整改人时
     */
    private void selectReformPerson() {
        // taskid must already be in the page cache; a missing or non-numeric value throws here
        // before any query runs.
        String taskId = getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        List<Long> taskidList = Collections.singletonList(taskIdInt);
        List<String> tTypeBTypeList = new ArrayList<String>();
        List<String> orgIDList = new ArrayList<String>();
        List<String> sscList = new ArrayList<String>();

        // 查询sourcetaskid
        QFilter taskIdFilter = new QFilter("id", "in", taskidList);
        ORM orm = ORM.create();
        String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";

        // Try-with-resources closes the DataSet even if a history lookup below throws.
        try (
            DataSet taskDS = orm.queryDataSet(this.getClass().getName() + ".query task", "task_task",
                "id,tasktypeid,billtype,state,orgid,sscid, autoprocess, sourcetaskid,autoprocessforcheck", new QFilter[] {taskIdFilter});) {

            for (Row taskRow : taskDS) {
                // The picker's scope comes from the task's source history record rather than from
                // the task row, so the type, organisation and shared-centre values come from
                // task_taskhistory.
                Long sourcetaskid = taskRow.getLong("sourcetaskid");

                QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                DynamicObject taskHistory = orm.queryOne("task_taskhistory", selectFields, new QFilter[] {filterHistoryTaskId});
                // Each entry pairs the task type id and bill type as "tasktypeid,billtype", one
                // entry for each task row; here the filter matches at most one task.
                String tTypeBType = taskHistory.getString("tasktypeid") + "," + taskHistory.getString("billtype");
                tTypeBTypeList.add(tTypeBType);
                orgIDList.add(taskHistory.getString("orgid"));
                sscList.add(taskHistory.getString("sscid"));
            }
        }
        FormShowParameter parameEdit = new FormShowParameter();

        parameEdit.setCustomParam("operation", null);
        parameEdit.setCustomParam("taskdis", taskidList);
        parameEdit.setCustomParam("taskdisParameters", tTypeBTypeList);// 分配的任务类型
        parameEdit.setCustomParam("orgIDList", orgIDList);// 分配的财务组织列表
        parameEdit.setCustomParam("sscs", sscList);// 分配的共享中心
        // These flags tell task_userworkload to leave out robot users and to treat the choice as a
        // rectification assignment; the picker opens modally.
        parameEdit.setCustomParam("isexceptrebots", Boolean.TRUE);// 是否排除机器人
        parameEdit.setCustomParam("isRectification", Boolean.TRUE);// 是否是整改阶段
        parameEdit.setCustomParam("identity", "sysadmin");// 身份
        parameEdit.setFormId("task_userworkload");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // The "reformperson" action id routes the chosen user back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "reformperson");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 选择,不通过等按钮事件
     * 
     * @param model
     * @param index
     * @param key
     */
    private void setCheckbox(IDataModel model, int index, String key) {
        // Reads the field without a row index: for "checksuccess" this is the toggled row's new
        // value, and for "allpass" it is the header value being applied to row index.
        boolean isPass = (Boolean) model.getValue(key);
        if (isPass) {
            model.setValue("checksuccess", Boolean.TRUE, index);
            // A pass fills in the default passed text, so a passed row never blocks a submit for a
            // blank explanation.
            model.setValue("checkinfo", ResManager.loadKDString("质检合格", "QualityCheckTaskHandlingPlugin_10", "ssc-task-formplugin", new Object[0]), index);
        } else {
            model.setValue("checksuccess", Boolean.FALSE, index);
            // A fail clears the explanation, which forces the user to write one before itemClick
            // allows a submit.
            model.setValue("checkinfo", null, index);
        }

        int noPassNum = Integer.parseInt(this.getPageCache().get("nopassnum"));// 记录不通过的数量
        // Assumes the row really changed state; both callers only call for a change. Example: with
        // a count of 2, marking a row passed gives 1 and the fail label stays; the next pass gives
        // 0 and the all-passed label shows.
        noPassNum = isPass ? noPassNum - 1 : noPassNum + 1;
        if (noPassNum > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"allpasslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"nopasslabel"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"nopasslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"allpasslabel"});
        }
        // Stored back as text because the page cache holds strings, and propertyChanged parses it
        // again.
        this.getPageCache().put("nopassnum", noPassNum + "");
    }

    /**
     * 保存
     * 
     * @param checks
     * @param personid
     * @param reformperson
     */
    private void save(DynamicObjectCollection checks, String personid, String reformperson) {
        String taskId = getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        boolean isSaveSuccess = false;
        // The message rows and the task update commit or roll back together. The task stays in the
        // processing pool in the checking state, assigned to the current person.
        try (TXHandle h = TX.required(this.getClass().getName() + "save");) {
            try {
                super.saveMessage(checks, false, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.CHECKING.getValue(), personid,
                    reformperson);
                isSaveSuccess = true;
            } catch (Throwable e1) {
                h.markRollback();
                log.error("质检任务保存出错", e1);
                isSaveSuccess = false;
            }
        }
        // Attachments are saved only after a committed transaction and outside it, so a
        // rolled-back save leaves them unsaved.
        if (isSaveSuccess) {
            fireSaveAttachments("qcattachment", taskIdInt, 0L);
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "QualityCheckTaskHandlingPlugin_2", "ssc-task-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "QualityCheckTaskHandlingPlugin_3", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 取消暂挂
     * 
     * @param personid
     * @param reformperson
     */
    private void cancelPause(String personid, String reformperson) {
        long taskIdInt = Long.parseLong(getPageCache().get("taskid"));

        // Resuming is allowed only for a task already stored as paused; otherwise a short tip is
        // shown and nothing changes.
        if (!isPendingState(taskIdInt)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只能对已暂挂的质检任务执行取消暂挂操作。", "QualityCheckTaskHandlingPlugin_8", "ssc-task-formplugin", new Object[0]),
                Integer.valueOf(1000));
            return;
        }

        List<Long> taskIds = new ArrayList<Long>(8);
        taskIds.add(taskIdInt);
        // The helper cancels the pause in the store and reports the result in a map with a success
        // count and error text.
        Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);

        qualityCancelPauseAction(taskIdInt, personid, reformperson, returnData);

    }

    /**
     * 提交并下一项
     * 
     * @param isAllPass
     * @param checks
     * @param personid
     * @param reformperson
     */
    private void subAndNext(boolean isAllPass, DynamicObjectCollection checks, String personid, String reformperson) {
        long taskId = Long.parseLong(getPageCache().get("taskid"));
        // sampraryLibId must be in the page cache; the sample-library updates below depend on it.
        long sampraryLibIdInt = Long.parseLong(getPageCache().get("sampraryLibId"));
        String poolType = getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");
        boolean isSubmitSuccess = false;
        Object newTaskId = null;
        // On a full pass the task goes to the complete pool in the check-completed state, a
        // history copy is saved, and the sample library's count rises by one. If the library is
        // fully checked, the completion time and a new state are set as well.
        if (isAllPass) {
            try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
                try {
                    super.saveMessage(checks, true, taskId, "0", TaskStateEnum.CHECKING.getValue());
                    super.saveTask(taskId, Long.parseLong(personid), TaskPoolTypeEnum.COMPLETE.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue(),
                        personid, null);

                    // The id returned here is the history task's id; attachments are later saved
                    // under it instead of the original task id.
                    newTaskId = saveQualityHistoryTask(taskId);// 保存质检历史任务数据
                    Map<String, Object> changeData = new HashMap<String, Object>(3);
                    changeData.put("addnum", 1);// 抽检数量加1
                    // 如果质检完成则更新质检跟踪表的状态和实际质检完成时间
                    if (isCompleteQualityCheckLibrary(sampraryLibIdInt)) {
                        changeData.put("checkcompletetime", new Date());
                        changeData.put("state", "4");
                    }
                    changeQualitySampleLib(sampraryLibIdInt, changeData);
                    // Tells the parent page that this check passed before the next task is opened.
                    this.getView().returnDataToParent("hasreviewd");// 说明本次质检点已经通过，正在走下一项的操作
                    isSubmitSuccess = true;
                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("质检任务提交出错", e1);
                    isSubmitSuccess = false;
                }
            }
        } else {
            try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
                try {
                    super.saveMessage(checks, true, taskId, "0", TaskStateEnum.CHECKING.getValue());
                    // On a failure the task is reassigned to the rectification person in the
                    // rectifying state. itemClick has already ensured reformperson is set, so the
                    // parse succeeds.
                    super.saveTask(taskId, Long.parseLong(reformperson), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.RECTIFYING.getValue(), personid,
                        reformperson);
                    // 如果不存在待办的质检任务，将抽检保存为一次抽检完成
                    if (!isExistToDoQualityCheckTask(sampraryLibIdInt)) {
                        // 对质检结果状态更新为有效质检问题
                        Map<String, Object> changeData = new HashMap<String, Object>();
                        changeData.put("state", "1");
                        changeQualitySampleLib(sampraryLibIdInt, changeData);
                    }
                    this.getView().returnDataToParent("haschecked");// 说明本次质检点未通过，正准备走下一项的操作
                    isSubmitSuccess = true;
                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("质检任务提交出错", e1);
                    isSubmitSuccess = false;
                }
            }
        }
        if (isSubmitSuccess) {
            // The task is loaded with the original id before taskId may be replaced by the history
            // id, so getNextTask works from the checked task.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
            Map<String, Object> changeData = new HashMap<String, Object>();

            changeQualitySampleLib(sampraryLibIdInt, changeData);
            if (newTaskId != null) {
                taskId = (long)newTaskId;
            }
            // The attachments belong to the history task on a full pass and to the original task
            // on a failure.
            fireSaveAttachments("qcattachment",  taskId, 0L);
            TaskApprevalHelper.getNextTask(task, this.getView(), poolType, poolTask, null);
        } else {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("提交失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 提交质检点
     * 
     * @param isAllPass
     * @param checks
     * @param personid
     * @param reformperson
     * @param failPointIds
     */
    private void checkSubmit(boolean isAllPass, DynamicObjectCollection checks, String personid, String reformperson, List<Long> failPointIds) {
        long taskIdInt = Long.parseLong(getPageCache().get("taskid"));
        long sampraryLibIdInt = Long.parseLong(getPageCache().get("sampraryLibId"));
        boolean isSubmitSuccess = false;
        Object newTaskId = null;
        // Same transactional paths as subAndNext: a full pass completes the task, saves history
        // and updates the sample library; a failure sends the task to rectification. The form then
        // closes instead of opening the next task.
        if (isAllPass) {
            try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
                try {
                    super.saveMessage(checks, true, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                    super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.COMPLETE.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue(),
                        personid, null);

                    // The history task id replaces the task id when attachments are saved after
                    // commit.
                    newTaskId = saveQualityHistoryTask(taskIdInt);// 保存质检历史任务数据
                    Map<String, Object> changeData = new HashMap<String, Object>(3);
                    changeData.put("addnum", 1);// 抽检数量加1
                    // 如果质检完成则更新质检跟踪表的状态和实际质检完成时间
                    if (isCompleteQualityCheckLibrary(sampraryLibIdInt)) {
                        changeData.put("checkcompletetime", new Date());
                        changeData.put("state", "4");
                    }
                    changeQualitySampleLib(sampraryLibIdInt, changeData);
                    this.getView().returnDataToParent("hasreviewd");// 说明本次质检点已经通过，正在走下一项的操作
                    isSubmitSuccess = true;
                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("质检任务提交出错", e1);
                    isSubmitSuccess = false;
                }
            }
        } else {
            try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
                try {
                    super.saveMessage(checks, true, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                    // The new owner is the rectification person, while personid is still passed to
                    // saveTask next to it.
                    super.saveTask(taskIdInt, Long.parseLong(reformperson), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.RECTIFYING.getValue(), personid,
                        reformperson);
                    // 如果不存在待办的质检任务，将抽检保存为一次抽检完成
                    if (!isExistToDoQualityCheckTask(sampraryLibIdInt)) {
                        // 对质检结果状态更新为有效质检问题
                        Map<String, Object> changeData = new HashMap<String, Object>();
                        changeData.put("state", "1");
                        changeQualitySampleLib(sampraryLibIdInt, changeData);
                    }
                    this.getView().returnDataToParent("haschecked");// 说明本次质检点未通过，正准备走下一项的操作
                    isSubmitSuccess = true;
                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("质检任务提交出错", e1);
                    isSubmitSuccess = false;
                }
            }
        }
        if (isSubmitSuccess) {
            Map<String, Object> changeData = new HashMap<String, Object>();
            changeQualitySampleLib(sampraryLibIdInt, changeData);
            if (newTaskId != null) {
                taskIdInt = (long)newTaskId;
            }
            fireSaveAttachments("qcattachment",  taskIdInt, 0L);
            // Closing the form after a successful submit hands control back to the parent, which
            // has already received hasreviewd or haschecked.
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 暂挂
     */
    private void pending() {
        long taskIdInt = Long.parseLong(getPageCache().get("taskid"));

        // A task already stored as paused is rejected with a short tip instead of opening the
        // dialog again.
        if (isPendingState(taskIdInt)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该质检任务已处于暂挂状态，请勿重复操作。", "QualityCheckTaskHandlingPlugin_5",
                    "ssc-task-formplugin", new Object[0]), Integer.valueOf(1000));
            return;
        }

        // The parent opens the pause dialog; its map result is handled by qualityPauseAction
        // through closedCallBack.
        super.openQualityPendingDialog(taskIdInt);
    }

    /**
     * 质检暂挂动作
     * 
     * @param returnData
     */
    private void qualityPauseAction(Map<String, Object> returnData) {
        IDataModel model = this.getModel();
        Integer totalSuccessCount = (Integer)returnData.get("totalSuccessCount");
        String errorMsg = (String)returnData.get("errorMsg");
        // Only one task is paused here, so a success count of 1 means the pause took effect; any
        // other count shows the dialog's error text.
        if (totalSuccessCount == 1) {
            String personid = getPageCache().get("personid");
            String taskId = getPageCache().get("taskid");
            long taskIdInt = Long.parseLong(taskId);
            DynamicObjectCollection checks = this.getModel().getEntryEntity("entryentitycheck");
            Object objReformperson = this.getModel().getValue("reformperson");
            String reformperson = null;
            if (objReformperson != null) {
                DynamicObject dyReformperson = (DynamicObject) objReformperson;
                reformperson = dyReformperson.getString("id");
            }
            boolean isSaveSuccess = false;
            try (TXHandle h = TX.required(this.getClass().getName() + "bar_pending");) {
                try {
                    // Check rows are saved as unsubmitted, and the task stays in the processing
                    // pool in the paused-checking state with the current rectification person.
                    super.saveMessage(checks, false, taskIdInt, "0", TaskStateEnum.CHECKING.getValue());
                    super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                        personid, reformperson);
                    isSaveSuccess = true;
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error("质检任务暂挂后进行保存错误", ex);
                    isSaveSuccess = false;
                }
            }
            // The dialog has already stored the task as paused, so the controls are locked and
            // "qcpend" set either way; a rolled-back save shows an error instead of the success notice.
            if (isSaveSuccess) {
                fireSaveAttachments("qcattachment", taskIdInt, 0L);
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("暂挂成功。", "QualityCheckTaskHandlingPlugin_6", "ssc-task-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("暂挂后保存失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_11", "ssc-task-formplugin", new Object[0]));
            }

            // 设置界面控件的状态
            this.setPageControlState(false, TaskStateEnum.CHECKING.getValue());
            this.getModel().setValue("qcpend", 1);
        } else {
            this.getView().showErrorNotification(errorMsg);
            // A failed pause leaves qcpend at 0 so the form still reads as not paused.
            model.setValue("qcpend", 0);
        }
    }

    /**
     * 质检取消暂挂动作
     * 
     * @param returnData
     */
    private void qualityCancelPauseAction(long taskIdInt, String personid, String reformperson, Map<String, Object> returnData) {
        IDataModel model = this.getModel();
        Integer totalSuccessCount = (Integer)returnData.get("totalSuccessCount");
        String errorMsg = (String)returnData.get("errorMsg");
        // The success test works the same way as for pause. The pause was already cancelled in
        // the store, so the control-state change follows either way; a rolled-back save shows an
        // error instead of the success notice.
        if (totalSuccessCount == 1) {
            boolean isSaveSuccess = false;
            try (TXHandle h = TX.required(this.getClass().getName() + "bar_cancelpause");) {
                try {
                    // Only the task row is written back, into the checking state in the processing
                    // pool; the check rows are not saved here.
                    super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(), TaskStateEnum.CHECKING.getValue(), personid,
                        reformperson);
                    isSaveSuccess = true;
                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("质检任务取消暂挂后进行保存错误", e1);
                }
            }

            if (isSaveSuccess) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消暂挂成功。", "QualityCheckTaskHandlingPlugin_9", "ssc-task-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("取消暂挂后保存失败，请稍后尝试。", "QualityCheckTaskHandlingPlugin_12", "ssc-task-formplugin", new Object[0]));
            }

            // 设置界面控件的状态
            this.setPageControlState(true, TaskStateEnum.CHECKING.getValue());

            model.setValue("qcpend", 0);
        } else {
            this.getView().showErrorNotification(errorMsg);
            // A failed cancel keeps qcpend at 1 because the task stays paused.
            model.setValue("qcpend", 1);
        }
    }
}
