/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<TreeNode> getChildNodes(Object parentId);

    void refreshNode(Object nodeId);

    List<kd.bos.orm.query.QFilter> getTreeFilter();

    void setTreeFilter(List<kd.bos.orm.query.QFilter> filters);

    kd.bos.entity.property.GroupProp getGroupProp();

    kd.bos.entity.operate.result.OperationResult deleteGroup(Object[] pks);

    void deleteNode(TreeNode node, boolean focusParent);
}
