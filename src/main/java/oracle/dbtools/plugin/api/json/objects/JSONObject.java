package oracle.dbtools.plugin.api.json.objects;

/**
 * An immutable JSON object. Its property values are
 * {@link CharSequence strings}, {@link Number numbers},
 * {@link Boolean booleans}, {@link JSONNode nodes} or {@code null}.
 */
public interface JSONObject extends JSONNode {
  /**
   * The value of a property.
   *
   * @param propertyName the property name
   *
   * @return the value, or {@code null} if it is {@code null} or absent
   */
  public Object get(String propertyName);

  /**
   * The names of the properties, in order.
   *
   * @return the property names
   */
  public Iterable<String> propertyNames();

  /**
   * Builds a {@link JSONObject}.
   */
  public interface Builder {
    /**
     * Adds a property.
     *
     * @param propertyName the property name
     * @param value the value
     *
     * @return this builder
     *
     * @throws IllegalArgumentException if the value has no JSON form
     */
    public Builder add(String propertyName, Object value);

    /**
     * Adds a property whose value is {@code null}.
     *
     * @param propertyName the property name
     *
     * @return this builder
     */
    public Builder addNull(String propertyName);

    /**
     * Creates the object.
     *
     * @return the object
     */
    public JSONObject build();
  }
}
