/*
 * Reflection helpers the hooks use to load system_server classes, read and write fields, call
 * methods and constructors, and hook one exact method. Field and method lookups start at the
 * object's runtime class, walk up through its superclasses and make the member accessible. Methods
 * and constructors are chosen by name, static-ness and whether the runtime arguments fit the
 * parameter types. invoke unwraps the target's own exception, so callers see the original
 * throwable.
 */
package io.github.cynetor.freewindow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Classic reflection helpers used by the hooks. Lookups walk superclasses; failures throw
 * unchecked errors that the callers catch, except {@link #getObjectField}, which answers null for
 * a class that has no such field.
 */
public final class XposedHelpers {

    private XposedHelpers() {
    }

    /** A null loader means the loader that holds the framework classes. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false,
                    classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an unchecked NoClassDefFoundError, which callers catch
            // as Throwable.
            throw new NoClassDefFoundError(className);
        }
    }

    /**
     * Hooks the method declared by clazz with exactly the given parameter types (classes or class
     * names); the callback comes last.
     */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndCallback) {
        // The last vararg must be the callback. For example, (clazz, "m", int.class,
        // "android.view.View", cb) gives the types {int, View}, with the string resolved through
        // clazz's own loader.
        if (typesAndCallback.length == 0 || !(typesAndCallback[typesAndCallback.length - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback for " + methodName);
        }
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            Object t = typesAndCallback[i];
            types[i] = t instanceof Class ? (Class<?>) t : findClass((String) t, clazz.getClassLoader());
        }
        Method m;
        try {
            // getDeclaredMethod searches only clazz itself, unlike findMethod, so a method that
            // clazz merely inherits is not found here.
            m = clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
        XposedBridge.hookMethod(m, (XC_MethodHook) typesAndCallback[types.length]);
    }

    public static Field findFieldIfExists(Class<?> clazz, String fieldName) {
        // Walks up from clazz, so a subclass field hides a superclass field of the same name; the
        // result is null only when no class in the chain declares it.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Field field(Object obj, String fieldName) {
        Field f = findFieldIfExists(obj.getClass(), fieldName);
        if (f == null) throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
        return f;
    }

    /**
     * Unlike getIntField, a missing field gives null instead of an error, so a missing field and a
     * null value look the same to the caller.
     */
    public static Object getObjectField(Object obj, String fieldName) {
        Field f = findFieldIfExists(obj.getClass(), fieldName);
        try {
            return f == null ? null : f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return field(obj, fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            field(obj, fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /**
     * Searches obj's runtime class first, so a call on a subclass instance also finds methods
     * declared on any superclass.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethod(obj.getClass(), methodName, false, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(findMethod(clazz, methodName, true, args), null, args);
    }

    public static Object newInstance(Class<?> clazz, Object... args) {
        // Takes the first declared constructor whose parameters fit, in whatever order
        // getDeclaredConstructors returns them.
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            if (fits(c, args)) return invoke(c, null, args);
        }
        throw new NoSuchMethodError(clazz.getName() + "#<init>");
    }

    private static Method findMethod(Class<?> clazz, String name, boolean isStatic, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // The first match wins: a subclass method is found before a superclass one, and
            // between overloads that both fit, reflection's declaration order decides.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == isStatic && fits(m, args)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    /** Arguments fit when each is null for an object parameter or an instance of the (boxed) type. */
    private static boolean fits(Executable e, Object[] args) {
        // Example: for parameters (int, Object), the arguments (5, null) fit, because 5 boxes to
        // Integer and null may go to an object parameter. The arguments (null, x) do not fit,
        // because null cannot go to an int.
        Class<?>[] types = e.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }

    /**
     * Seven primitives are checked by name and char is the fall-through; parameters are never
     * void, so nothing else reaches the last line.
     */
    private static Class<?> box(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == boolean.class) return Boolean.class;
        if (p == long.class) return Long.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        return Character.class;
    }

    private static Object invoke(Executable e, Object obj, Object[] args) {
        try {
            e.setAccessible(true);
            return e instanceof Method ? ((Method) e).invoke(obj, args) : ((Constructor<?>) e).newInstance(args);
        } catch (InvocationTargetException ite) {
            throw XposedHelpers.<RuntimeException>rethrow(ite.getCause());
        } catch (ReflectiveOperationException roe) {
            throw new IllegalStateException(roe);
        }
    }

    /**
     * The unchecked cast to an erased T lets a checked throwable be thrown without declaring it;
     * the original object is thrown as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
