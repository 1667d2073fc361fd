/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** The type of a plain Java class, used to read its JSON form back into that class. */
    public static DynamicObjectType getDataEntityType(Class<?> javaClass) {
        return new ClassType(javaClass);
    }

    public static class ClassType extends DynamicObjectType {
        private final Class<?> javaClass;

        public ClassType(Class<?> javaClass) {
            super(javaClass.getSimpleName());
            this.javaClass = javaClass;
        }

        public Class<?> getJavaClass() {
            return javaClass;
        }
    }
}
