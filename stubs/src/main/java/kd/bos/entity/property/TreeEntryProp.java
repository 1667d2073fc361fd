/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp() {
    }

    public TreeEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
