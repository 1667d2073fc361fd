/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())
                || Modifier.isFinal(field.getModifiers())) {
            field.setAccessible(true);
        }
    }
}
