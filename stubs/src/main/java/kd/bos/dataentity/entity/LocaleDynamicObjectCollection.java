/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of a multi-language field: one row per language. */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
