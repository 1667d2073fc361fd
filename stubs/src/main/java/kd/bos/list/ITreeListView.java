/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

/** The tree beside a list; the host's tree list view implements getTreeModel. */
public interface ITreeListView {
    ITreeModel getTreeModel();

    default void refreshTreeView() {
        stubhost.Effects.record("control", "key", "treeview", "action", "refreshTreeView");
    }

    default void refreshTreeNode(String nodeId, boolean expand) {
        stubhost.Effects.record("control", "key", "treeview", "action", "refreshTreeNode", "node", nodeId);
    }

    default void focusRootNode() {
        stubhost.Effects.record("control", "key", "treeview", "action", "focusRootNode");
    }
}
