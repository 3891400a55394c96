/*
 * Supplies immutable multimaps through dependency injection. Plain builders come from
 * MultiMapBuilder, presized to the input's size when seeded from a KeyedLookup or Map, while
 * case-insensitive ones come from a CaseInsensitiveMultiMap builder. The shortcuts build straight
 * from these builders. firstValueMap flattens a multimap into an ImmutableMap with one entry per
 * key, carrying over ordering and comparator when the source exposes them.
 */
package oracle.dbtools.common.immutables.impl;

import jakarta.inject.Inject;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class MultiMapsProvider implements MultiMaps
{
    @Inject
    MultiMapsProvider()
    {
        super();
    }

    @Override
    public <K, V> ImmutableMultiMap.Builder<K, V> builder()
    {
        return MultiMapBuilder.newInstance(0);
    }

    @Override
    public <V> ImmutableMultiMap.Builder<String, V> caseInsensitiveBuilder()
    {
        return new CaseInsensitiveMultiMap.Builder<>();
    }

    @Override
    public <K, V> ImmutableMultiMap.Builder<K, V> builder(KeyedLookup<K, V> existing)
    {
        // Size is read first to presize the builder, so a null argument fails here with a
        // NullPointerException before anything is added.
        int size = existing.size();
        return MultiMapBuilder.<K, V>newInstance(size).add(existing);
    }

    @Override
    public <K, V> ImmutableMultiMap.Builder<K, V> builder(java.util.Map<K, V> existing)
    {
        int size = existing.size();
        return MultiMapBuilder.<K, V>newInstance(size).add(existing);
    }

    @Override
    public <V> ImmutableMultiMap<String, V> caseInsensitive(MultiMap<String, V> values)
    {
        return caseInsensitiveBuilder().add(values).build();
    }

    @Override
    public <K, V> ImmutableMultiMap<K, V> empty()
    {
        return builder().build();
    }

    @Override
    public <K, V> ImmutableMap<K, V> firstValueMap(MultiMap<K, V> map)
    {
        // The builder is presized from map.size(), and its ordering and comparator start null;
        // they are set only when the source implements HasOrdering.
        ImmutableMap.Builder<K, V> result = MapBuilder.newInstance(map.size(), null, null);
        if (map instanceof HasOrdering)
        {
            result.ordering(((HasOrdering) map).ordering());
            result.comparator(((HasOrdering) map).comparator());
        }
        // Each key receives the single value that map.get returns for it, so a key holding values
        // a and b yields one entry, and the other value is not carried over.
        for (K key : map.keySet())
        {
            V value = map.get(key);
            result.add(key, value);
        }
        return result.build();
    }

    @Override
    public ImmutableMultiMap<String, String> multiMap(CharSequence... keyValuePairs)
    {
        ImmutableMultiMap.Builder<String, String> map = builder();
        // As in the single-valued map variant, an odd count is rejected up front. The header
        // increment and the in-body increment then consume two arguments per pass, and null keys
        // or values stay null.
        if (keyValuePairs.length % 2 == 1)
        {
            throw new IllegalArgumentException("Even number of key value pairs must be provided");
        }
        for (int i = 0; i < keyValuePairs.length; i++)
        {
            CharSequence key = keyValuePairs[i++];
            CharSequence value = keyValuePairs[i];

            String k = null;
            String v = null;
            if (key != null)
            {
                k = key.toString();
            }
            if (value != null)
            {
                v = value.toString();
            }
            map.add(k, v);
        }
        return map.build();
    }

    @Override
    public <K, V> ImmutableMultiMap<K, V> multiMap(KeyedLookup<K, V> elements)
    {
        // Unlike MapsProvider.map, an input that is already immutable is not returned as is; it is
        // always copied through a new builder.
        return builder(elements).build();
    }

    @Override
    public <K, V> ImmutableMultiMap<K, V> multiMap(java.util.Map<K, V> elements)
    {
        return builder(elements).build();
    }
}
