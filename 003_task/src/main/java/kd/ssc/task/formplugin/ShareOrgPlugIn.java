/*
 * Fills the "OrgTree" control when new data is created. It builds one root node with the id "root"
 * and a localized label, then adds four fixed, localized center names as its direct children, so
 * the tree has exactly two levels.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShareOrgPlugIn extends AbstractFormPlugin implements ClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("云ERP共享服务", "ShareOrgPlugIn_0", "ssc-task-formplugin", new Object[0]));
        // An empty parent id marks this node as the top of the tree.
        root.setParentid("");
        root.setId("root");
        List orgList = buildOrgList();
        buildOrgTree(root, orgList);
        TreeView tree = (TreeView) getView().getControl("OrgTree");
        tree.addNode(root);
    }

    private void buildOrgTree(TreeNode root, List orgList) {
        for (String orgName : (List<String>) orgList) {
            TreeNode child = new TreeNode();
            child.setText(orgName);
            // The child id is its localized display text, so the ids change with the language, and
            // two identical names would share one id.
            child.setId(orgName);
            child.setParentid("root");
            root.getChildren().add(child);
        }
    }

    /**
     * Returns four entries in a fixed order, and the tree shows them in that order.
     */
    private List buildOrgList() {
        List<String> orgList = new ArrayList();
        orgList.add(ResManager.loadKDString("长沙共享中心", "ShareOrgPlugIn_1", "ssc-task-formplugin", new Object[0]));
        orgList.add(ResManager.loadKDString("广东共享中心", "ShareOrgPlugIn_2", "ssc-task-formplugin", new Object[0]));
        orgList.add(ResManager.loadKDString("湖南共享中心", "ShareOrgPlugIn_3", "ssc-task-formplugin", new Object[0]));
        orgList.add(ResManager.loadKDString("江西共享中心", "ShareOrgPlugIn_4", "ssc-task-formplugin", new Object[0]));
        return orgList;
    }
}
