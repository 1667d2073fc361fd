/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Calls of other applications' services: recorded as "service" effects. A scenario may state what
 * such a service answers with rows of the stand-in entity "stubhost_service" (fields: app,
 * service, method, result; the result answers as stored, text as text, whole numbers as Long); without
 * one the call answers null. A stored object (a nested map of the row) answers as a Map of its fields.
 */
public final class Services {
    public static final String REPLY_ENTITY = "stubhost_service";

    private Services() {
    }

    public static Object reply(String app, String service, String method) {
        List<DynamicObject> rows;
        try {
            rows = Store.rows(REPLY_ENTITY);
        } catch (RuntimeException e) {
            return null;
        }
        if (rows == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (matches(row.get("app"), app) && matches(row.get("service"), service) && matches(row.get("method"), method)) {
                return longs(row.get("result"));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.List) {
            java.util.List<Object> out = new java.util.ArrayList<>();
            for (Object o : (java.util.List<Object>) v) {
                out.add(longs(o));
            }
            return out;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).values(); // a stored object answers as a map of its fields
        }
        if (v instanceof java.util.Map) {
            java.util.Map<Object, Object> out = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<Object, Object> e : ((java.util.Map<Object, Object>) v).entrySet()) {
                out.put(e.getKey(), longs(e.getValue()));
            }
            return out;
        }
        return v;
    }

    private static boolean matches(Object stated, String asked) {
        return stated == null || "".equals(stated) || String.valueOf(stated).equalsIgnoreCase(asked);
    }

    /** Invokes the public method of that name whose parameters accept the arguments. */
    public static Object invoke(Object target, String methodName, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Method chosen = null;
        // The first public method with this name that accepts the arguments is taken, in the order
        // getMethods gives, and that order is not fixed. The Java compiler would instead pick the
        // most specific overload; no such choice is made here.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m, a)) {
                chosen = m;
                break;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("no method " + methodName + Arrays.toString(a) + " on " + target.getClass().getName());
        }
        try {
            // Method.invoke does not gather trailing arguments into a varargs array, so they are
            // packed here, unless the last argument already is that array or is null. With one
            // fixed parameter, the arguments (a, b, c) become (a, [b, c]).
            if (chosen.isVarArgs() && !(a.length == chosen.getParameterCount()
                    && (a[a.length - 1] == null || chosen.getParameterTypes()[a.length - 1].isInstance(a[a.length - 1])))) {
                int fixed = chosen.getParameterCount() - 1;
                Object[] packed = new Object[fixed + 1];
                System.arraycopy(a, 0, packed, 0, fixed);
                Class<?> comp = chosen.getParameterTypes()[fixed].getComponentType();
                Object rest = java.lang.reflect.Array.newInstance(comp, a.length - fixed);
                for (int i = fixed; i < a.length; i++) {
                    java.lang.reflect.Array.set(rest, i - fixed, a[i]);
                }
                packed[fixed] = rest;
                a = packed;
            }
            return chosen.invoke(target, a);
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever the called method throws in InvocationTargetException.
            // Here the cause is rethrown as it is when it is unchecked.
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            }
            if (c instanceof Error) {
                throw (Error) c;
            }
            throw new IllegalStateException(c);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Method m, Object[] a) {
        Class<?>[] p = m.getParameterTypes();
        if (m.isVarArgs() && a.length >= p.length - 1) {
            for (int i = 0; i < p.length - 1; i++) {
                if (!fits(p[i], a[i])) {
                    return false;
                }
            }
            if (a.length == p.length && (a[a.length - 1] == null || p[p.length - 1].isInstance(a[a.length - 1]))) {
                return true;
            }
            Class<?> comp = p[p.length - 1].getComponentType();
            for (int i = p.length - 1; i < a.length; i++) {
                if (!fits(comp, a[i])) {
                    return false;
                }
            }
            return true;
        }
        if (p.length != a.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!fits(p[i], a[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean fits(Class<?> p, Object v) {
        if (v == null) {
            return !p.isPrimitive();
        }
        if ((p == long.class || p == float.class || p == double.class)
                && (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof Long
                || (p != long.class && v instanceof Float))) {
            return true;
        }
        if (p == int.class && (v instanceof Short || v instanceof Byte)) {
            return true;
        }
        if (p.isPrimitive()) {
            p = p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
                    : p == double.class ? Double.class : p == float.class ? Float.class : p == short.class ? Short.class
                    : p == byte.class ? Byte.class : Character.class;
        }
        return p.isInstance(v);
    }
}
