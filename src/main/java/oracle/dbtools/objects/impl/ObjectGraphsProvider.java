/*
 * Wraps arbitrary Java object graphs as a uniform tree of scalar leaves, iterable containers and
 * string-keyed map containers. adapt dispatches on runtime type. Scalars, DataValue and
 * ContainerNode instances pass through unchanged. Arrays and Iterables become IterableAdapter,
 * whose elements are adapted lazily as they are iterated. Maps, KeyedLookups, MultiMaps and
 * ImmutableBeans become MapAdapter, whose values are adapted eagerly and whose keys become
 * strings. ImmutableBeans are read reflectively through their public no-argument getters, filtered
 * by Serialize annotations. All map storage is built by the injected Maps factory.
 */
package oracle.dbtools.objects.impl;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.Unsupported;
import oracle.dbtools.objects.ContainerNode;
import oracle.dbtools.objects.ContainerType;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.objects.IterableContainer;
import oracle.dbtools.objects.MapContainer;
import oracle.dbtools.objects.ObjectGraphs;
import oracle.dbtools.objects.SerializationPolicy;
import oracle.dbtools.objects.Serialize;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataValue;

@Provides
public class ObjectGraphsProvider implements ObjectGraphs {

    @Inject
    public ObjectGraphsProvider(Maps maps) {
        this.maps = maps;
    }

    /**
     * The order of the checks decides the wrapper: a type that is both Iterable and Map is treated
     * as iterable. A type matching no check, such as Byte (excluded from scalars) or Character
     * (not a Number), raises IllegalArgumentException naming its class.
     */
    public Object adapt(Object objectGraph) {
        if (objectGraph == null) {
            return null;
        }
        if (isScalar(objectGraph) || isDataValue(objectGraph) || (objectGraph instanceof ContainerNode)) {
            return objectGraph;
        }
        if (isIterable(objectGraph)) {
            return adaptIterable(objectGraph);
        }
        if (isMap(objectGraph)) {
            return adaptMap(objectGraph);
        }

        throw new IllegalArgumentException(objectGraph.getClass().toString());
    }

    /**
     * asMap uses this to choose which getters to read. Primitive return types such as int or
     * boolean match none of the checks, so getters returning them are skipped.
     */
    public boolean isLegal(Class<?> type) {
        return isScalar(type) || isIterable(type) || isMap(type);
    }

    /**
     * Arrays are turned into a list, an existing IterableContainer is returned as is, and any
     * other Iterable is wrapped directly.
     */
    private Object adaptIterable(Object object) {

        Iterable<?> target = null;
        if (isArray(object)) {
            target = iterableArray(object);
        } else if (object instanceof IterableContainer) {
            return object;
        } else {
            target = (Iterable<?>) object;
        }

        // Elements are adapted as they are handed out, whereas map values are adapted on
        // construction.
        return new IterableAdapter(target);
    }

    private Object adaptMap(Object object) {

        KeyedLookup<?,?> target = null;
        // Checks run in order: an existing MapContainer is returned unchanged, a KeyedLookup is
        // used directly, and a java.util.Map or a MultiMap's underlying map is converted through
        // maps.map.
        if (object instanceof MapContainer) {
            return (object);
        } else if (object instanceof KeyedLookup<?,?>) {
            target = (KeyedLookup<?,?>) object;
        } else if (object instanceof java.util.Map) {
            target = maps.map((java.util.Map<?,?>) object);
        } else if (object instanceof MultiMap) {
            final MultiMap<?,?> multiMap = (MultiMap<?,?>) object;
            target = maps.map(multiMap.map());
        } else if (isImmutableBean(object)) {
            return asMap((ImmutableBean) object);
        } else {
            throw new IllegalArgumentException();
        }

        return new MapAdapter(target);
    }

