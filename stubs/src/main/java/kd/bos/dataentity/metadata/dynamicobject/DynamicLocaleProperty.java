/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
