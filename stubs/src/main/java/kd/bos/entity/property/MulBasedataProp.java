/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Several references: rows each holding one in fbasedataid. */
public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
