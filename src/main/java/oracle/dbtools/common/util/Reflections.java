package oracle.dbtools.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recipes for working with Java reflection.
 */
public abstract class Reflections {
    private Reflections() {
        /* prevent instantiation */
    }

    /**
     * Loads the named class, through the current thread's context class loader when it has one.
     *
     * @throws IllegalArgumentException when there is no such class
     */
    public static Class<?> clazz(final String name) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // Falls back to this class's loader when the thread has no context loader; true runs
            // the class's static initializers on loading.
            return Class.forName(name, true, loader == null ? Reflections.class.getClassLoader() : loader);
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so callers need no catch; the original exception stays the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the methods the type itself declares (not those it inherits), of any access.
     */
    public static Iterable<Method> declaredMethods(final Class<?> type) {
        return Arrays.asList(type.getDeclaredMethods());
    }

    /**
     * Finds the field of the name that the type declares or inherits from a superclass, of any
     * access, and makes it accessible.
     *
     * @throws NoSuchFieldException when there is none
     */
    public static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        // Walks from the type up the superclass chain and stops at the first match, so a subclass
        // field hides a superclass field of the same name. Interfaces are not searched.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                final Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // The message names the type asked for, not the class where the search ended.
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * @return the fields the type itself declares (not those it inherits), of any access.
     */
    public static Iterable<Field> fields(final Class<?> type) {
        return Arrays.asList(type.getDeclaredFields());
    }

    /**
     * @return the constructors the type declares, of any access, that carry the annotation.
     */
    public static Constructor<?>[] getConstructorsAnnotatedWith(final Class<?> type,
            final Class<? extends Annotation> annotation) {
        final List<Constructor<?>> annotated = new ArrayList<>();
        for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(annotation)) {
                annotated.add(constructor);
            }
        }
        // Empty when no constructor carries the annotation.
        return annotated.toArray(new Constructor<?>[annotated.size()]);
    }

    /**
     * @return {@code true} when both methods have the same name and parameter types, so that one
     *         can stand for the other (for example an interface method and its implementation).
     */
    public static boolean matches(final Method a, final Method b) {
        // Return types and declaring classes are not compared, so an override with a covariant
        // return type matches the method it overrides.
        return a.getName().equals(b.getName()) && Arrays.equals(a.getParameterTypes(), b.getParameterTypes());
    }

    /**
     * Finds the public method (declared or inherited) of the name and parameter types.
     *
     * @throws IllegalArgumentException when there is none
     */
    public static Method method(final Class<?> type, final String name, final Class<?>... parameterTypes) {
        try {
            // getMethod sees only public methods, including those inherited from superclasses and
            // interfaces.
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Creates an instance of the type through its constructor without parameters, of any access.
     *
     * @throws IllegalArgumentException when the type cannot be instantiated that way
     */
    public static <T> T newInstance(final Class<T> type) {
        try {
            final Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // Unwraps so that the exception the constructor itself threw becomes the cause.
            throw new IllegalArgumentException(e.getCause() == null ? e : e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a missing parameterless constructor, an abstract type and a failed access.
            throw new IllegalArgumentException(e);
        }
    }
}
