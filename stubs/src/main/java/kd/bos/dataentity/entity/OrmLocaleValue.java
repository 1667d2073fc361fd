/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** The value of a multi-language field held by a DynamicObject. */
public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        setLocaleValue(value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