    /**
     * Property keys are the getter names exactly as declared, so getName() yields key "getName".
     * SORTED ordering makes key order independent of the unspecified order of getMethods. Raw
     * values are stored here, and the MapAdapter constructor then adapts each one.
     */
    @SuppressWarnings("unchecked")
    private MapContainer asMap(ImmutableBean bean) {

        final ImmutableMap.Builder<String, Object> properties = maps.builder().ordering(Ordering.SORTED);
        final Method[] methods = bean.getClass().getMethods();
        for (final Method m : methods) {
            final Class<?> returnType = m.getReturnType();
            // IGNORED_METHODS drops methods that take parameters, return void, or share a name
            // with a value-returning no-argument Object method. isLegal requires a supported
            // return type. objectMethod also drops names of Object's void no-argument methods,
            // which IgnoredMethods does not record.
            if (!IGNORED_METHODS.ignore(m) && isLegal(returnType) && !objectMethod(m)) {
                final SerializationPolicy policy = serializable(m);
                if (SerializationPolicy.NEVER != policy) {
                    try {
                        // getMethods returns public methods, but invoke can still fail when the
                        // declaring class is not public. setAccessible avoids that failure.
                        m.setAccessible(true);
                        final String name = m.getName();
                        final Object value = m.invoke(bean);
                        // With no annotation the policy is ALWAYS, so a null result is kept. Under
                        // any other non-NEVER policy, null results are left out.
                        if ((value != null) || (SerializationPolicy.ALWAYS == policy)) {
                            properties.add(name, value);
                        }
                    } catch (Throwable t) {
                        // Any failure, including an exception thrown by the getter itself, aborts
                        // the whole conversion.
                        throw UnrecoverableException.unrecoverable(t);
                    }
                }
            }
        }

        return new MapAdapter(properties.build());
    }

    private boolean isArray(Class<?> type) {
        return type.isArray();
    }

    private boolean isArray(Object object) {
        return isArray(object.getClass());
    }

    private boolean isImmutableBean(Class<?> type) {
        return ImmutableBean.class.isAssignableFrom(type);
    }

    private boolean isImmutableBean(Object object) {
        return (object != null) ? isImmutableBean(object.getClass()) : false;
    }

    private boolean isIterable(Class<?> type) {
        return isArray(type) || Iterable.class.isAssignableFrom(type);
    }

    private boolean isIterable(Object object) {
        return isIterable(object.getClass());
    }

    private boolean isMap(Class<?> type) {
        return (Map.class.isAssignableFrom(type) || KeyedLookup.class.isAssignableFrom(type) || MultiMap.class.isAssignableFrom(type)
                || isImmutableBean(type));
    }

    private boolean isMap(Object object) {
        return isMap(object.getClass());
    }

    /**
     * Byte is excluded, so adapt rejects a Byte value. Readable and InputStream values count as
     * scalars and are passed through without being read.
     */
    private boolean isScalar(Class<?> type) {
        return (CharSequence.class.isAssignableFrom(type) || ((Number.class.isAssignableFrom(type)) && !Character.class.isAssignableFrom(type) && !Byte.class
                .isAssignableFrom(type)) || Boolean.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
                || Readable.class.isAssignableFrom(type) || InputStream.class.isAssignableFrom(type));
    }

    private boolean isScalar(Object object) {
        return isScalar(object.getClass());
    }

    private boolean isDataValue(Object object) {
        return (object instanceof DataValue);
    }

    /**
     * Object arrays are wrapped without copying, so later writes to the array show through. A
     * primitive array such as int[] {1, 2} is boxed element by element into a new Object[] {1, 2}.
     */
    private Iterable<?> iterableArray(Object object) {
        if (object instanceof Object[]) {
            return Arrays.asList(((Object[]) object));
        }

        final int length = Array.getLength(object);
        final Object[] converted = new Object[length];
        for (int i = 0; i < length; i++) {
            converted[i] = Array.get(object, i);
        }

        return Arrays.asList(converted);
    }

    /**
     * Returns true when Object declares a no-argument method with the same name, such as
     * "hashCode". A SecurityException counts as no match.
     */
    private boolean objectMethod(Method m) {
        try {
            Object.class.getDeclaredMethod(m.getName());
            return true;
        } catch (NoSuchMethodException nse) {
            return false;
        } catch (SecurityException se) {
            return false;
        }
    }

    /**
     * An annotation on the declaring class wins over one on the method. For example, a class
     * marked NEVER hides every getter it declares, even one marked ALWAYS. Without any annotation,
     * the result is ALWAYS.
     */
    private SerializationPolicy serializable(Method m) {
        SerializationPolicy policy = SerializationPolicy.ALWAYS;
        final Class<?> type = m.getDeclaringClass();
        Serialize serialize = type.getAnnotation(Serialize.class);
        if (serialize == null) {
            serialize = m.getAnnotation(Serialize.class);
        }
        if (serialize != null) {
            policy = serialize.value();
        }

        return policy;
    }

    /**
     * Built once and shared by every provider instance, since it depends only on Object's methods.
     */
    private static final IgnoredMethods IGNORED_METHODS = new IgnoredMethods();

    private final Maps maps;

    private static class IgnoredMethods {
        /**
         * Records Object's value-returning no-argument methods, such as getClass and toString, so
         * beans never expose them as properties.
         */
        public IgnoredMethods() {
            for (final Method m : Object.class.getDeclaredMethods()) {
                if (hasNoParameters(m) && !isVoid(m)) {
                    objectMethods.add(m.getName());
                }
            }
        }

