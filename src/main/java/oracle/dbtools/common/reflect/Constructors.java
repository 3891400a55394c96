/*
 * Chooses and caches the constructor used to instantiate a class, and caches each constructor's
 * generic parameter types and parameter annotations. Every lookup goes through a Guava
 * LoadingCache with weak keys and values, so entries may be dropped once nothing else strongly
 * reaches them and are then loaded again on demand. Exceptions thrown by a loader surface from
 * getUnchecked wrapped in Guava's UncheckedExecutionException.
 */
package oracle.dbtools.common.reflect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import oracle.dbtools.common.util.Reflections;

public class Constructors {
    
    public Constructors() {
        this.genericParameterTypes =
            CacheBuilder.newBuilder().weakKeys().weakValues().build(new GenericParameterTypesLoader());
        this.constructors = CacheBuilder.newBuilder().weakKeys().weakValues().build(new ConstructorLoader());
    }
    
    /**
     * Primitives, arrays, interfaces and abstract classes are rejected before the cache with
     * IllegalArgumentException naming the type; errors in choosing a constructor arrive wrapped,
     * as getUnchecked reports them.
     */
    public <T> Constructor<T> constructor(final Class<T> type) {
        if (!instantiable(type)) {
            throw new IllegalArgumentException(type.getName());
        }

        final Constructor<?> ctor = this.constructors.getUnchecked(type);
        @SuppressWarnings("unchecked") final Constructor<T> constructor = (Constructor<T>)ctor;
        return constructor;
    }
    
    /**
     * The cached array is shared by every caller while it stays cached, so callers must not modify
     * it.
     */
    public Type[] getGenericParameterTypes(final Constructor<?> ctor) {
        return this.genericParameterTypes.getUnchecked(ctor);
    }
    
    /**
     * Same sharing rule: the cached annotation arrays must not be modified.
     */
    public Annotation[][] getParameterAnnotations(final Constructor<?> ctor) {
        return this.parameterAnnotations.getUnchecked(ctor);
    }
    
    private static final class GenericParameterTypesLoader extends CacheLoader<Constructor<?>,Type[]> {
        
        @Override
        public Type[] load(final Constructor<?> key) throws Exception {
            return key.getGenericParameterTypes();
        }
        
    }
    
    private <T> boolean instantiable(final Class<T> type) {
        return !type.isPrimitive() && !type.isArray() && !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }
    
    private static final class ParameterAnnotationsLoader extends CacheLoader<Constructor<?>,Annotation[][]> {
        
        @Override
        public Annotation[][] load(final Constructor<?> key) throws Exception {
            return key.getParameterAnnotations();
        }
        
    }

    private final LoadingCache<Class<?>,Constructor<?>> constructors;
    private final LoadingCache<Constructor<?>,Type[]> genericParameterTypes;
    private final LoadingCache<Constructor<?>,Annotation[][]> parameterAnnotations =
        CacheBuilder.newBuilder().weakKeys().weakValues().build(new ParameterAnnotationsLoader());
    
    private static final class ConstructorLoader extends CacheLoader<Class<?>,Constructor<?>> {
        
        @Override
        public Constructor<?> load(final Class<?> type) throws Exception {
            // A constructor annotated with jakarta.inject.Inject takes priority; the no-argument
            // constructor is used only when none is annotated.
            Constructor<?> ctor = this.annotatedConstructor(type);
            if (ctor == null) {
                ctor = this.defaultConstructor(type);
            }
            return ctor;
        }
        
        Constructor<?> annotatedConstructor(final Class<?> type) {
            final Constructor<?>[] constructors = getInjectConstructors(type);
            if (constructors.length == 0) {
                return null;
            }
            // With several @Inject constructors, the first element of the array Reflections
            // returns is chosen.
            final Constructor<?> constructor = constructors[0];
            return constructor;
        }
        
        private Constructor<?>[] getInjectConstructors(final Class<?> type) {
            final Constructor<?>[] ctors = Reflections.getConstructorsAnnotatedWith(type, Inject.class);
            return ctors;
        }
        
        private <T> Constructor<T> defaultConstructor(final Class<T> type) throws IllegalArgumentException {
            try {
                final Constructor<T> ctor = type.getDeclaredConstructor();
                // The fallback must be public; a non-public or missing no-argument constructor
                // fails with IllegalArgumentException naming the class.
                if (!Modifier.isPublic(ctor.getModifiers())) {
                    throw new IllegalArgumentException(type.getName());
                }
                return ctor;
            }
            catch (final NoSuchMethodException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
        }
        
    }
    
}
