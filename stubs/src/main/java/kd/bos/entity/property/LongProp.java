/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class LongProp extends BigIntProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        this();
        setName(name);
    }

    public LongProp(boolean refId) {
        this();
    }
}
