/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.config.client.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Empty, blank or the text "null". */
    public static boolean isNull(String s) {
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(sep);
                }
                sb.append(items[i] == null ? "" : items[i]);
            }
        }
        return sb.toString();
    }

    /** The value as text in the given type's form (null stays null). */
    public static <T> String valueOf(Class<T> type, Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
