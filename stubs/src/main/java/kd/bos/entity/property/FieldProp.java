/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A plain field of an entity. */
public class FieldProp extends DynamicSimpleProperty {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }
}
