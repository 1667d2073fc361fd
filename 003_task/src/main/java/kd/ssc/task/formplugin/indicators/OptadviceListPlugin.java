/*
 * Stops the "new" operation and shows a tip when the first selected node of the "treeview" tree is
 * the root node; all other operations and selections go on.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class OptadviceListPlugin extends AbstractListPlugin {
    /**
     * 分类树根节点ID，选中根节点时不允许新增
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";


    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read the operation key.
        FormOperate operateInfo = (FormOperate) args.getSource();
        //获取操作的标识
        String keyName = operateInfo.getOperateKey();

        if ("new".equals(keyName)) {
            TreeView treeview = (TreeView) getView().getControl("treeview");
            // Without a tree control, "new" goes ahead.
            if (treeview != null) {
                List<Map<String, Object>> selectedNodes = treeview.getTreeState().getSelectedNodes();
                // With no selected node, "new" goes ahead.
                if (!selectedNodes.isEmpty()) {
                    // Only the first selected node is checked.
                    Map<String, Object> serClassifyMap = selectedNodes.get(0);
                    String nodeId = (String) serClassifyMap.get("id");
                    if (TREE_ROOT.equals(nodeId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择分类。", "IndicatorsListPlugin_0", "ssc-task-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }


    }

}
