/*
 * Collects entries in a LinkedHashMap in the order their keys were first added, and records the
 * ordering and comparator without applying them. build asks CollectionFactory for a map of the
 * chosen ordering, a HashMap for NONE, a TreeMap for SORTED or a LinkedHashMap otherwise, and
 * copies the entries into it. The builder thus can go on being used, and be built again with
 * another ordering.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

/**
 * Collects the entries of an immutable map. The ordering is applied when the map is built.
 */
final class MapBuilder<K, V> implements ImmutableMap.Builder<K, V>
{
    private MapBuilder(int size, Ordering ordering, Comparator<?> comparator)
    {
        // A size of zero or a negative estimate still gives a capacity of 16, where a negative
        // capacity would throw IllegalArgumentException.
        this.entries = new LinkedHashMap<>(Math.max(size, 16));
        // Null is allowed; CollectionFactory reads it as INSERTION.
        this.ordering = ordering;
        this.comparator = comparator;
    }

    static <K, V> ImmutableMap.Builder<K, V> newInstance(int size, Ordering ordering, Comparator<?> comparator)
    {
        return new MapBuilder<>(size, ordering, comparator);
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> add(ImmutableMap<? extends K, ? extends V> entries)
    {
        // ImmutableMap extends Map, so the cast sends it to putAll.
        return this.<L, W>add((Map<? extends K, ? extends V>) entries);
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> add(K key, V value)
    {
        // A repeated key replaces the value but keeps its first position.
        entries.put(key, value);
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> add(KeyedLookup<? extends K, ? extends V> entries)
    {
        if (entries != null)
        {
            for (Map.Entry<? extends K, ? extends V> entry : entries.entrySet())
            {
                this.entries.put(entry.getKey(), entry.getValue());
            }
        }
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> add(Map<? extends K, ? extends V> entries)
    {
        if (entries != null)
        {
            this.entries.putAll(entries);
        }
        return self();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <L extends K, W extends V> ImmutableMap<L, W> build()
    {
        // For example, with SORTED and no comparator, keys added as "b", "a" are presented as "a",
        // "b" in the built map, while the builder still holds them as "b", "a".
        Map<K, V> map = CollectionFactory.map(entries.size(), ordering, comparator);
        map.putAll(entries);
        return (ImmutableMap<L, W>) new MapImpl<>(map, ordering, comparator);
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> comparator(Comparator<?> comparator)
    {
        // Takes effect only at build and only for SORTED; null means natural order, with values
        // that are not mutually comparable ordered by their text.
        this.comparator = comparator;
        return self();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return entries.containsKey(key);
    }

    @Override
    public int size()
    {
        return entries.size();
    }

    @Override
    public V get(Object key)
    {
        return entries.get(key);
    }

    @Override
    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> ordering(Ordering ordering)
    {
        this.ordering = ordering;
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMap.Builder<L, W> remove(Object key)
    {
        entries.remove(key);
        return self();
    }

    @SuppressWarnings("unchecked")
    private <L extends K, W extends V> ImmutableMap.Builder<L, W> self()
    {
        return (ImmutableMap.Builder<L, W>) (ImmutableMap.Builder<?, ?>) this;
    }

    private Comparator<?> comparator;
    private final Map<K, V> entries;
    private Ordering ordering;
}
