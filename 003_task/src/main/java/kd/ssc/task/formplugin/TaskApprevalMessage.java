/*
 * Runs the approval-opinion dialog. When its data is created, it fills the "opinion" field in this
 * order: a fixed text for administrator calls, then the opinion and inner message passed by the
 * caller, then a default computed from the first task id if the field is still empty. It shows the
 * "btnup" button only for the pass, no-pass and repulse keys. Clicking "ok" or "btnup" returns a
 * map to the parent and closes the dialog. The map holds the opinion, the inner message and the
 * caller's id parameters, and "btnup" adds a "btnkey" marker. Only "ok" requires a non-blank
 * opinion. A "Mytask" parameter makes the field optional at initialization.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.task.common.TaskApprevalPluginUtil;

public class TaskApprevalMessage extends AbstractFormPlugin {

    private static final String OPERATIONKEY_PASS = "bar_pass";
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";

    @Override
    public void initialize() {
        super.initialize();
        // Runs at initialization, so the must-input flag is already relaxed before the user can
        // click "ok".
        this.filterFromCreditfilesList();
        this.addClickListeners(new String[]{"ok", "btnup"});
    }

    @Override
    public void click(EventObject event) {
        // The cast holds because click listeners are registered only for the "ok" and "btnup"
        // buttons.
        Button button = (Button) event.getSource();
        String key = button.getKey();
        IDataModel model = this.getModel();
        Map<String, Object> returnData = new HashMap<>();
        if ("ok".equals(key)) {
            String opinion = model.getValue("opinion") == null ? null : model.getValue("opinion").toString();
            String innermsg = model.getValue("innermsg") == null ? null : model.getValue("innermsg").toString();
            // Only the "ok" path rejects a blank opinion; "btnup" returns whatever has been
            // entered, including null.
            if (StringUtils.isBlank(opinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("审批意见不能为空", "TaskApprevalMessage_0", "ssc-task-formplugin", new Object[0]));
                return;
            }
            returnData.put("opinion", opinion);
            returnData.put("innermsg", innermsg);
            FormShowParameter param = this.getView().getFormShowParameter();
            // The caller's ids are passed back unchanged, so the parent can act on the same items
            // it sent.
            returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
            returnData.put("nodeItemId", param.getCustomParam("nodeItemId"));
            returnData.put("taskids", param.getCustomParam("taskids"));
            returnData.put("withdrawalids", param.getCustomParam("withdrawalids"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("btnup".equalsIgnoreCase(key)) {
            String opinion = model.getValue("opinion") == null ? null : model.getValue("opinion").toString();
            String innermsg = model.getValue("innermsg") == null ? null : model.getValue("innermsg").toString();
            FormShowParameter param = this.getView().getFormShowParameter();
            returnData.put("opinion", opinion);
            returnData.put("innermsg", innermsg);
            returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
            returnData.put("nodeItemId", param.getCustomParam("nodeItemId"));
            returnData.put("taskids", param.getCustomParam("taskids"));
            returnData.put("withdrawalids", param.getCustomParam("withdrawalids"));
            // This marker is the only field that tells the parent the "btnup" path was taken.
            returnData.put("btnkey", "btnup");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> map = param.getCustomParams();
        String key = (String) param.getCustomParam("key");
        // Any value under "isTaskadministor" counts, and the "task_taskpause" key is the only one
        // that suppresses this fixed opinion.
        if (!"task_taskpause".equals(key) && map.containsKey("isTaskadministor")) {
            this.getModel().setValue("opinion", ResManager.loadKDString("您的报销单据超过3个月未上传影像，请将报销封面和票据提交给扫描岗后，再重新提交报销流程", "TaskApprevalMessage_1", "ssc-task-formplugin", new Object[0]));
        }

        // The key comparison ignores case. For these three keys, a non-empty opinion or inner
        // message from the parameters overwrites the field.
        if (!"bar_pass".equalsIgnoreCase(key) && !"bar_repulse_mytask".equalsIgnoreCase(key) && !"bd_nopass".equalsIgnoreCase(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnup"});
        } else {
            IDataModel model = this.getModel();
            String opinion = param.getCustomParam("opinion") == null ? null : param.getCustomParam("opinion").toString();
            String innermsg = param.getCustomParam("innermsg") == null ? null : param.getCustomParam("innermsg").toString();
            if (StringUtils.isNotEmpty(opinion)) {
                model.setValue("opinion", opinion);
            }

            if (StringUtils.isNotEmpty(innermsg)) {
                model.setValue("innermsg", innermsg);
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"btnup"});
        }
        //默认值逻辑
        if (ObjectUtils.isEmpty(this.getModel().getValue("opinion"))) {
            Object taskIds = getView().getFormShowParameter().getCustomParam("taskids");
            // "ispass" must be present as an int, or unboxing fails. A value of 0 is passed to the
            // helper as true.
            int isPass = (int) getView().getFormShowParameter().getCustomParam("ispass");
            long taskId = 0;
            // "taskids" may be a single Long or a JSONArray, whose first element is used. Any
            // other type leaves the id at 0, and an empty array makes get(0) throw.
            if (taskIds instanceof java.lang.Long) {
                taskId = (long) getView().getFormShowParameter().getCustomParam("taskids");
            } else if (taskIds instanceof JSONArray) {
                taskId = Long.parseLong(((JSONArray) taskIds).get(0).toString());
            }
            String opinion = TaskApprevalPluginUtil.processDefaultOpinion(taskId, isPass == 0);
            this.getModel().setValue("opinion", opinion);
        }
    }

    private void filterFromCreditfilesList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object o = formShowParameter.getCustomParam("Mytask");
        // Presence alone decides this; the value of "Mytask" is never read.
        if (o != null) {
            TextEdit te = this.getControl("opinion");
            te.setMustInput(false);
        }

    }
}
