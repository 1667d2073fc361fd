/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host services by their type: one instance of the stand-in class per type. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no stand-in service " + t.getName(), e);
            }
        });
    }
}
