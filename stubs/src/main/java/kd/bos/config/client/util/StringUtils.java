/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.config.client.util;

/** The text helpers of kd.bos.util.StringUtils (inherited), plus valueOf. */
public class StringUtils extends kd.bos.util.StringUtils {
    /** The value as text in the given type's form (null stays null). */
    public static <T> String valueOf(Class<T> type, Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
