package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

/**
 * A map whose content never changes, presenting its keys in its {@link #ordering()}. A modified
 * copy is made through {@link #modify()}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface ImmutableMap<K, V> extends Map<K, V>, KeyedLookup<K, V>, HasOrdering
{
    /**
     * Collects the entries of an immutable map. An entry added for a key already held replaces
     * the value but keeps the position the key was first added in. A builder is not safe for use
     * by several threads.
     * <p>
     * The methods returning the builder are generic in the types of the builder they return (it is
     * always this builder), so that a builder chained without target types, such as
     * {@code builder().add(x).build()}, takes the types of what it is assigned to.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public interface Builder<K, V>
    {
        /**
         * Adds every entry of the map.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> add(ImmutableMap<? extends K, ? extends V> entries);

        /**
         * Adds the entry.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> add(K key, V value);

        /**
         * Adds every entry of the lookup.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> add(KeyedLookup<? extends K, ? extends V> entries);

        /**
         * Adds every entry of the map.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> add(Map<? extends K, ? extends V> entries);

        /**
         * @return an immutable map of the entries added
         */
        public <L extends K, W extends V> ImmutableMap<L, W> build();

        /**
         * Sets the order of the keys when the ordering is {@link Ordering#SORTED}: their natural
         * order when {@code null}.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> comparator(Comparator<?> comparator);

        /**
         * @return {@code true} when an entry is held for the key
         */
        public boolean containsKey(Object key);

        /**
         * @return the value held for the key, or {@code null} when there is none
         */
        public V get(Object key);

        /**
         * @return {@code true} when no entry is held
         */
        public boolean isEmpty();

        /**
         * Sets the order the keys are presented in, {@link Ordering#INSERTION} unless set.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> ordering(Ordering ordering);

        /**
         * Removes the entry of the key.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> remove(Object key);

        /**
         * @return the number of entries held
         */
        public int size();
    }

    /**
     * An entry that never changes: {@link #setValue(Object)} throws
     * {@link UnsupportedOperationException}.
     *
     * @param <K> the type of the key
     * @param <V> the type of the value
     */
    public interface ImmutableEntry<K, V> extends Map.Entry<K, V>
    {
    }

    /**
     * Narrows keySet to an ImmutableSet, so the keys cannot be changed through it and callers get
     * its ordering and modify() without a cast.
     */
    @Override
    public ImmutableSet<K> keySet();

    /**
     * @return a builder holding the entries of this map, with its ordering
     */
    public Builder<K, V> modify();
}
