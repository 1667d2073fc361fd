/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity handed to validators, with its place in the batch. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String propertyName) {
        return dataEntity.get(propertyName);
    }

    public void setValue(String propertyName, Object value) {
        dataEntity.set(propertyName, value);
    }
}
