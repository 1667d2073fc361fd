/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates objects by class name; singletons are kept per class name. */
public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
