/* Stand-in for the host platform: reflection helpers of the runner (picks constructors and methods by arguments). */
package stubhost.runner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflect {
    private Reflect() {
    }

    /** Creates the type with the first public constructor whose parameters take these arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T construct(Class<T> type, Object... args) {
        for (int n = args.length; n >= 0; n--) {
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == n && fits(c.getParameterTypes(), args)) {
                    try {
                        Object[] use = new Object[n];
                        System.arraycopy(args, 0, use, 0, n);
                        return (T) c.newInstance(use);
                    } catch (InvocationTargetException e) {
                        throw rethrow(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no constructor of " + type.getName() + " takes " + args.length + " argument(s)");
    }

    /** Calls a public no-argument-or-matching method by name; null when the object has none. */
    public static Object call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        Method m = find(target.getClass(), name, args);
        if (m == null) {
            return null;
        }
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean has(Object target, String name, Object... args) {
        return target != null && find(target.getClass(), name, args) != null;
    }

    public static Method find(Class<?> type, String name, Object... args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (i >= args.length) {
                return false;
            }
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        if (c == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new Rethrown(t);
    }

    /** A checked exception carried out of a reflective call; the runner prints its cause. */
    static final class Rethrown extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        Rethrown(Throwable cause) {
            super(cause);
        }
    }
}
