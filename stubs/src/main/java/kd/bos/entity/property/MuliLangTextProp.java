/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.ILocaleString.class);
    }

    public MuliLangTextProp(String name) {
        this();
        setName(name);
    }
}
