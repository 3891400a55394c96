/*
 * Supplies immutable maps through dependency injection. Plain builders start empty with insertion
 * ordering and no comparator, and the seeded builders and map shortcuts add their input to such a
 * builder before building. Case-insensitive maps go through a CaseInsensitiveMap builder instead.
 * The map overloads skip copying when their input already is an ImmutableMap.
 */
package oracle.dbtools.common.immutables.impl;

import jakarta.inject.Inject;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class MapsProvider implements Maps
{
    @Inject
    MapsProvider()
    {
        super();
    }

    @Override
    public <K, V> ImmutableMap.Builder<K, V> builder()
    {
        return MapBuilder.newInstance(0, Ordering.INSERTION, null);
    }

    @Override
    public <K, V> ImmutableMap.Builder<K, V> builder(ImmutableMap<K, V> existing)
    {
        // The cast routes the argument to the Map overload, so its entries are added to a new
        // builder rather than the instance being reused.
        return builder((Map<K, V>) existing);
    }

    @Override
    public <K, V> ImmutableMap.Builder<K, V> builder(KeyedLookup<K, V> existing)
    {
        return builder().add(existing);
    }

    @Override
    public <K, V> ImmutableMap.Builder<K, V> builder(Map<K, V> existing)
    {
        return builder().add(existing);
    }

    @Override
    public <V> ImmutableMap<String, V> caseInsensitive(ImmutableMap<String, V> values)
    {
        return caseInsensitiveBuilder().add(values).build();
    }

    @Override
    public <V> ImmutableMap<String, V> caseInsensitive(KeyedLookup<String, V> values)
    {
        return caseInsensitiveBuilder().add(values).build();
    }

    @Override
    public <V> ImmutableMap<String, V> caseInsensitive(Map<String, V> values)
    {
        return caseInsensitiveBuilder().add(values).build();
    }

    @Override
    public <K, V> ImmutableMap<K, V> empty()
    {
        return builder().build();
    }

    @Override
    public <K, V> ImmutableMap.ImmutableEntry<K, V> entry(K key, V value)
    {
        return EntryImpl.newInstance(key, value);
    }

    @Override
    public ImmutableMap<String, String> map(CharSequence... keyValuePairs)
    {
        ImmutableMap.Builder<String, String> map = builder();
        // An odd count would leave the last key without a value, so the whole call is rejected
        // before anything is added. An empty array passes and yields an empty map.
        if (keyValuePairs.length % 2 == 1)
        {
            throw new IllegalArgumentException("Even number of key value pairs must be provided");
        }
        // The index advances twice per pass, once in the body and once in the header, so four
        // arguments are read as indices 0,1 and then 2,3.
        for (int i = 0; i < keyValuePairs.length; i++)
        {
            CharSequence key = keyValuePairs[i++];
            CharSequence value = keyValuePairs[i];

            String k = null;
            String v = null;
            // A null key or value stays null rather than becoming text, and is handed to the
            // builder as such.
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
    public <K, V> ImmutableMap<K, V> map(KeyedLookup<K, V> elements)
    {
        // An ImmutableMap is returned unchanged without copying; any other input is copied through
        // a new builder.
        if (elements instanceof ImmutableMap)
        {
            return (ImmutableMap<K, V>) elements;
        }
        return builder(elements).build();
    }

    @Override
    public <K, V> ImmutableMap<K, V> map(Map<K, V> elements)
    {
        if (elements instanceof ImmutableMap)
        {
            return (ImmutableMap<K, V>) elements;
        }
        return builder(elements).build();
    }

    private <V> ImmutableMap.Builder<String, V> caseInsensitiveBuilder()
    {
        return new CaseInsensitiveMap.Builder<V>();
    }
}
