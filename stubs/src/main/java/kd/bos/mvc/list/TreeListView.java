/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.list.ITreeListView;

/** The tree beside a list view, with its tree model. */
public class TreeListView implements ITreeListView {
    private final IFormView view;
    private ITreeModel treeModel;

    public TreeListView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel();
        }
        return treeModel;
    }

    public void setTreeModel(ITreeModel treeModel) {
        this.treeModel = treeModel;
    }
}
