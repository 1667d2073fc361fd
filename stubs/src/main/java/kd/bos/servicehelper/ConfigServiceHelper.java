/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

/** Global configuration values: Java system properties. */
public class ConfigServiceHelper {
    public static Object getGlobalConfiguration(String key) {
        return System.getProperty(key);
    }
}
