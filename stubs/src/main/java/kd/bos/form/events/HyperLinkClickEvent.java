/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        this(source, fieldName, rowIndex);
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
