/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/**
 * The view of a list form. Its list state lives in the list control "billlistap" (a BillList), so
 * every list member here answers from that control; a host list view may override them.
 */
public interface IListView extends IFormView {
    String BILLLIST_KEY = "billlistap";

    default BillList getBillList() {
        Object c = getControl(BILLLIST_KEY);
        if (!(c instanceof BillList)) {
            throw new IllegalStateException("list view has no BillList control '" + BILLLIST_KEY + "'");
        }
        return (BillList) c;
    }

    default ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    default ListSelectedRowCollection getCurrentListAllRowCollection() {
        return getBillList().getCurrentListAllRowCollection();
    }

    default List<Long> getSelectedMainOrgIds() {
        return getBillList().getSelectedMainOrgIds();
    }

    default ControlFilters getControlFilters() {
        return getBillList().getControlFilters();
    }

    default IListModel getListModel() {
        return getBillList().getListModel();
    }

    default String getBillFormId() {
        return getBillList().getBillFormId();
    }

    default void refresh() {
        getBillList().refresh();
    }

    default void clearSelection() {
        getBillList().clearSelection();
    }
}
