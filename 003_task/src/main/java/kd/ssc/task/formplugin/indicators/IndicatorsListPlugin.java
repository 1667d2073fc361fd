/*
 * Cancels the list's "new" operation, with a tip, when the first selected node of the treeview
 * control is the fixed root node. Any other operation, a missing tree or an empty selection passes
 * through unchanged.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description:归集指标分组列表插件
 */
public class IndicatorsListPlugin extends AbstractListPlugin {

    /**
     * Id of the tree's root node, compared with the "id" entry of the selected node.
     */
    private static final String TREE_ROOT     =   "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("new".equals(keyName)) {
            TreeView treeview = this.getView().getControl("treeview");
            if(treeview != null){
                List<Map<String, Object>> selectedNodes = treeview.getTreeState().getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    // Only the first selected node is checked, even when several are selected.
                    Map<String, Object> serClassifyMap = selectedNodes.get(0);
                    //当前组的id
                    String nodeId = (String) serClassifyMap.get("id");
                    if (TREE_ROOT.equals(nodeId)) {
                        //根分组节点 不允许操作
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u7c7b\u3002", "IndicatorsListPlugin_0", "ssc-task-formplugin"));
                        args.setCancel(true);
                        return ;
                    }
                }
            }
        }
    }

}
