package oracle.dbtools.common.immutables;

import java.util.Map;

import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A multimap whose content never changes. A modified copy is made through {@link #modify()}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface ImmutableMultiMap<K, V> extends MultiMap<K, V>
{
    /**
     * Collects the entries of an immutable multimap: values added for a key accumulate, in the
     * order added. A builder is not safe for use by several threads.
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
         * Adds the value for the key.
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
         * Adds every entry of the multimap.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> add(MultiMap<? extends K, ? extends V> entries);

        /**
         * @return an immutable multimap of the entries added
         */
        public <L extends K, W extends V> ImmutableMultiMap<L, W> build();

        /**
         * Removes every entry.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> clear();

        /**
         * @return the first value added for the key, null if none
         */
        public V get(Object key);

        /**
         * @return {@code true} when no entry is held
         */
        public boolean isEmpty();

        /**
         * Removes every value of the key.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> remove(Object key);

        /**
         * Replaces every value of the key with the value given.
         *
         * @return this builder
         */
        public <L extends K, W extends V> Builder<L, W> set(K key, V value);

        /**
         * @return the number of keys that have values
         */
        public int size();
    }

    /**
     * Narrows entries to an ImmutableCollection, so callers cannot change the multimap through its
     * entries.
     */
    @Override
    public ImmutableCollection<Map.Entry<K, V>> entries();

    /**
     * @return a builder holding the entries of this multimap
     */
    public Builder<K, V> modify();
}
