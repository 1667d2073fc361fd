/*
 * Backs a pop-up list where the user picks one or more hold reasons while approving a task, then
 * hands the choice back to the form that opened it. afterBindData decides which of the four
 * buttons show. It uses the "bf" custom parameter, whether a non-empty "decisionitemids" list was
 * passed, and whether the parent is the split-approval form. click reads the selected primary keys
 * from the "billlistap" list and copies the caller's custom parameters into a map with those ids
 * and the pressed button key. It then returns the map to the parent and closes the view.
 */
package kd.ssc.task.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * description: 审批任务时，选择暂挂原因并确定，将选择的备注信息返回到任务详情中
 */
public class ApprovalPendingListPlugin extends AbstractListPlugin {
    /**
     * Parent form id that switches afterBindData to the split-approval button layout; the
     * comparison ignores case.
     */
    private static final String FORM_TASKAPPROVALSPLIT = "task_approval_spilt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four keys route clicks to click below, so a new button must be added here to
        // be handled.
        this.addClickListeners(new String[] { "btnup", "btndown", "btnok", "okandnext" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the controls registered above raise this event, so the source is cast to Button to
        // read its key.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Capacity 15 is ample for the seven entries any branch puts: decision items, tasks,
        // reason ids, opinion, inner message, operation key and btnkey.
        Map<String, Object> returnData = new HashMap<String, Object>(15);
        // Downward send and plain confirm share one path: both need at least one selected reason
        // and return the ids under "pendingids".
        if ("btndown".equalsIgnoreCase(key) || "btnok".equalsIgnoreCase(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            // No selection shows a tip and keeps the dialog open, so nothing reaches the parent
            // until a reason is picked.
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择暂挂原因。", "ApprovalPendingListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                // The caller's own parameters are echoed back as they came, so the parent receives
                // the same decision items, tasks, opinion and message plus the chosen reason ids.
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("pendingids", Arrays.asList(selectWithDrawalIds));
                returnData.put("opinion", param.getCustomParam("opinion"));
                returnData.put("innermsg", param.getCustomParam("innermsg"));
                returnData.put("operationkey", param.getCustomParam("operationkey"));
                // The real key is returned so the parent can tell "btndown" from "btnok".
                returnData.put("btnkey", key);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        } else if ("btnup".equalsIgnoreCase(key)) {
            // Upward transfer skips the empty-selection check and stores whatever ids are selected
            // under "pending".
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            FormShowParameter param = this.getView().getFormShowParameter();
            returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
            returnData.put("taskids", param.getCustomParam("taskids"));
            returnData.put("pending", Arrays.asList(selectWithDrawalIds));
            returnData.put("opinion", param.getCustomParam("opinion"));
            returnData.put("innermsg", param.getCustomParam("innermsg"));
            returnData.put("operationkey", param.getCustomParam("operationkey"));
            // The literal is written rather than the key because equalsIgnoreCase above accepts
            // any letter case.
            returnData.put("btnkey", "btnup");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("okandnext".equalsIgnoreCase(key)) {
            // Confirm-and-next repeats the selection check, stores the ids under "pending" and
            // returns "okandnext" as btnkey.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择暂挂原因。", "ApprovalPendingListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("pending", Arrays.asList(selectWithDrawalIds));
                returnData.put("opinion", param.getCustomParam("opinion"));
                returnData.put("innermsg", param.getCustomParam("innermsg"));
                returnData.put("operationkey", param.getCustomParam("operationkey"));
                returnData.put("btnkey", key);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        //单据穿透过来的
        if (!"task_task".equals(formShowParameter.getCustomParam("bf"))) {
            // Any caller whose "bf" is not "task_task", including one that passed no "bf", gets
            // confirm-and-next shown; otherwise this method leaves its visibility alone.
            this.getView().setVisible(Boolean.TRUE, new String[] { "okandnext" });
        }
        // The cast requires the caller to pass a List here; any other type throws
        // ClassCastException, while null or an empty list means no decision items.
        List<Object> decisionitemids = (List<Object>) formShowParameter.getCustomParam("decisionitemids");
        //当决策项时进入以下逻辑（或上级传递来，或决策动作时）
        if (decisionitemids != null && decisionitemids.size() != 0) {
            //接单且拆分过情况下，显示往上转审和确定按钮
            if (FORM_TASKAPPROVALSPLIT.equalsIgnoreCase(parentFormId)) {
                // Decision items under the split-approval parent: upward transfer and confirm
                // show, downward send hides.
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnup", "btnok" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btndown" });
            }
            //有决策项，且onperation的情况
            else {
                // Decision items from any other parent: upward and downward send show, confirm
                // hides.
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnup", "btndown" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
            }
        }
        //单据穿透过来的（没决策项）
        //（或底下主体过来的）没有决策项
        else {
            // Without decision items upward transfer is hidden in both cases. Only confirm remains
            // under the split-approval parent, or only downward send under any other parent.
            if (FORM_TASKAPPROVALSPLIT.equalsIgnoreCase(parentFormId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnok" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnup", "btndown" });
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[] { "btndown" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnup", "btnok" });
            }
        }
    }
}
