/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** The elements one after another, without separator. */
    public static String join(Object... elements) {
        StringBuilder b = new StringBuilder();
        if (elements != null) {
            for (Object o : elements) {
                if (o != null) {
                    b.append(o);
                }
            }
        }
        return b.toString();
    }

    public static String join(Object[] elements, String separator) {
        if (elements == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0 && separator != null) {
                b.append(separator);
            }
            if (elements[i] != null) {
                b.append(elements[i]);
            }
        }
        return b.toString();
    }

    public static String join(Object[] elements, char separator) {
        return join(elements, String.valueOf(separator));
    }

    /** Splits at any of the separator characters; empty parts are dropped. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (separatorChars == null ? Character.isWhitespace(c) : separatorChars.indexOf(c) >= 0) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out.toArray(new String[0]);
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        start = Math.max(0, start < 0 ? n + start : start);
        end = Math.min(n, end < 0 ? n + end : end);
        return start >= end ? "" : s.substring(start, end);
    }

    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (char c : s.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}");
    }

    public static String getEmpty() {
        return "";
    }
}
