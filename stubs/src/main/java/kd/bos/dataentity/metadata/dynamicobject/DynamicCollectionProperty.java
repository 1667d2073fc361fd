/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

/** A property holding rows (entries). */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
