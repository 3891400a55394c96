package oracle.schema.analysis.util;

/**
 * Two values kept together, such as a connection and its statement.
 */
public class Pair<K, V> {
    /**
     * Both references are fixed at construction. Without equals or hashCode, two pairs with equal
     * parts are still distinct keys.
     */
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
