/*
 * Checks the list's "new" operation before it runs. If the first selected node in the left tree is
 * the root node, it shows a tip and cancels the operation. As a result, new risk-warning records
 * can only be added under a category node.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class RiskwarningListPlugin extends AbstractListPlugin {
    /**
     * Fixed node id of the tree's root; it is compared with the selected node's "id" entry.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("new".equals(keyName)) {
            TreeView treeview = (TreeView) this.getView().getControl("treeview");
            // With no tree control or no selected node, the new operation goes ahead without this
            // check.
            if (treeview != null) {
                List<Map<String, Object>> selectedNodes = treeview.getTreeState().getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    Map<String, Object> serClassifyMap = selectedNodes.get(0);
                    String nodeId = (String) serClassifyMap.get("id");
                    //不能选中父节点
                    if (TREE_ROOT.equals(nodeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "IndicatorsListPlugin_0", "ssc-task-formplugin"));
                        // Cancelling stops the "new" operation, so no form opens after the tip.
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
