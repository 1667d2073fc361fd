/*
 * Drives a form for marking a task's bad reasons, backed by records in task_crebreakrulerecord. On
 * new data it loads the break rules and sub-score rules already recorded for the task into two
 * multi-select fields. After binding it enables or locks the controls according to where the form
 * was opened from. The sub-score rule picker is limited to rules linked to the task's bill through
 * SubScoreRuleHelper. Clicking save replaces the task's records with one per selected sub-score
 * rule, while submit and submit-and-next only delete them; these writes take the task id from the
 * page cache key "taskid", not from the show parameters.
 */
package kd.ssc.task.formplugin.credit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.credit.SubScoreRuleHelper;

/**
 * <p>
 * <strong>功能描述</strong> 标记不良原因的插件 <br>
 */
public class TaskBeakRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the sub-score rule field, compared in beforeF7Select; registerListener and click use
     * the same key as a literal.
     */
    private static final String SELECT_SUBSCORE_RULE = "selectsubscorerule";

    private static final String SELECTBREAKRULE = "selectbreakrule";
    /**
     * Form ids of the quality check, rectify and review pages; under these ids records are loaded
     * for the source task and break rule selection stays locked.
     */
    private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener filters the sub-score rule picker, and the three buttons are routed to
        // click.
        BasedataEdit baseData = this.getControl("selectsubscorerule");
        baseData.addBeforeF7SelectListener(this);
        this.addClickListeners("save", "submit", "submitandnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
        // On the three quality forms the records belong to sourcetaskid instead of taskid; taskid
        // must still be present, since it is parsed before the form id is checked.
        if (TASK_QUALITY_DOCHECK.equals(showParam.getFormId())||TASK_QUALITY_DORECTITY.equals(showParam.getFormId())||TASK_QUALITY_DOREVIEW.equals(showParam.getFormId())){
            taskid = Long.valueOf(showParam.getCustomParam("sourcetaskid").toString());
            setBreakRuleControl(taskid);
        }else {
            setBreakRuleControl(taskid);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String fromPage = (String) showParam.getCustomParam("from");
        Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
        String poolType = (String) showParam.getCustomParam("pooltype");
        String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");

        String poolTypeParam = StringUtils.isEmpty(poolType) ? poolType_Mytask : poolType;
        IFormView view = this.getView();
        // The checkpoint panel is locked when opened from the admin page or when pooltype-mytask
        // is "2".
        if ("admin".equals(fromPage) || "2".equals(poolType_Mytask)) {
            // 精细化控制
            view.setEnable(false, new String[]{"checkpointpanelap"});
        }
        // 管理员页面
        if ("admin".equals(fromPage)) {
            // Break rule selection is editable only when not from admin, pooltype-mytask is "1"
            // and the form is not one of the three quality forms; every other path locks it.
            view.setEnable(false, new String[]{"selectbreakrule"});
            // pooltype-mytask 为 1 时可编辑，质检、整改、复核页面除外
        } else if (StringUtils.isNotEmpty(poolType_Mytask) && "1".equals(poolType_Mytask)) {
            if (TASK_QUALITY_DOCHECK.equals(showParam.getFormId())
                    || TASK_QUALITY_DORECTITY.equals(showParam.getFormId())
                    || TASK_QUALITY_DOREVIEW.equals(showParam.getFormId())){
                view.setEnable(false, new String[]{"selectbreakrule"});
            }else {
                view.setEnable(true, new String[]{"selectbreakrule"});
            }
        } else {
            view.setEnable(false, new String[]{"selectbreakrule"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 根据任务找到事项，找到事项下关联的引用评分细则，设置可选
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        if (SELECT_SUBSCORE_RULE.equals(baseData.getKey())) {
            FormShowParameter showParam = this.getView().getFormShowParameter();
            // Falls back to pooltype-mytask when pooltype is empty; the task and pool type select
            // the allowed rule ids, and the picker's filter list is set to a single in-filter over
            // them.
            Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
            String poolType = (String) showParam.getCustomParam("pooltype");
            if (StringUtils.isEmpty(poolType)) {
                poolType = (String) showParam.getCustomParam("pooltype-mytask");
            }
            List<Long> billRelationSubScoreRule = this.getBillRelationSubScoreRule(taskid, poolType);
            QFilter typeFil = new QFilter("id", "in", billRelationSubScoreRule);
            ListShowParameter listShowParam = (ListShowParameter) e.getFormShowParameter();
            listShowParam.getListFilterParameter().setQFilters(Collections.singletonList(typeFil));
        }
    }

    /**
     * 设置表单界面不良单据和不良规则控件的值
     *
     * @param taskid 任务ID
     */
    private void setBreakRuleControl(Long taskid) {
        String algoKey = TaskBeakRuleFormPlugin.class.toString() + ".setBreakRuleControl()";
        // Reads every record row for the task and collects break rule and sub-score rule ids into
        // sets, so duplicates across rows collapse; try-with-resources closes the DataSet.
        QFilter taskidFil = new QFilter("histaskid", "=", taskid);
        Set<Long> breakRules = new HashSet<>(8);
        Set<Long> subscorerules = new HashSet<>(8);
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_crebreakrulerecord", "breakrule, subscorerule",
                new QFilter[]{taskidFil}, null)) {
            for (Row row : dSet
            ) {
                breakRules.add(row.getLong("breakrule"));
                subscorerules.add(row.getLong("subscorerule"));
            }
        }

        IDataModel model = this.getModel();
        // beginInit/endInit wrap the writes so the values load as initial data; both fields are
        // left untouched when the task has no records.
        model.beginInit();
        if (breakRules.size() > 0) {
            this.getModel().setValue("selectbreakrule", breakRules.toArray());
        }
        if (subscorerules.size() > 0) {
            this.getModel().setValue("selectsubscorerule", subscorerules.toArray());
        }
        model.endInit();

    }

    /**
     * 获取单据关联的评分细则列表
     */
    private List<Long> getBillRelationSubScoreRule(Long taskid, String pooltype) {
        return SubScoreRuleHelper.getBillRelationSubScoreRuleByTask(taskid, pooltype);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        String taskId = this.getPageCache().get("taskid");
        // Each entry of the multi-select value holds the referenced sub-score rule's id in
        // fbasedataid_id.
        DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
        List<Long> breaskRuleIds = new ArrayList<>();
        for (DynamicObject dynObj : breakRules
        ) {
            breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
        }
        switch (fieldKey) {
            case "save": {
                // Deleting before inserting means repeated saves leave one record per selected
                // rule rather than duplicates; an empty selection just clears the task's records.
                deleteTempSubScoreRule(Long.valueOf(taskId));
                saveTempSubscoreRule(Long.valueOf(taskId), breaskRuleIds);
                break;
            }
            case "submit":
            case "submitandnext": {
                deleteTempSubScoreRule(Long.valueOf(taskId));
                break;
            }
            default: {
            }
        }
    }

    /**
     * 保存临时的单据，不良规则记录
     */
    private void saveTempSubscoreRule(Long taskid, List<Long> subScoreRuleIdList) {
        // Each new record stores only the task id and one sub-score rule id; nothing is saved when
        // the list is empty.
        List<DynamicObject> breakRecords = new ArrayList<>(10);
        for (Long subScoreRuleId : subScoreRuleIdList
        ) {
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_crebreakrulerecord");
            breakRule.set("histaskid", taskid);
            breakRule.set("subscorerule", subScoreRuleId);
            breakRecords.add(breakRule);
        }
        if (breakRecords.size() > 0) {
            SaveServiceHelper.save(breakRecords.toArray(new DynamicObject[0]));
        }
    }

    private void deleteTempSubScoreRule(Long taskid) {
        // Removes every record for the task, including those that carry a break rule.
        QFilter taskIdFilter = new QFilter("histaskid", "=", taskid);
        DeleteServiceHelper.delete("task_crebreakrulerecord", new QFilter[]{taskIdFilter});
    }

}
