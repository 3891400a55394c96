package oracle.dbtools.common.immutables.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * An immutable multimap whose keys are matched ignoring case. Keys keep the case they were first
 * added with, and the order they were first added in.
 */
final class CaseInsensitiveMultiMap<V> extends MultiMapImpl<String, V>
{
    /**
     * Takes the built map as is. Its keys already carry the case they were first added with, so
     * each key indexes itself.
     */
    private CaseInsensitiveMultiMap(Map<String, List<V>> values)
    {
        super(values);
        // Assigned only after super(values) returns, so the superclass constructor must not reach
        // the lookups that use it.
        keys = index();
        for (String key : values.keySet())
        {
            keys.put(key, key);
        }
    }

    /**
     * Collects the entries of a case-insensitive multimap: values added for keys that match
     * ignoring case accumulate under the case the key was first added with.
     */
    static final class Builder<V> extends MultiMapBuilder<String, V>
    {
        Builder()
        {
            super(0);
        }

        @Override
        public <L extends String, W extends V> ImmutableMultiMap.Builder<L, W> add(String key, V value)
        {
            // Finding "ACCEPT" when "Accept" came first yields "Accept", so values for both
            // spellings collect under "Accept".
            String existing = keys.get(key);
            if (existing == null)
            {
                keys.put(key, key);
                existing = key;
            }
            return super.add(existing, value);
        }

        @Override
        public <L extends String, W extends V> ImmutableMultiMap.Builder<L, W> clear()
        {
            // Both maps are cleared together, so no index entry is left pointing at a removed key.
            keys.clear();
            return super.clear();
        }

        @Override
        public V get(Object key)
        {
            return key instanceof String ? super.get(keys.get(key)) : null;
        }

        @Override
        public <L extends String, W extends V> ImmutableMultiMap.Builder<L, W> remove(Object key)
        {
            if (key instanceof String)
            {
                // The index gives the stored case, which the superclass map needs because it
                // matches keys exactly.
                String existing = keys.remove(key);
                if (existing != null)
                {
                    super.remove(existing);
                }
            }
            return self();
        }

        @Override
        ImmutableMultiMap<String, V> newMultiMap(Map<String, List<V>> values)
        {
            return new CaseInsensitiveMultiMap<>(values);
        }

        private final Map<String, String> keys = index();
    }

    @Override
    public boolean containsKey(Object key)
    {
        // The instanceof test also rules out null and non-strings, which the case-insensitive
        // comparator can't compare.
        return key instanceof String && keys.containsKey(key);
    }

    @Override
    public V get(Object key)
    {
        return key instanceof String ? super.get(keys.get(key)) : null;
    }

    @Override
    public ImmutableMultiMap.Builder<String, V> modify()
    {
        // Entries are re-added through the case-insensitive add, so the builder starts with the
        // stored case of each key.
        return new Builder<V>().add(this);
    }

    @Override
    public Collection<V> values(String key)
    {
        // A null key is passed on without going through the index, whose comparator can't compare
        // null.
        return super.values(key == null ? null : keys.get(key));
    }

    /**
     * Maps a key, in any case, to the case it was first added with.
     */
    private static Map<String, String> index()
    {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private final Map<String, String> keys;
}
