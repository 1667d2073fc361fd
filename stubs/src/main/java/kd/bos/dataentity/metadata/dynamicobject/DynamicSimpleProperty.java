/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    private Object defaultValue;

    public Object getDefaultValue() {
        return defaultValue;
    }
}
