/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public DecimalProp(String name) {
        this();
        setName(name);
    }
}
