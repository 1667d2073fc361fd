/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** A property holding a referenced DynamicObject. */
public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
