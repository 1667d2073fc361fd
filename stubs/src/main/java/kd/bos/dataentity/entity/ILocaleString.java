/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** A text kept per language; the current language is zh_CN. */
public interface ILocaleString extends Map<String, String> {
    String CURRENT = "zh_CN";

    default String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null && !isEmpty()) {
            v = get("GLang");
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    default void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }

    default void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    default String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    default void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    default String getItem(String lang) {
        return get(lang);
    }

    default void setItem(String lang, String value) {
        put(lang, value);
    }
}
