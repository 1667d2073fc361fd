/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.config.client;

/** Global configuration: Java system properties. */
public class ConfigurationFactory {
    public static java.util.Properties getGlobalConfiguration() {
        return System.getProperties();
    }
}
