package oracle.dbtools.plugin.api.json;

/**
 * A token of a JSON document: the start or end of an object or array, the
 * name of a property, or a value.
 */
public interface JSONToken {
  /**
   * The kind of token.
   *
   * @return the kind
   */
  public Type type();

  /**
   * The value of a {@link Type#BOOLEAN_VALUE} token.
   *
   * @return the value
   *
   * @throws IllegalStateException for any other kind of token
   */
  public boolean booleanValue();

  /**
   * The value of a {@link Type#NUMERIC_VALUE} token.
   *
   * @return the value
   *
   * @throws IllegalStateException for any other kind of token
   */
  public Number numberValue();

  /**
   * The name of a {@link Type#PROPERTY_NAME} token.
   *
   * @return the property name
   *
   * @throws IllegalStateException for any other kind of token
   */
  public String propertyName();

  /**
   * The value of a {@link Type#STRING_VALUE} token, unescaped.
   *
   * @return the value
   *
   * @throws IllegalStateException for any other kind of token
   */
  public String stringValue();

  /**
   * The kinds of token.
   */
  public enum Type {
    /**
     * {@code true} or {@code false}.
     */
    BOOLEAN_VALUE,
    /**
     * {@code ]}
     */
    END_ARRAY,
    /**
     * <code>}</code>
     */
    END_OBJECT,
    /**
     * {@code null}
     */
    NULL_VALUE,
    /**
     * A number.
     */
    NUMERIC_VALUE,
    /**
     * The name of an object's property.
     */
    PROPERTY_NAME,
    /**
     * {@code [}
     */
    START_ARRAY,
    /**
     * <code>{</code>
     */
    START_OBJECT,
    /**
     * A string.
     */
    STRING_VALUE
  }
}
