/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.fs.util;

/** The same text helpers as kd.bos.util.StringUtils (inherited). */
public class StringUtils extends kd.bos.util.StringUtils {
}
