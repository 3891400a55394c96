package oracle.dbtools.common.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Recipes for working with {@link Map}s. Unless stated otherwise the maps returned are new,
 * modifiable and keep the order their entries were added in.
 */
public abstract class Maps {
    private Maps() {
        /* prevent instantiation */
    }

    /**
     * The kinds of map a {@link Builder} can build.
     */
    public enum Kind {
        /** Entries in no particular order */
        HASHED,
        /** Entries in the order they were added */
        INSERTION,
        /** Entries in the natural order of their keys */
        SORTED
    }

    /**
     * Builds a map.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        private Builder() {
        }

        /**
         * Adds an entry, replacing any entry of the same key.
         *
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            // Replacing a key keeps its first position in the insertion order.
            entries.put(key, value);
            return this;
        }

        /**
         * Adds every entry of the map, replacing any entries of the same keys.
         *
         * @return this builder
         */
        public Builder<K, V> add(final Map<? extends K, ? extends V> map) {
            if (map != null) {
                entries.putAll(map);
            }
            return this;
        }

        /**
         * @return a new map holding the entries added.
         */
        public Map<K, V> build() {
            final Map<K, V> map;
            // A null kind makes this switch throw NullPointerException. SORTED needs non-null,
            // mutually Comparable keys, or build throws.
            switch (kind) {
            case HASHED:
                map = new HashMap<>();
                break;
            case SORTED:
                map = new TreeMap<>();
                break;
            default:
                map = new LinkedHashMap<>();
            }
            // build copies the entries, so the builder can keep adding without changing maps
            // already built.
            map.putAll(entries);
            return map;
        }

        /**
         * Chooses the kind of map built, {@link Kind#INSERTION} unless set.
         *
         * @return this builder
         */
        @SuppressWarnings("unchecked")
        public <L extends K, W extends V> Builder<L, W> kind(final Kind kind) {
            // The cast changes only the compile-time type parameters. It is the same builder, and
            // entries already added are kept.
            this.kind = kind;
            return (Builder<L, W>) this;
        }

        /**
         * Same as {@link #add(Object, Object)}.
         *
         * @return this builder
         */
        public Builder<K, V> put(final K key, final V value) {
            return add(key, value);
        }

        private final Map<K, V> entries = new LinkedHashMap<>();
        private Kind kind = Kind.INSERTION;
    }

    /**
     * @return the string properties (defaults included) as a map.
     */
    public static Map<String, String> asMap(final Properties properties) {
        final Map<String, String> map = new LinkedHashMap<>();
        if (properties != null) {
            // stringPropertyNames includes defaults and only names whose key and value are both
            // Strings. Its set has no defined order, so the map's order carries no meaning.
            for (final String name : properties.stringPropertyNames()) {
                map.put(name, properties.getProperty(name));
            }
        }
        return map;
    }

    /**
     * @return the JavaBean properties of the bean (read through its getters), by name, in the
     *         order of their names; {@code getClass()} is not a property.
     */
    public static Map<String, Object> beanAsMap(final Object bean) {
        final Map<String, Object> map = new TreeMap<>();
        try {
            // Stopping at Object excludes getClass. A null bean throws NullPointerException.
            final BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (final PropertyDescriptor property : info.getPropertyDescriptors()) {
                final Method getter = property.getReadMethod();
                if (getter != null && getter.getParameterCount() == 0) {
                    // Needed so that public getters declared in non-public classes can be invoked.
                    getter.setAccessible(true);
                    map.put(property.getName(), getter.invoke(bean));
                }
            }
        } catch (IntrospectionException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            // Report the getter's own exception as the cause, not the reflective wrapper.
            throw new IllegalArgumentException(e.getCause());
        }
        return map;
    }

    /**
     * @return a new builder of a map.
     */
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * @return {@code true} when the container holds every entry of the candidate (with an equal
     *         value).
     */
    public static boolean contains(final Map<?, ?> container, final Map<?, ?> candidate) {
        for (final Map.Entry<?, ?> entry : candidate.entrySet()) {
            // The containsKey test tells an absent key from one mapped to null: candidate {a=null}
            // is not held by the container {}, though get returns null for both.
            if (!container.containsKey(entry.getKey())
                    || !Objects.equals(container.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the entries of the actual map whose key the expected map lacks or maps to another
     *         value: what the actual map changes with respect to the expected one.
     */
    public static <K, V> Map<K, V> difference(final Map<K, V> expected, final Map<K, V> actual) {
        final Map<K, V> difference = new LinkedHashMap<>();
        for (final Map.Entry<K, V> entry : actual.entrySet()) {
            // Example: expected {a=1, b=2}, actual {a=1, b=3, c=4} gives {b=3, c=4}. Keys only in
            // expected are not reported.
            if (!expected.containsKey(entry.getKey())
                    || !Objects.equals(expected.get(entry.getKey()), entry.getValue())) {
                difference.put(entry.getKey(), entry.getValue());
            }
        }
        return difference;
    }

    /**
     * @return a new, empty map.
     */
    public static <K, V> Map<K, V> empty() {
        return new LinkedHashMap<>();
    }

    /**
     * Joins the entries, for example {@code {a=1, b=2}} with {@code "="} and {@code ","} gives
     * {@code "a=1,b=2"}.
     */
    public static String join(final Map<?, ?> map, final String keyValueDelimiter, final String entryDelimiter) {
        final StringBuilder b = new StringBuilder();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            if (b.length() > 0) {
                b.append(entryDelimiter);
            }
            b.append(entry.getKey()).append(keyValueDelimiter).append(entry.getValue());
        }
        return b.toString();
    }

    /**
     * @return a new map holding the entries of the first map and then those of the second, whose
     *         entries win where both have the same key ({@code null} maps hold no entries).
     */
    public static <K, V> Map<K, V> merge(final Map<? extends K, ? extends V> first,
            final Map<? extends K, ? extends V> second) {
        final Map<K, V> merged = new LinkedHashMap<>();
        if (first != null) {
            merged.putAll(first);
        }
        if (second != null) {
            merged.putAll(second);
        }
        return merged;
    }

    /**
     * @param keyValuePairs alternately a key and its value
     * @return a new map of the pairs
     */
    public static Map<String, String> toMap(final String... keyValuePairs) {
        // An odd count is rejected; for example ("a", "1", "b") throws.
        if (keyValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException("Even number of key value pairs must be provided");
        }
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A repeated key keeps its last value in its first position.
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return map;
    }
}
