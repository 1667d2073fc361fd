/*
 * Drives a pop-up list for picking one or more rescan reasons during task approval and returns the
 * choice to the opening form. afterBindData sets the visible buttons from the "bf" custom
 * parameter and from whether a non-empty "decisionitemids" list was passed; the parent form id is
 * not consulted. click reads the selected primary keys of the "billlistap" list and echoes the
 * caller's custom parameters into a map with those ids and the pressed button key. It returns the
 * map to the parent and closes the view.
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
 * description: 审批任务时，选择退扫原因并确定，将选择的备注信息返回到任务详情中
 */
public class ApprovalRescanListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four keys route clicks to click below.
        this.addClickListeners(new String[] { "btnup", "btndown", "btnok", "okandnext" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the registered controls raise this event, so the source is cast to Button to read
        // its key.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Capacity 15 is ample for the seven entries each branch puts.
        Map<String, Object> returnData = new HashMap<String, Object>(15);
        // Each branch files the selected ids under a different key ("rescanids" here,
        // "withdrawalids" for upward, "rescanreason" for confirm-and-next), so the parent has to
        // read the key that matches the returned btnkey.
        if ("btndown".equalsIgnoreCase(key) || "btnok".equalsIgnoreCase(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            // An empty selection shows a tip and keeps the dialog open; nothing is returned.
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择退扫原因。", "ApprovalRescanListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                // The caller's decision items, tasks, opinion, message and operation key pass
                // straight back so the parent can resume the same action.
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("rescanids", Arrays.asList(selectWithDrawalIds));
                returnData.put("opinion", param.getCustomParam("opinion"));
                returnData.put("innermsg", param.getCustomParam("innermsg"));
                returnData.put("operationkey", param.getCustomParam("operationkey"));
                returnData.put("btnkey", key);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        } else if ("btnup".equalsIgnoreCase(key)) {
            // Upward transfer has no selection check, so it can return an empty id list.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            FormShowParameter param = this.getView().getFormShowParameter();
            returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
            returnData.put("taskids", param.getCustomParam("taskids"));
            returnData.put("withdrawalids", Arrays.asList(selectWithDrawalIds));
            returnData.put("opinion", param.getCustomParam("opinion"));
            returnData.put("innermsg", param.getCustomParam("innermsg"));
            returnData.put("operationkey", param.getCustomParam("operationkey"));
            // Written as a literal because equalsIgnoreCase above accepts any letter case.
            returnData.put("btnkey", "btnup");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if ("okandnext".equalsIgnoreCase(key)){
            // Confirm-and-next checks the selection like confirm and returns "okandnext" as
            // btnkey.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择退扫原因。", "ApprovalRescanListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("rescanreason", Arrays.asList(selectWithDrawalIds));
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
        //单据穿透过来的
        if (!"task_task".equals(formShowParameter.getCustomParam("bf"))) {
            // A missing "bf", or any value other than "task_task", shows confirm-and-next; for
            // "task_task" this method leaves it as it is.
            this.getView().setVisible(Boolean.TRUE, new String[] { "okandnext" });
        }
        // The caller must pass a List here, since any other type throws ClassCastException; null
        // or an empty list means no decision items.
        List<Object> decisionitemids = (List<Object>) formShowParameter.getCustomParam("decisionitemids");
        //当决策项时进入以下逻辑（或上级传递来，或决策动作时）
        if (decisionitemids != null && decisionitemids.size() != 0) {
                //有决策项，且onperation的情况
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnup", "btndown" });
                // With decision items, upward and downward send show and confirm hides.
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
        }
        //单据穿透过来的（没决策项）
        //（或底下主体过来的）没有决策项
        else {
            // Without decision items only downward send shows, whatever form opened this list.
            this.getView().setVisible(Boolean.TRUE, new String[] { "btndown" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btnup", "btnok" });
        }
    }


}
