package oracle.dbtools.plugin.api.collections;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that may hold several values for a key, for example the parameters of
 * a URI or the headers of a HTTP message. Keys keep the order they were first
 * added in, and the values of a key keep the order they were added in.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface MultiMap<K, V> {
  /**
   * Determines whether the map holds a key.
   *
   * @param key the key
   *
   * @return {@code true} if the key has at least one value
   */
  public boolean containsKey(Object key);

  /**
   * All key-value pairs, a key with several values giving several pairs.
   *
   * @return the entries
   */
  public Iterable<Map.Entry<K, V>> entries();

  /**
   * The first value of a key.
   *
   * @param key the key
   *
   * @return the first value, or {@code null} if the key is absent
   */
  public V get(Object key);

  /**
   * Determines whether the map holds no entries.
   *
   * @return {@code true} if empty
   */
  public boolean isEmpty();

  /**
   * The distinct keys.
   *
   * @return the keys
   */
  public Set<K> keySet();

  /**
   * A view of the map as a {@link Map} from each key to its values.
   *
   * @return the map
   */
  public Map<K, List<V>> map();

  /**
   * The number of key-value pairs.
   *
   * @return the number of entries
   */
  public int size();

  /**
   * The values of a key.
   *
   * @param key the key
   *
   * @return the values, empty if the key is absent
   */
  public Collection<V> values(K key);
}
