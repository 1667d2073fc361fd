/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.portal.util;

public final class AppUtils {
    private AppUtils() {
    }

    public static void addLog(String entity, String operation, String message) {
        stubhost.Effects.record("log", "entity", entity, "operation", operation, "message", message);
    }
}
