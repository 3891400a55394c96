package oracle.dbtools.plugin.api.json.objects;

/**
 * An immutable JSON array. Its values are {@link CharSequence strings},
 * {@link Number numbers}, {@link Boolean booleans}, {@link JSONNode nodes} or
 * {@code null}.
 */
public interface JSONArray extends JSONNode {
  /**
   * The values of the array, in order.
   *
   * @return the values
   */
  public Iterable<Object> values();

  /**
   * Builds a {@link JSONArray}.
   */
  public interface Builder {
    /**
     * Appends a value.
     *
     * @param value the value
     *
     * @return this builder
     *
     * @throws IllegalArgumentException if the value has no JSON form
     */
    public Builder add(Object value);

    /**
     * Appends {@code null}.
     *
     * @return this builder
     */
    public Builder addNull();

    /**
     * Creates the array.
     *
     * @return the array
     */
    public JSONArray build();
  }
}
