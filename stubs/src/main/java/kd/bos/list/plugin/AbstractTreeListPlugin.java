/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;

/** A plugin of a list with a tree on its left; the host hands it the tree view with setTreeListView. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void beforeClick(BeforeClickEvent e) {
    }
}
