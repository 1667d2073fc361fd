/*
 * Guards the service catalogue tree list against adding entries in the wrong place. Before the
 * "new" operation, it blocks adding a service project when the selected tree node has child nodes.
 * Before a registered click such as btnnew, it blocks adding child nodes under a category that
 * already has sla_serviceproject records. Both checks look only at the first selected node of the
 * "treeview" control, and each shows a tip and cancels its own event.
 */
package kd.ssc.task.formplugin.sla;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 服务目录树列表界面
 */
public class SlaServiceProjectTreeListPlugin extends AbstractTreeListPlugin {

    /**
     * Operation key matched in beforeDoOperation; only this operation runs the leaf-category
     * check.
     */
    private static final String OP_NEW = "new";

    /**
     * Id of the tree's root node. When the root is selected, beforeClick skips the lookup, since
     * this id would not parse as a Long.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnnew routes its clicks through beforeClick, where the referenced-category
        // check can cancel them.
        super.addClickListeners("btnnew");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        /**
         * 只有末级分类可以新增服务项目
         */
        if (OP_NEW.equals(keyName)) {
            // Cancellation happens inside beforeNewValidate through args, so nothing else needs to
            // run here after a failed check.
            beforeNewValidate(args);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        TreeView treeview = this.getView().getControl("treeview");
        if(treeview != null){
            List<Map<String, Object>> serClassifyId = treeview.getTreeState().getSelectedNodes();
            // With no node selected, the click goes ahead unchecked.
            if (!serClassifyId.isEmpty()) {
                Map<String, Object> serClassifyMap = serClassifyId.get(0);
                if(!TREE_ROOT.equals(serClassifyMap.get("id"))){

                    // The cast and parse expect the node id to be a String holding a Long; any
                    // other id throws here.
                    Long id = Long.parseLong((String) serClassifyMap.get("id"));
                    boolean beenRef = QueryServiceHelper.exists("sla_serviceproject",
                            new QFilter[]{new QFilter("group","=", id)});
                    // A category that already holds service projects may not get child nodes, so
                    // the click is cancelled after the tip.
                    if(beenRef){
                        this.getView().showTipNotification(ResManager.loadKDString("已添加服务项目的分类下，不可以新增子节点",
                                "SlaServiceProjectTreeListPlugin_1","ssc-task-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    private void beforeNewValidate(BeforeDoOperationEventArgs args) {
        TreeView treeview = this.getView().getControl("treeview");
        if(treeview != null){
            List<Map<String, Object>> serClassifyId = treeview.getTreeState().getSelectedNodes();
            if (!serClassifyId.isEmpty()) {
                Map<String, Object> serClassifyMap = serClassifyId.get(0);
                // isParent may be missing from the node map; null counts as a leaf, so only an
                // explicit true blocks the new operation.
                Object isParent = serClassifyMap.get("isParent");
                if(isParent != null && (boolean)isParent){
                    this.getView().showTipNotification(ResManager.loadKDString("只有末级分类可以添加服务项目。",
                            "SlaServiceProjectTreeListPlugin_0","ssc-task-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }
}
