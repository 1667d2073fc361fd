/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
