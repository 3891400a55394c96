/*
 * Holds a multimap as a map from each key to its list of values, and at construction flattens it
 * into one immutable list of key/value entries, key by key in the map's iteration order. Queries
 * about keys go to the map, while size, isEmpty and entries go to the flattened list, so size
 * counts values rather than keys. modify feeds this multimap back into a new MultiMapBuilder.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * An immutable multimap backed by a map of value lists that nothing else modifies. Keys are
 * presented in the order they were first added.
 */
class MultiMapImpl<K, V> implements ImmutableMultiMap<K, V>
{
    MultiMapImpl(Map<K, List<V>> values)
    {
        this.values = values;
        // Example: {a=[1, 2], b=[3]} flattens to (a,1), (a,2), (b,3), so size is 3 while keySet
        // holds 2 keys.
        List<Map.Entry<K, V>> entries = CollectionFactory.list(16);
        for (Map.Entry<K, List<V>> entry : values.entrySet())
        {
            for (V value : entry.getValue())
            {
                entries.add(EntryImpl.newInstance(entry.getKey(), value));
            }
        }
        this.entries = ListImpl.newInstance(entries);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return values.containsKey(key);
    }

    @Override
    public ImmutableCollection<Map.Entry<K, V>> entries()
    {
        return entries;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode use the value map only. Two instances are equal when they have the
        // same keys with equal lists, regardless of key order; the order of values within each
        // list still matters.
        return obj instanceof MultiMapImpl && values.equals(((MultiMapImpl<?, ?>) obj).values);
    }

    @Override
    public V get(Object key)
    {
        List<V> list = values.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
        // Reads the flattened list, so a key whose list is empty contributes no entries and
        // doesn't make the multimap non-empty.
        return entries.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public Map<K, List<V>> map()
    {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public ImmutableMultiMap.Builder<K, V> modify()
    {
        // Passes size(), the entry count, as the builder's capacity hint, which can exceed the
        // number of keys.
        return MultiMapBuilder.<K, V>newInstance(size()).add(this);
    }

    @Override
    public int size()
    {
        return entries.size();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }

    @Override
    public Collection<V> values(K key)
    {
        List<V> list = values.get(key);
        // An absent key gives an empty list rather than null.
        return list == null ? Collections.<V>emptyList() : list;
    }

    private final ImmutableCollection<Map.Entry<K, V>> entries;
    private final Map<K, List<V>> values;
}
