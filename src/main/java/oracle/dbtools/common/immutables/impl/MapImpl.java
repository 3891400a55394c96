/*
 * Wraps a map as an ImmutableMap. Lookups, size and iteration read the backing map directly, while
 * the entry set and the values go through unmodifiable views, so callers can't write through them.
 * The ordering given is passed through CollectionFactory.ordering and stored with the comparator.
 * Both are handed to the key set that is built on first use and to the builder that modify
 * returns, so a modified copy keeps them.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An immutable map backed by a map that nothing else modifies.
 */
class MapImpl<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V>
{
    MapImpl(Map<K, V> entries, Ordering ordering, Comparator<?> comparator)
    {
        this.entries = entries;
        this.ordering = CollectionFactory.ordering(ordering);
        this.comparator = comparator;
    }

    @Override
    public Comparator<?> comparator()
    {
        return comparator;
    }

    @Override
    public boolean containsKey(Object key)
    {
        return entries.containsKey(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return Collections.unmodifiableMap(entries).entrySet();
    }

    @Override
    public V get(Object key)
    {
        return entries.get(key);
    }

    @Override
    public ImmutableSet<K> keySet()
    {
        // The volatile field is read once into a local. Two threads may each build a SetImpl on
        // first use; the last write wins, and both sets wrap the same backing key set.
        ImmutableSet<K> keys = keySet;
        if (keys == null)
        {
            // The backing map already has the ordering, so its key set is used as is.
            keys = new SetImpl<>(entries.keySet(), ordering, comparator);
            keySet = keys;
        }
        return keys;
    }

    @Override
    public Builder<K, V> modify()
    {
        // The new builder is sized from the current entry count, carries the same ordering and
        // comparator, and starts with every entry of this map.
        return MapBuilder.<K, V>newInstance(size(), ordering, comparator).add(entries);
    }

    @Override
    public Ordering ordering()
    {
        return ordering;
    }

    @Override
    public int size()
    {
        return entries.size();
    }

    @Override
    public Collection<V> values()
    {
        return Collections.unmodifiableCollection(entries.values());
    }

    private final Comparator<?> comparator;
    private final Map<K, V> entries;
    /**
     * Holds the key set once keySet has built it. It is volatile so that a set built by one thread
     * is seen whole by others.
     */
    private volatile ImmutableSet<K> keySet;
    private final Ordering ordering;
}
