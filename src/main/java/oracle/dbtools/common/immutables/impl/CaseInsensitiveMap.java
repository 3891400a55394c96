/*
 * Provides an immutable String-keyed map whose lookups ignore case, together with its builder. The
 * builder and the map each keep two structures: an entries map keyed by the casing each key was
 * first added with, in insertion order, and an index, a case-insensitive TreeMap, from any casing
 * of a key to that first casing. Every add, get, containsKey and remove first resolves the key
 * through the index, then works on the entries with the resolved key. build copies both
 * structures, so the builder can go on being used after it.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

/**
 * An immutable map whose keys are matched ignoring case. Keys keep the case they were first added
 * with, and the order they were first added in.
 */
final class CaseInsensitiveMap<V> extends MapImpl<String, V>
{
    private CaseInsensitiveMap(Map<String, V> entries, Map<String, String> keys)
    {
        // Insertion order and no comparator, since the entries arrive already in first-added order
        // from the builder's LinkedHashMap.
        super(entries, Ordering.INSERTION, null);
        this.keys = keys;
    }

    /**
     * Collects the entries of a case-insensitive map: an entry whose key matches one already held
     * replaces its value.
     */
    static final class Builder<V> implements ImmutableMap.Builder<String, V>
    {
        Builder()
        {
        }

        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> add(ImmutableMap<? extends String, ? extends V> entries)
        {
            // An ImmutableMap is a Map, so this goes through the Map overload, which adds each
            // entry one at a time and so merges keys that differ only by case.
            return this.<L, W>add((Map<? extends String, ? extends V>) entries);
        }

        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> add(String key, V value)
        {
            // For example, after add("Name", 1), add("NAME", 2) resolves to "Name" and replaces
            // its value, leaving the one entry "Name" -> 2 in its first position, as a
            // LinkedHashMap keeps the position of a key that is put again.
            String existing = keys.get(key);
            if (existing == null)
            {
                keys.put(key, key);
                existing = key;
            }
            entries.put(existing, value);
            return self();
        }

        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> add(KeyedLookup<? extends String, ? extends V> entries)
        {
            if (entries != null)
            {
                for (Map.Entry<? extends String, ? extends V> entry : entries.entrySet())
                {
                    add(entry.getKey(), entry.getValue());
                }
            }
            return self();
        }

        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> add(Map<? extends String, ? extends V> entries)
        {
            if (entries != null)
            {
                for (Map.Entry<? extends String, ? extends V> entry : entries.entrySet())
                {
                    add(entry.getKey(), entry.getValue());
                }
            }
            return self();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <L extends String, W extends V> ImmutableMap<L, W> build()
        {
            // A fresh index and a fresh entries map, so later changes to this builder never reach
            // the built map.
            Map<String, String> keys = index();
            keys.putAll(this.keys);
            return (ImmutableMap<L, W>) new CaseInsensitiveMap<>(new LinkedHashMap<>(entries), keys);
        }

        /**
         * The keys are always matched ignoring case, in insertion order, so the comparator is
         * ignored.
         */
        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> comparator(Comparator<?> comparator)
        {
            return self();
        }

        @Override
        public boolean containsKey(Object key)
        {
            // A null or non-String key gives false without reaching the index, whose
            // case-insensitive comparator would throw on it.
            return key instanceof String && keys.containsKey(key);
        }

        @Override
        public int size()
        {
            return entries.size();
        }

        @Override
        public V get(Object key)
        {
            // An unknown key resolves to null, which gives a null value.
            return key instanceof String ? entries.get(keys.get(key)) : null;
        }

        @Override
        public boolean isEmpty()
        {
            return entries.isEmpty();
        }

        /**
         * The keys are always matched ignoring case, in insertion order, so the ordering is
         * ignored.
         */
        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> ordering(Ordering ordering)
        {
            return self();
        }

        @Override
        public <L extends String, W extends V> ImmutableMap.Builder<L, W> remove(Object key)
        {
            if (key instanceof String)
            {
                // Removing from the index returns the stored casing, which is the key the entries
                // map needs: remove("NAME") drops the entry stored under "Name".
                String existing = keys.remove(key);
                if (existing != null)
                {
                    entries.remove(existing);
                }
            }
            return self();
        }

        @SuppressWarnings("unchecked")
        private <L extends String, W extends V> ImmutableMap.Builder<L, W> self()
        {
            // The double cast through wildcards returns this same builder under the caller's type
            // arguments.
            return (ImmutableMap.Builder<L, W>) (ImmutableMap.Builder<?, ?>) this;
        }

        private final Map<String, V> entries = new LinkedHashMap<>();
        private final Map<String, String> keys = index();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return key instanceof String && keys.containsKey(key);
    }

    @Override
    public V get(Object key)
    {
        // The map holds the same first-casing keys as its builder, so a lookup resolves through
        // the index before reaching the underlying map.
        return key instanceof String ? super.get(keys.get(key)) : null;
    }

    @Override
    public ImmutableMap.Builder<String, V> modify()
    {
        // Adding every entry back through a new builder rebuilds its index from the stored
        // casings, in their order.
        return new Builder<V>().add((Map<String, V>) this);
    }

    /**
     * Maps a key, in any case, to the case it was first added with.
     */
    private static Map<String, String> index()
    {
        // Keys equal under String.CASE_INSENSITIVE_ORDER, such as "id" and "ID", share one slot.
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Filled by build and not changed afterwards.
     */
    private final Map<String, String> keys;
}
