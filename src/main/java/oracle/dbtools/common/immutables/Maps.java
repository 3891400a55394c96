/*
 * Declares the factory operations for immutable maps: builders that start empty or from an
 * existing map, lookup or immutable map, direct copies, single immutable entries, an empty map,
 * and copies with String keys matched ignoring case. Each builder overload pairs with a copy
 * overload, so a caller either copies as is or starts a builder to edit first.
 */
package oracle.dbtools.common.immutables;

import java.util.Map;

import oracle.dbtools.common.util.KeyedLookup;

/**
 * Factory for immutable maps, either built directly or copied from lookups and maps, including
 * case-insensitive variants.
 */
public interface Maps
{
    public <K, V> ImmutableMap.Builder<K, V> builder();

    public <K, V> ImmutableMap.Builder<K, V> builder(ImmutableMap<K, V> existing);

    public <K, V> ImmutableMap.Builder<K, V> builder(KeyedLookup<K, V> existing);

    public <K, V> ImmutableMap.Builder<K, V> builder(Map<K, V> existing);

    public <V> ImmutableMap<String, V> caseInsensitive(ImmutableMap<String, V> values);

    public <V> ImmutableMap<String, V> caseInsensitive(KeyedLookup<String, V> values);

    public <V> ImmutableMap<String, V> caseInsensitive(Map<String, V> values);

    public <K, V> ImmutableMap<K, V> empty();

    public <K, V> ImmutableMap.ImmutableEntry<K, V> entry(K key, V value);

    /**
     * Takes keys and values as character sequences and yields a map of strings.
     */
    public ImmutableMap<String, String> map(CharSequence... keyValuePairs);

    public <K, V> ImmutableMap<K, V> map(KeyedLookup<K, V> elements);

    public <K, V> ImmutableMap<K, V> map(Map<K, V> elements);
}
