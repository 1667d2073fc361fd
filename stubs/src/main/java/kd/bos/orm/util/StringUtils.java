/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
