package oracle.dbtools.plugin.api.types;

/**
 * Classifies a type as one of the primitive types, or as a reference type.
 */
public enum Primitive {
  BOOLEAN(boolean.class, Boolean.class),
  BYTE(byte.class, Byte.class),
  CHAR(char.class, Character.class),
  DOUBLE(double.class, Double.class),
  FLOAT(float.class, Float.class),
  INT(int.class, Integer.class),
  LONG(long.class, Long.class),
  /**
   * Any type that is not primitive.
   */
  REFERENCE(null, null),
  SHORT(short.class, Short.class),
  VOID(void.class, Void.class);

  /**
   * Both are null only for REFERENCE, which valueOf and isPrimitive rely on.
   */
  private final Class<?> type;
  private final Class<?> wrapperType;

  private Primitive(Class<?> type, Class<?> wrapperType) {
    this.type = type;
    this.wrapperType = wrapperType;
  }

  /**
   * Indicates whether this is a primitive type.
   *
   * @return {@code false} for {@link #REFERENCE}, {@code true} otherwise
   */
  public boolean isPrimitive() {
    return REFERENCE != this;
  }

  /**
   * The primitive type, for example {@code int.class}.
   *
   * @return the primitive type, {@code null} for {@link #REFERENCE}
   */
  @SuppressWarnings("unchecked")
  public <T> Class<T> type() {
    return (Class<T>) type;
  }

  /**
   * The wrapper type of the primitive type, for example {@code Integer.class}.
   *
   * @return the wrapper type, {@code null} for {@link #REFERENCE}
   */
  @SuppressWarnings("unchecked")
  public <T> Class<T> wrapperType() {
    return (Class<T>) wrapperType;
  }

  /**
   * Classifies a type.
   *
   * @param type the type
   *
   * @return the primitive type, or {@link #REFERENCE} for any other type
   */
  public static Primitive valueOf(Class<?> type) {
    for (Primitive primitive : values()) {
      // The null check stops REFERENCE, whose type is null, from matching a null argument. Null
      // and every reference type, wrappers included, fall through to REFERENCE; for example
      // Integer.class gives REFERENCE, int.class gives INT.
      if (primitive.type != null && primitive.type == type) {
        return primitive;
      }
    }
    return REFERENCE;
  }
}
