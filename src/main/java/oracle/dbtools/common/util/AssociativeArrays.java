package oracle.dbtools.common.util;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Factory for associative arrays: immutable maps of values by key, such as the substitutions of a
 * template.
 */
public abstract class AssociativeArrays {
    private AssociativeArrays() {
        /* prevent instantiation */
    }

    /**
     * Builds an associative array.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        /**
         * Builders are only made through builder().
         */
        private Builder() {
            entries = Immutables.maps().builder();
        }

        /**
         * Adds an entry, replacing any entry of the same key.
         *
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            // Returns this so that adds can be chained.
            entries.add(key, value);
            return this;
        }

        /**
         * @return an immutable map of the entries added, in the order they were added.
         */
        public Map<K, V> build() {
            // Each call builds from the entries added so far.
            return entries.build();
        }

        /**
         * The map builder comes from Immutables, which fixes how keys are ordered and replaced.
         */
        private final ImmutableMap.Builder<K, V> entries;
    }

    /**
     * @return a new builder of an associative array.
     */
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }
}
