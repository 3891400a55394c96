package oracle.dbtools.plugin.api.json.objects;

/**
 * A JSON object or array held in memory.
 */
public interface JSONNode {
  /**
   * The kind of node.
   *
   * @return the kind
   */
  public Type type();

  /**
   * Determines whether the node holds nothing: an object without properties or
   * an array without values.
   *
   * @return {@code true} if empty
   */
  public boolean isEmpty();

  /**
   * The kinds of node.
   */
  public enum Type {
    /**
     * A {@link JSONArray}.
     */
    ARRAY,
    /**
     * A {@link JSONObject}.
     */
    OBJECT
  }
}
