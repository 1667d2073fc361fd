/*
 * Shows a compact preview of one task's approval prediction. On new data it takes a task id from
 * the parent view's custom parameters and loads the matching task_approval_result record. It then
 * fills up to three label and progress-bar rows with the highest-valued affect factors. If there
 * is no record, or no factor can be parsed, the "contentfp" panel is hidden instead. The resolved
 * id is kept in the page cache, so a click on "detaillabel" can open the full "task_predict_parse"
 * form in a new main tab and then close this preview.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.formplugin.pojo.FactorInfo;

public class TaskPredictParseMiniPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskPredictParseMiniPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("detaillabel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before any lookup because it also caches the id that click() reads back later.
        Long taskId  = parseTaskId();
        DynamicObject predictResult = loadPredictResult(taskId);
        if (predictResult == null) {
            getView().setVisible(false, "contentfp");
            return;
        }

        List<FactorInfo> factorInfoList = parseAffectFactorInfo(predictResult);
        if (factorInfoList.isEmpty()) {
            getView().setVisible(false, "contentfp");
            return;
        }

        fillAffectInfo(factorInfoList);
    }

    private Long parseTaskId() {
        FormShowParameter parameter = this.getView().getParentView().getFormShowParameter();
        Object taskIdObj = parameter.getCustomParam("sourcetaskid");
        Long taskId;
        // The "sourcetaskid" parameter is preferred; when it is absent or arrives as an Integer,
        // the code falls back to "taskid". Whichever one is used must hold a Long, or the cast
        // fails. A null "taskid" fails at the toString call below.
        if (taskIdObj == null || taskIdObj instanceof Integer) {
            taskId = (Long) parameter.getCustomParam("taskid");
        } else {
            taskId = (Long) taskIdObj;
        }

        // The page cache holds strings, so the id is stored as text and click() turns it back into
        // a Long with Long.parseLong.
        getPageCache().put("taskid", taskId.toString());
        return taskId;
    }

    private void fillAffectInfo(List<FactorInfo> factorInfoList) {
        // Control keys are built from the row index, so the form must define fieldlabelN,
        // percentlabelN and progressbarN for every index reached. parseAffectFactorInfo caps the
        // list at three, so indexes 0 to 2 are enough.
        for (int i = 0; i < factorInfoList.size(); i++) {
            FactorInfo factorInfo = factorInfoList.get(i);
            Label fieldLabel = this.getControl("fieldlabel" + i);
            fieldLabel.setText(factorInfo.getField());

            Label percentLabel = this.getControl("percentlabel" + i);
            // The label shows the raw value and the bar gets its integer part. For example, 42.7
            // displays as "42.7%" and sets the bar to 42.
            percentLabel.setText(factorInfo.getValue() + "%");

            ProgressBar bar = this.getControl("progressbar" + i);
            bar.setPercent(factorInfo.getValue().intValue());
        }
    }

    private DynamicObject loadPredictResult(Long taskId) {
        // Looks up the single result row whose taskid matches. The caller treats a null return as
        // "no prediction" and hides the panel.
        return BusinessDataServiceHelper.loadSingle("task_approval_result",
                "taskid,affect,predictpass", new QFilter("taskid", "=", taskId).toArray());
    }

    private List<FactorInfo> parseAffectFactorInfo(DynamicObject predictResult) {
        try {
            HashMap<String, FactorInfo> fieldName2Info = AffectFactorParser.parseAffectFactorInfo(predictResult);
            // Factors are sorted by value, largest first, and only the top three are kept. For
            // example, values 10, 50, 30 and 40 give 50, 40, 30. Any parse failure is logged and
            // shown to the user, and an empty list is returned, so the caller hides the panel.
            return fieldName2Info.values().stream()
                    .sorted((e1, e2) ->  e2.getValue().compareTo(e1.getValue()))
                    .limit(3)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error(String.format("Error to parse affect field of task %s", predictResult.getString("taskid")), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务预测数据解析失败，失败原因：%s",
                    "TaskPredictParseMiniPlugin_0", "ssc-task-formplugin"), e.getMessage()));
        }
        return Collections.emptyList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Only the detail label is registered for clicks, so this branch handles every click this
        // plugin receives.
        if (key.startsWith("detaillabel")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_predict_parse");
            showParameter.getOpenStyle().setTargetKey("tabap");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The "taskId" parameter name matches the one TaskPredictParsePlugin reads to load its
            // prediction record.
            showParameter.setCustomParam("taskId", Long.parseLong(getPageCache().get("taskid")));
            getView().showForm(showParameter);
            // The preview closes itself only after the full form has been requested.
            getView().close();
        }
    }
}
