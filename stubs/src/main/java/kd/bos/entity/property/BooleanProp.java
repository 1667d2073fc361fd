/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    public BooleanProp(String name) {
        this();
        setName(name);
    }
}
