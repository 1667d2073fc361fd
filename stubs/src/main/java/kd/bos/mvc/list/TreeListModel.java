/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** Tree model of a tree list: a root node, the focused node, tree filters; children come from getChildNodes. */
public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final EntityType dataEntityType;
    private TreeNode root;
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();

    public TreeListModel() {
        this(null, null);
    }

    public TreeListModel(String pageId, EntityType dataEntityType) {
        this.pageId = pageId;
        this.dataEntityType = dataEntityType;
    }

    public String getPageId() {
        return pageId;
    }

    public EntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public TreeNode getRoot() {
        if (root == null) {
            root = new TreeNode();
            root.setId("0");
            root.setText("root");
        }
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId != null ? currentNodeId : getRoot().getId();
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public List<TreeNode> getChildNodes(Object parentId) {
        // This is always an empty list here, while the platform's tree model returns the child
        // nodes of parentId.
        return new ArrayList<>();
    }

    @Override
    public void refreshNode(Object nodeId) {
        stubhost.Effects.record("control", "key", "treeview", "action", "refreshNode", "node", nodeId);
    }

    private kd.bos.entity.property.GroupProp groupProp;

    /** The group field of the tree: the one set, else the entity's group property, else a new one. */
    @Override
    public kd.bos.entity.property.GroupProp getGroupProp() {
        if (groupProp == null && dataEntityType != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : dataEntityType.getProperties()) {
                if (p instanceof kd.bos.entity.property.GroupProp) {
                    groupProp = (kd.bos.entity.property.GroupProp) p;
                }
            }
        }
        if (groupProp == null) {
            groupProp = new kd.bos.entity.property.GroupProp();
        }
        return groupProp;
    }

    public void setGroupProp(kd.bos.entity.property.GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    /** Deletes group rows (of the group field's entity) through the delete operation. */
    @Override
    public kd.bos.entity.operate.result.OperationResult deleteGroup(Object[] pks) {
        String entity = getGroupProp().getBaseEntityId();
        if (entity == null) {
            throw new IllegalStateException("the tree has no group entity");
        }
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("delete", entity, pks,
            kd.bos.dataentity.OperateOption.create());
    }

    @Override
    public void deleteNode(TreeNode node, boolean focusParent) {
        if (node == null) {
            return;
        }
        getRoot().deleteChildNode(node.getId());
        if (focusParent) {
            currentNodeId = node.getParentid();
        }
        stubhost.Effects.record("control", "key", "treeview", "action", "deleteNode", "node", node.getId());
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter == null ? new ArrayList<QFilter>() : treeFilter;
    }
}
