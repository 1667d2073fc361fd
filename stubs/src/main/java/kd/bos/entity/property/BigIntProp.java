/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        setPropertyType(Long.class);
    }

    public BigIntProp(String name) {
        this();
        setName(name);
    }
}
