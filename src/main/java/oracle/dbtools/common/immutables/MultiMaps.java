/*
 * Declares the factory operations for immutable multimaps. It offers builders that start empty,
 * start case-insensitive, or are seeded from a KeyedLookup or Map. It also offers shortcuts that
 * build directly, an empty instance, and a conversion to an ImmutableMap holding one value per
 * key.
 */
package oracle.dbtools.common.immutables;

import java.util.Map;

import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.plugin.api.collections.MultiMap;

public interface MultiMaps
{
    public <K, V> ImmutableMultiMap.Builder<K, V> builder();

    public <V> ImmutableMultiMap.Builder<String, V> caseInsensitiveBuilder();

    public <K, V> ImmutableMultiMap.Builder<K, V> builder(KeyedLookup<K, V> existing);

    public <K, V> ImmutableMultiMap.Builder<K, V> builder(java.util.Map<K, V> existing);

    public <V> ImmutableMultiMap<String, V> caseInsensitive(MultiMap<String, V> values);

    public <K, V> ImmutableMultiMap<K, V> empty();

    public <K, V> ImmutableMap<K, V> firstValueMap(MultiMap<K, V> map);

    public ImmutableMultiMap<String, String> multiMap(CharSequence... keyValuePairs);

    public <K, V> ImmutableMultiMap<K, V> multiMap(KeyedLookup<K, V> elements);

    public <K, V> ImmutableMultiMap<K, V> multiMap(java.util.Map<K, V> elements);
}
