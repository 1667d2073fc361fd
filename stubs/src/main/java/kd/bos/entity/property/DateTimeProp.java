/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    public DateTimeProp(String name) {
        this();
        setName(name);
    }
}
