/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.config.client.util;

/** The same JSON helpers as kd.bos.util.JSONUtils (inherited). */
public class JSONUtils extends kd.bos.util.JSONUtils {
}
