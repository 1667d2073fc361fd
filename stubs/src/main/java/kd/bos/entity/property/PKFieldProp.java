/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class PKFieldProp extends BigIntProp {
    public PKFieldProp() {
        setPropertyType(Long.class);
    }

    public PKFieldProp(String name) {
        this();
        setName(name);
    }
}