        /**
         * Example: getClass() is ignored by name, setName(String) because it has a parameter, and
         * run() because it returns void.
         */
        boolean ignore(Method m) {
            return !(hasNoParameters(m)) || isVoid(m) || objectMethods.contains(m.getName());
        }

        private boolean hasNoParameters(Method m) {
            return (m.getParameterTypes().length == 0);
        }

        private boolean isVoid(Method m) {
            return void.class.equals(m.getReturnType());
        }

        private final List<String> objectMethods = new ArrayList<String>();
    }

    /**
     * Each element is adapted at the moment next returns it, so nested values get fresh wrappers
     * on every traversal. remove is refused, so the source cannot be modified through the adapter.
     */
    private class ContainerIterator implements Iterator<Object> {
        public ContainerIterator(Iterator<?> target) {
            this.target = target;
        }

        /**
         * equals and hashCode delegate to the wrapped source iterator.
         */
        public boolean equals(Object obj) {
            return target.equals(obj);
        }

        public int hashCode() {
            return target.hashCode();
        }

        public boolean hasNext() {
            return target.hasNext();
        }

        public Object next() {
            return adapt(target.next());
        }

        public void remove() {
            Unsupported.unsupported();
        }

        @Override
        public String toString() {
            return target.toString();
        }

        private final Iterator<?> target;
    }

    /**
     * Each iterator() call starts a new pass over the source, so elements() can be iterated more
     * than once if the source allows it.
     */
    private class ElementIterable implements Iterable<Object> {
        public ElementIterable(Iterable<?> target) {
            this.target = target;
        }

        public Iterator<Object> iterator() {
            return new ContainerIterator(target.iterator());
        }

        private final Iterable<?> target;
    }

    private class IterableAdapter implements IterableContainer {

        /**
         * The size is counted once here. If the source collection changes later, size and isEmpty
         * keep the old count while elements() sees the new contents.
         */
        public IterableAdapter(Iterable<?> target) {
            this.target = target;
            size = Iterables.size(target);
        }

        public Iterable<Object> elements() {
            return new ElementIterable(target);
        }

        /**
         * Equality and hash delegate to the wrapped source, not to the adapted elements.
         */
        public boolean equals(Object obj) {
            return target.equals(obj);
        }

        public int hashCode() {
            return target.hashCode();
        }

        public boolean isEmpty() {
            return size <= 0;
        }

        public int size() {
            return size;
        }

        @Override
        public String toString() {
            return target.toString();
        }

        @Override
        public ContainerType type() {
            return ContainerType.ITERABLE;
        }

        private final Iterable<?> target;
        private final int size;
    }

    private class MapAdapter implements MapContainer {

        /**
         * Values are adapted eagerly, so a nested structure is fully converted when the outer map
         * is built. Keys become strings through toString, e.g. Integer 7 becomes "7". A null value
         * stays null because adapt returns null for it.
         */
        public MapAdapter(KeyedLookup<?, ?> target) {

            final ImmutableMap.Builder<String, Object> elements = maps.builder();
            for (final Map.Entry<?, ?> entry : target.entrySet()) {
                final Object key = entry.getKey();
                final Object value = entry.getValue();
                elements.add(key.toString(), adapt(value));
            }

            this.elements = elements.build();
        }

        /**
         * Because the argument is converted to a string, looking up the original non-string key
         * still matches, e.g. containsKey(7) finds "7".
         */
        public boolean containsKey(Object key) {
            return elements.containsKey(key.toString());
        }

        public boolean equals(Object obj) {
            return elements.equals(obj);
        }

        public Object get(CharSequence key) {
            return elements.get(key.toString());
        }

        /**
         * Forwards to the CharSequence overload, because toString returns a String and the call
         * therefore resolves there, not back to this method.
         */
        public Object get(Object key) {
            return get(key.toString());
        }

        public int hashCode() {
            return elements.hashCode();
        }

        public boolean isEmpty() {
            return elements.isEmpty();
        }

        public Set<String> keySet() {
            return elements.keySet();
        }

        public int size() {
            return elements.size();
        }

        @Override
        public String toString() {
            return elements.toString();
        }

        @Override
        public ContainerType type() {
            return ContainerType.MAP;
        }

        private final ImmutableMap<String, Object> elements;

		/**
		 * The exposed entries carry the string keys and already-adapted values stored by the
		 * constructor.
		 */
		@Override
		public Set<java.util.Map.Entry<String, Object>> entrySet() {
			return elements.entrySet();
		}
    }
}
