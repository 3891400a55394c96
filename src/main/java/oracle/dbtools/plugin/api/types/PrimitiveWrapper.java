package oracle.dbtools.plugin.api.types;

/**
 * Classifies a type as the wrapper of one of the primitive types, or as
 * another type.
 */
public enum PrimitiveWrapper {
  BOOLEAN(Primitive.BOOLEAN),
  BYTE(Primitive.BYTE),
  CHAR(Primitive.CHAR),
  DOUBLE(Primitive.DOUBLE),
  FLOAT(Primitive.FLOAT),
  INT(Primitive.INT),
  LONG(Primitive.LONG),
  /**
   * Any type that is not a primitive wrapper.
   */
  NONE(Primitive.REFERENCE),
  SHORT(Primitive.SHORT),
  VOID(Primitive.VOID);

  private final Primitive primitive;

  private PrimitiveWrapper(Primitive primitive) {
    this.primitive = primitive;
  }

  /**
   * Indicates whether this is a primitive wrapper type.
   *
   * @return {@code false} for {@link #NONE}, {@code true} otherwise
   */
  public boolean isWrapper() {
    return NONE != this;
  }

  /**
   * The primitive type that this type wraps.
   *
   * @return the primitive, {@link Primitive#REFERENCE} for {@link #NONE}
   */
  public Primitive primitive() {
    return primitive;
  }

  /**
   * Classifies a type.
   *
   * @param type the type
   *
   * @return the wrapper, or {@link #NONE} for any other type
   */
  public static PrimitiveWrapper valueOf(Class<?> type) {
    for (PrimitiveWrapper wrapper : values()) {
      // isWrapper skips NONE, whose wrapper type is null, so a null argument yields NONE. Example:
      // Integer.class gives INT, int.class gives NONE.
      if (wrapper.isWrapper() && wrapper.primitive.wrapperType() == type) {
        return wrapper;
      }
    }
    return NONE;
  }
}
