/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/** A form plugin of a list form: the form events of AbstractFormPlugin plus the list events of IListPlugin. */
public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    private IListView listView() {
        if (!(getView() instanceof IListView)) {
            throw new IllegalStateException("the plugin's view is not a list view");
        }
        return (IListView) getView();
    }

    /** The filter-panel values of the list. */
    public ControlFilters getControlFilters() {
        return listView().getControlFilters();
    }

    /** The entity type of the rows the list shows. */
    public MainEntityType getEntityType() {
        return listView().getBillList().getEntityType();
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }
}
