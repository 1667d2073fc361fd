/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}
