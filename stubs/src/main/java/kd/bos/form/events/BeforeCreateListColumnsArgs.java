/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<IListColumn>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns == null ? new ArrayList<IListColumn>() : listColumns;
    }

    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) {
            if (listFieldKey != null && listFieldKey.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
