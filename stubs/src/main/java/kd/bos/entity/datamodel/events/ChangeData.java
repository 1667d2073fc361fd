/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: the row (-1 on the header), the row's data entity, old and new value. */
public class ChangeData {
    private final int rowIndex;
    private final int parentRowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, int parentRowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
