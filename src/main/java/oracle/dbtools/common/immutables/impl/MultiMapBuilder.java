/*
 * Collects key/value pairs for an immutable multimap, keeping each key's values in a list held in
 * a LinkedHashMap, so keys keep the order they were first added. The add overloads for maps, keyed
 * lookups and multimaps all go through add(key, value), and set removes the key's list before
 * adding. build copies each list into an unmodifiable list in a fresh map and hands that map to
 * newMultiMap, so later changes to the builder don't reach a built multimap. The type parameters
 * on each method let a caller narrow the builder's types through the unchecked cast in self.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Collects the entries of an immutable multimap.
 */
class MultiMapBuilder<K, V> implements ImmutableMultiMap.Builder<K, V>
{
    MultiMapBuilder(int size)
    {
        // The capacity is at least 16 even for a size of zero or less; a negative size passed
        // straight through would make the LinkedHashMap constructor throw.
        values = new LinkedHashMap<>(Math.max(size, 16));
    }

    static <K, V> ImmutableMultiMap.Builder<K, V> newInstance(int size)
    {
        return new MultiMapBuilder<>(size);
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> add(K key, V value)
    {
        // The first value for a key creates its list with room for two, and later values append,
        // so duplicates are kept: add("a", 1) twice leaves a -> [1, 1].
        List<V> list = values.get(key);
        if (list == null)
        {
            list = CollectionFactory.list(2);
            values.put(key, list);
        }
        list.add(value);
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> add(KeyedLookup<? extends K, ? extends V> entries)
    {
        if (entries != null)
        {
            for (Map.Entry<? extends K, ? extends V> entry : entries.entrySet())
            {
                add(entry.getKey(), entry.getValue());
            }
        }
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> add(Map<? extends K, ? extends V> entries)
    {
        if (entries != null)
        {
            for (Map.Entry<? extends K, ? extends V> entry : entries.entrySet())
            {
                add(entry.getKey(), entry.getValue());
            }
        }
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> add(MultiMap<? extends K, ? extends V> entries)
    {
        if (entries != null)
        {
            for (Map.Entry<? extends K, ? extends V> entry : entries.entries())
            {
                add(entry.getKey(), entry.getValue());
            }
        }
        return self();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <L extends K, W extends V> ImmutableMultiMap<L, W> build()
    {
        // Both the outer map and each list are copied, so the built multimap shares nothing
        // mutable with this builder. No list here is ever empty, because add always appends and
        // remove drops the whole key.
        Map<K, List<V>> copy = new LinkedHashMap<>(Math.max(values.size(), 16));
        for (Map.Entry<K, List<V>> entry : values.entrySet())
        {
            List<V> list = CollectionFactory.list(entry.getValue().size());
            list.addAll(entry.getValue());
            copy.put(entry.getKey(), Collections.unmodifiableList(list));
        }
        return (ImmutableMultiMap<L, W>) newMultiMap(copy);
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> clear()
    {
        values.clear();
        return self();
    }

    @Override
    public V get(Object key)
    {
        List<V> list = values.get(key);
        // Returns the first value added under the key, or null both when the key is absent and
        // when that first value was itself null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    @Override
    public int size()
    {
        // Counts keys, not values: a -> [1, 2] gives 1.
        return values.size();
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> remove(Object key)
    {
        values.remove(key);
        return self();
    }

    @Override
    public <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> set(K key, V value)
    {
        // Removing first makes set replace every earlier value for the key with just this one. It
        // also moves the key to the end of the key order, because the LinkedHashMap re-inserts it.
        remove(key);
        return this.<L, W>add(key, value);
    }

    /**
     * Creates the multimap of the values collected.
     */
    ImmutableMultiMap<K, V> newMultiMap(Map<K, List<V>> values)
    {
        // The method is not private, so a subclass in the package can override it to build a
        // different multimap from the copied map.
        return new MultiMapImpl<>(values);
    }

    @SuppressWarnings("unchecked")
    <L extends K, W extends V> ImmutableMultiMap.Builder<L, W> self()
    {
        // Casting through the wildcard type lets the compiler accept the change of type arguments;
        // the same object is returned.
        return (ImmutableMultiMap.Builder<L, W>) (ImmutableMultiMap.Builder<?, ?>) this;
    }

    /**
     * Each key maps to a mutable list of its values, in the order they were added.
     */
    final Map<K, List<V>> values;
}
