/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow current, ListSelectedRowCollection rows) {
        super(source);
        this.currentListSelectedRow = current;
        this.listSelectedRowCollection = rows;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
