package oracle.dbtools.common.util;

import java.util.Map;

/**
 * An immutable list of key value pairs in which a key may occur more than once, iterated in the
 * order the pairs were added.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface MultiAssociativeArray<K, V> extends Iterable<Map.Entry<K, V>>, HasSize {
    /**
     * @return the first value of the key, or {@code null} when the key does not occur
     */
    V get(K key);

    /**
     * @return the distinct keys, in the order they first occur
     */
    Iterable<K> keys();

    /**
     * @return every value of the key, in the order added (none when the key does not occur)
     */
    Iterable<V> values(K key);
}
