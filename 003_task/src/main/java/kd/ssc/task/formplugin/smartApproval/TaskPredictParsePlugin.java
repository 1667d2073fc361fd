/*
 * Displays the smart-approval prediction for one shared-service task. It loads the
 * task_approval_result record named by the "taskId" or "id" custom parameter, then fills the task
 * subject, bill number, pass verdict, risk level and summary text. It also lists up to three
 * similar historical tasks and up to five factors that most affected the prediction.
 * afterCreateNewData fixes the order: setPredictInfo must run before maskFactorInfoList, because
 * it sets the aiGeneralResult field that the masking step reads. The page cache carries the
 * resolved task row id and a history flag from setPredictInfo to click, which either opens the
 * bill for approval or reopens this form for a similar task.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.pojo.AIGeneralResult;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.smartApproval.util.BillFieldExplanation;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.pojo.FactorInfo;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.util.SscLicenseUtil;

public class TaskPredictParsePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskPredictParsePlugin.class);

    /**
     * Page-cache keys: KEY_TASK_ID holds the id of the task row found by setPredictInfo, and
     * KEY_IS_HISTORY holds "1" once the active-task lookup has failed.
     */
    public final static String KEY_TASK_ID = "taskId";
    public final static String KEY_IS_HISTORY = "isHistory";

    /** 该任务的智能审核结果 */
    private AIGeneralResult aiGeneralResult;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Passes the open event to the license check for the PRO_SSC_IAA feature before any data
        // is loaded.
        SscLicenseUtil.checkFeatureLicense("PRO_SSC_IAA", e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three taskfp panels are the similar-task cards; their trailing digit picks the model
        // field taskid0 to taskid2 that click reads.
        this.addClickListeners("billidlabel", "taskfp0", "taskfp1", "taskfp2");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject predictResult = loadApprovePredictResult();
        // Without a result record only the tip is shown, so no label, similar-task card or factor
        // panel is filled.
        if (predictResult == null) {
            getView().showTipNotification(ResManager.loadKDString("找不到该任务对应的预测结果。",
                    "TaskPredictParsePlugin_4", "ssc-task-formplugin"));
            return;
        }

        // The task id comes from the loaded record rather than the custom parameter, so a form
        // opened by record "id" still resolves its task.
        Long taskId = predictResult.getLong("taskid");

        setPredictInfo(taskId);
        setSimilarTask(predictResult);

        // maskFactorInfoList reads aiGeneralResult, which setPredictInfo assigns, so these calls
        // must keep this order.
        List<FactorInfo> factorInfoList = maskFactorInfoList(predictResult);
        fillFactorPanels(factorInfoList);
    }

    /**
     * 创建智能审核的预测结果对象
     * @param task 任务DY
     * @param taskId 任务ID
     */
    private AIGeneralResult createAIGeneralResult(DynamicObject task, long taskId) {
        // 1. 查询schema规则
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(
                task.getLong("billtype"), task.getLong("tasktypeid"));

        // 2. 没有查到schema规则, 不进行规则匹配
        IDISchemaResult schemaResult = null;

        // Rule (schema) results are fetched only when rules are configured for this bill type and
        // task type; otherwise a null schema result is passed on.
        if (!(idiSchemaList == null || idiSchemaList.isEmpty())) {
            schemaResult = IDISchemaResult.getSchemaResult(taskId);
        }

        SmartApprovalPredictedResult result = PredictedDataHelper.getPredictedDataByTask(taskId);
        return new AIGeneralResult(taskId, schemaResult, result);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("billidlabel")) {
            // Reads the row id that setPredictInfo cached; for a history task this is the
            // task_taskhistory row id, not the original task id.
            Long taskId = Long.valueOf(getPageCache().get(KEY_TASK_ID));
            boolean isHistory = "1".equals(getPageCache().get(KEY_IS_HISTORY));
            TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHistory, null, TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue());
        }

        if (key.startsWith("taskfp")) {
            // Only the last character is used, which works because there are at most three cards;
            // for example "taskfp1" reads model field "taskid1".
            char index = key.charAt(key.length() - 1);
            Long taskId = (Long) this.getModel().getValue("taskid" + index);
            // A null or zero id means setSimilarTask found no prediction result for this card.
            if (taskId == null || taskId == 0L) {
                getView().showTipNotification(ResManager.loadKDString("找不到该任务对应的预测结果。",
                        "TaskPredictParsePlugin_4", "ssc-task-formplugin"));
                return;
            }
            // Reopens this same form in a new main tab; the "taskId" parameter makes the new
            // view's loadApprovePredictResult filter by task id.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_predict_parse");
            showParameter.getOpenStyle().setTargetKey("tabap");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskId", taskId);
            getView().showForm(showParameter);
        }
    }

    private void setPredictInfo(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("task_task",
                "id,subject,billnumber,tasktypeid,billtype",
                new QFilter("id", "=", taskId).toArray());

        if (task == null) {
            // Falls back to the history table, matched on the original task id. The history flag
            // is set even if this lookup also finds nothing.
            task = QueryServiceHelper.queryOne("task_taskhistory",
                    "id,subject,billnumber,tasktypeid,billtype",
                    new QFilter("sourcetaskid", "=", taskId).toArray());
            getPageCache().put(KEY_IS_HISTORY, "1");
        }

        if (task == null) {
            return;
        }

        // aiGeneralResult gets the original task id, while the cache below stores the id of the
        // row that was actually found.
        this.aiGeneralResult = createAIGeneralResult(task, taskId);
        getPageCache().put(KEY_TASK_ID, task.getString("id"));
        Label subjectLabel = this.getControl("subjectlabel");
        subjectLabel.setText(task.getString("subject"));

        Label billLabel = this.getControl("billidlabel");
        billLabel.setText(task.getString("billnumber"));


        // 智能审核是否通过
        IsPassEnum isPassEnum = aiGeneralResult.getIsPassEnum();
        // With no verdict the method stops here, so the risk label, icon and result text stay
        // unset.
        if (isPassEnum == null) {
            return;
        }

        Label passLabel = this.getControl("ispasslabel");
        passLabel.setText(isPassEnum.getText());
        // Green for a pass, red for any other verdict.
        String colorStr = IsPassEnum.pass == isPassEnum ? "#1ba854" : "#ff0000";
        getView().updateControlMetadata("ispasslabel",
                Collections.singletonMap("fc", colorStr));

        // 风险等级
        AIRiskLevel aiRiskLevel = aiGeneralResult.getAiRiskLevel();
        // Each known risk level sets its text, font colour and icon; any other value, including
        // null, leaves the label and image untouched.
        if (AIRiskLevel.LOW_RISK == aiRiskLevel) {
            ((Label) this.getControl("risklabel")).setText(AIRiskLevel.LOW_RISK.getText());
            getView().updateControlMetadata("risklabel",
                    Collections.singletonMap("fc", "#276FF5"));
            ((Image)getControl("imageap")).setUrl("/icons/pc/other/cwy_dfx.png");
        } else if (AIRiskLevel.MEDIUM_RISK == aiRiskLevel) {
            ((Label) this.getControl("risklabel")).setText(AIRiskLevel.MEDIUM_RISK.getText());
            getView().updateControlMetadata("risklabel",
                    Collections.singletonMap("fc", "#FF991C"));
            ((Image)getControl("imageap")).setUrl("/icons/pc/other/cwy_zfx.png");
        } else if (AIRiskLevel.HIGH_RISK == aiRiskLevel) {
            ((Label) this.getControl("risklabel")).setText(AIRiskLevel.HIGH_RISK.getText());
            getView().updateControlMetadata("risklabel",
                    Collections.singletonMap("fc", "#FB2323"));
            ((Image)getControl("imageap")).setUrl("/icons/pc/other/cwy_gfx.png");
        }

        // 智能审核文本信息
        String text = AIGeneralResultParser.createPredictText(aiGeneralResult);
        this.getModel().setValue("resulttext", text);
    }

    private void setSimilarTask(DynamicObject predictResult) {
        // The field holds a JSON array of history row ids as strings; for example ["101","102"]
        // becomes the Longs 101 and 102.
        String similarTaskStr = predictResult.getString("similartask");
        ArrayList<String> taskIds;
        try {
            taskIds = (ArrayList<String>) SerializationUtils.fromJsonString(similarTaskStr, List.class);
        } catch (Exception e) {
            log.error(String.format("Error to parse similartask field of task %s", predictResult.getString("taskid")), e);
            // A value that cannot be parsed hides the whole similar-task area instead of failing
            // the form.
            this.getView().setVisible(false, "similartaskfp");
            return;
        }

        List<Long> ids = taskIds.stream().map(Long::parseLong)
                .collect(Collectors.toList());

        // The parsed ids are history row ids; each row's sourcetaskid is the original task id that
        // prediction results are keyed by.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory",
                "sourcetaskid,subject",
                new QFilter("id", "in", ids).toArray());

        List<Long> sourceTaskIds = tasks.stream().map(e -> e.getLong("sourcetaskid"))
                .collect(Collectors.toList());

        // Results are capped at three rows, matching the three cards.
        DynamicObjectCollection results = QueryServiceHelper.query("task_approval_result",
                "taskid,predictpass,predicttime",
                new QFilter("taskid", "in", sourceTaskIds).toArray(),
                null, 3);

        // If none of the similar tasks has a prediction result, the similar-task area is hidden.
        if (results.isEmpty()) {
            this.getView().setVisible(false, "similartaskfp");
            return;
        }

        Map<Long, DynamicObject> id2Result =
                results.stream().collect(Collectors.toMap(k -> k.getLong("taskid"), v -> v));

        int i = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Cards are filled in the order the history query returns rows, up to three. A card with a
        // matching result shows its time, stores the task id for click, and hides the opposite
        // pass label. A card without one hides both labels.
        for (DynamicObject task: tasks) {
            if (i >= 3) {
                break;
            }
            ((Label)this.getControl("subjectlabel" + i)).setText(task.getString("subject"));
            DynamicObject result = id2Result.get(task.getLong("sourcetaskid"));
            if (result != null) {
                ((Label)this.getControl("timelabel" + i)).setText(formatter.format(result.getDate("predicttime")));
                this.getModel().setValue("taskid" + i, result.getLong("taskid"));
                boolean pass = result.getBoolean("predictpass");
                if (pass) {
                    this.getView().setVisible(false, "nopasslabel" + i);
                } else {
                    this.getView().setVisible(false, "passlabel" + i);
                }
            } else {
                this.getView().setVisible(false, "passlabel" + i, "nopasslabel" + i);
            }
            i++;
        }

        // Hides the unused cards; for example, with two history rows i ends at 2, so only taskfp2
        // is hidden.
        for (int j = i; j < 3; j++) {
            this.getView().setVisible(false, "taskfp" + j);
        }
    }

    private List<FactorInfo> parseAffectFactorInfo(DynamicObject predictResult) {
        try {
            HashMap<String, FactorInfo> fieldName2Info = AffectFactorParser.parseAffectFactorInfo(predictResult);
            // Sorts factors by value, highest first, and keeps five; for example, values 0.9, 0.4
            // and 0.7 come out as 0.9, 0.7, 0.4.
            return fieldName2Info.values().stream()
                    .sorted((e1, e2) ->  e2.getValue().compareTo(e1.getValue()))
                    .limit(5)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // On a parse failure the error is logged and shown, and an empty list is returned, so
            // fillFactorPanels changes nothing.
            log.error(String.format("Error to parse affect field of task %s", predictResult.getString("taskid")), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务预测数据解析失败，失败原因：%s",
                    "TaskPredictParsePlugin_5", "ssc-task-formplugin"),  e.getMessage()));
        }
        return Collections.emptyList();
    }

    private DynamicObject loadApprovePredictResult() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long taskId = (Long) showParameter.getCustomParam("taskId");
        QFilter filter;
        // A positive "taskId" parameter takes priority; otherwise the "id" parameter is taken as
        // the record's primary key, and if both are missing or zero there is no record.
        if (taskId != null && taskId > 0) {
            filter = new QFilter("taskid", "=", taskId);
        } else {
            Long id = (Long) showParameter.getCustomParam("id");
            if (id == null || id == 0) {
                return null;
            }
            filter = new QFilter("id", "=", id);
        }

        return BusinessDataServiceHelper.loadSingle("task_approval_result",
                "taskid,billid,predictpass,predictpassratio,similartask,predicttime,affect",
                filter.toArray());
    }

    private void fillFactorPanels(List<FactorInfo> factorInfoList) {
        // An empty list returns before the hiding loop, so all five factor panels stay visible
        // with empty values.
        if (factorInfoList.isEmpty()) {
            return;
        }

        IDataModel model = this.getModel();
        for (int i = 0; i < factorInfoList.size(); i++) {
            FactorInfo factorInfo = factorInfoList.get(i);
            // Each panel shows "field = name" and an explanation looked up by the factor's key.
            model.setValue("factor" + i, factorInfo.getField() + " = " + factorInfo.getName());
            model.setValue("explanation" + i, BillFieldExplanation.get(factorInfo.getFactor()));
        }

        // Hides the panels after the last filled one; for example, three factors hide factorfp3
        // and factorfp4.
        for (int i = factorInfoList.size(); i < 5 ; i++) {
            this.getView().setVisible(false, "factorfp" + i);
        }
    }

    /**
     * 对因素信息进行整理，规则未通过，智能审核却通过了，则固定显示 <b>规则未通过</b>
     * @param predictResult 任务预测智能审核数据
     * @return 真正要显示的因素信息
     */
    private List<FactorInfo> maskFactorInfoList(DynamicObject predictResult) {
        // aiGeneralResult is null when setPredictInfo found no task in either table, so the parsed
        // factors are shown unmasked.
        if (this.aiGeneralResult == null) {
            return parseAffectFactorInfo(predictResult);
        }

        // Needs both the rule match and the prediction to have succeeded; the single factor
        // returned fills only factorfp0, so the other four panels are hidden.
        if (this.aiGeneralResult.schemaSuccess() && this.aiGeneralResult.predictSuccess()
                && !this.aiGeneralResult.getSchemaResult().isPass()
                && this.aiGeneralResult.getPredictResult().isPass()) {

            FactorInfo factorInfo = new FactorInfo();
            factorInfo.setFactor(BillFieldSourceEnum.ruleresult.getFieldName());
            factorInfo.setField(BillFieldSourceEnum.ruleresult.getName());
            factorInfo.setName(ResManager.loadKDString("不通过", "TaskPredictParsePlugin_1",
                    "ssc-task-formplugin"));
            return Collections.singletonList(factorInfo);
        }

        return parseAffectFactorInfo(predictResult);
    }
}
