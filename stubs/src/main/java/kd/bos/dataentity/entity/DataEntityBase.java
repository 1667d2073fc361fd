/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();

    public abstract DataEntityState getDataEntityState();
}
