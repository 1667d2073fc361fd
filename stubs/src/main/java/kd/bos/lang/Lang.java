/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public String getLocale() {
        return name();
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return zh_CN;
    }
}
