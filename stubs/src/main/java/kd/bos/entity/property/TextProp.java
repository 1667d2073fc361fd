/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }

    public TextProp(String name) {
        this();
        setName(name);
    }
}
