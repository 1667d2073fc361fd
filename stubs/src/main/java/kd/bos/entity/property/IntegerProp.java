/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public IntegerProp(String name) {
        this();
        setName(name);
    }
}
