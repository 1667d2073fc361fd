/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private EntryProp entryProp;
    private RowDataEntity[] rowDataEntities;
    private int insertRow;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
