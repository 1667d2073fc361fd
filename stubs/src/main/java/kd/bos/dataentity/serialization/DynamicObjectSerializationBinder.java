/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder implements IDataEntityBinder {
    private final DynamicObjectType type;
    private boolean onlyDbProperty;
    private boolean ignoreCase;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }
}
