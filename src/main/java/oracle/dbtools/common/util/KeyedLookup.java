package oracle.dbtools.common.util;

import java.util.Map;
import java.util.Set;

/**
 * A read-only view of values looked up by key, the query half of {@link Map}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface KeyedLookup<K, V> {
    /**
     * @return {@code true} if a value is held for the key.
     */
    boolean containsKey(Object key);

    /**
     * @return the key/value pairs held.
     */
    Set<Map.Entry<K, V>> entrySet();

    /**
     * @return the value held for the key, or {@code null} when there is none.
     */
    V get(Object key);

    /**
     * @return {@code true} when no value is held.
     */
    boolean isEmpty();

    /**
     * @return the keys held.
     */
    Set<K> keySet();

    /**
     * @return the number of keys held.
     */
    int size();
}
