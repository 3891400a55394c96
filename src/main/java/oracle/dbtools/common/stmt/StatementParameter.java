package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Immutable parameter. The physical type and datatype live in the wrapped DataIdentifier, and the
 * logical type is kept separately.
 */
public class StatementParameter extends StatementParameterBase {

  private final DataIdentifier dataIdentifier;

  private final Class<?> logicalType;

  private final ParameterAccess access;

  private final boolean defaulted;

  private StatementParameter(final DataIdentifier dataIdentifier, final Class<?> logicalType, final ParameterAccess access, final boolean defaulted) {
    this.dataIdentifier = dataIdentifier;
    this.logicalType = logicalType;
    this.access = access;
    this.defaulted = defaulted;
  }

  @Override
  public final ParameterAccess access() {
    return this.access;
  }

  @Override
  public final String name() {
    return this.dataIdentifier.name();
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append("[");
    b.append(name());
    b.append(", ");
    b.append(access());
    b.append(", ");
    b.append(type());
    b.append(", ");
    b.append(defaulted());
    b.append("]");
    return b.toString();
  }

  @Override
  public final Class<?> type() {
    return this.dataIdentifier.type();
  }

  @Override
  public final Class<?> logicalType() {
    return this.logicalType;
  }

  @Override
  public final DataType datatype() {
    return this.dataIdentifier.datatype();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean defaulted() {
    return this.defaulted;
  }

  @Override
  public final Statement.Parameter.Builder modify() {
    return new Builder(this.dataIdentifier.modify())
      .access(this.access)
      .type(this.logicalType, this.dataIdentifier.type())
      .defaulted(this.defaulted)
      ;
  }

  private static Class<?> lookupPhysicalType(final Class<?> logicalType) {
    if (logicalType != null) {
      final PhysicalType physicalType = logicalType.getAnnotation(PhysicalType.class);
      if (physicalType != null) {
        return physicalType.value();
      }
    }
    return logicalType;
  }

  /**
   * Returns a new builder for an empty statement parameter instance.
   *
   * @return new builder. Never null.
   */
  public static Statement.Parameter.Builder builder() {
    return new Builder();
  }

  /**
   * Returns a new builder for this type initialized to the state of <code>parameter</code>.
   *
   * @param parameter other parameter. Must not be null.
   * @return new builder initialized to the state of <code>parameter</code>. Never null.
   */
  public static Statement.Parameter.Builder builder(final Statement.Parameter parameter) {
    return new Builder(parameter);
  }

  /**
   * Returns a new builder for this type initialized to the state of <code>parameter</code>.
   *
   * @param parameter other parameter. Must not be null.
   * @param access new access direction. Must not be null.
   *
   * @return new builder initialized to the state of <code>parameter</code>. Never null.
   */
  public static Statement.Parameter.Builder builder(final Statement.Parameter parameter, final ParameterAccess access) {
    return builder(parameter).access(access);
  }

  private static class Builder implements Statement.Parameter.Builder {

    private final DataIdentifier.Builder dataIdentifierBuilder;

    private Class<?> logicalType;

    private ParameterAccess access;

    private boolean defaulted;

    private Builder(final DataIdentifier.Builder dataIdentifierBuilder) {
      this.dataIdentifierBuilder = dataIdentifierBuilder;
    }

    private Builder() {
      this(DataIdentifierImpl.builder());
    }

    /**
     * Order matters: a non-null datatype set after the class types clears the logical type again.
     */
    private Builder(final Statement.Parameter existing) {
      this();
      name(existing.name());
      type(existing.logicalType(), existing.type());
      type(existing.datatype());
      access(existing.access());
      defaulted(existing.defaulted());
    }

    @Override
    public Statement.Parameter build() {
      // A missing access becomes IN.
      return new StatementParameter(this.dataIdentifierBuilder.build(), this.logicalType, this.access == null ? ParameterAccess.IN : this.access,
          this.defaulted);
    }

    @Override
    public Builder name(final String name) {
      this.dataIdentifierBuilder.name(name);
      return this;
    }

    @Override
    public Builder access(final ParameterAccess access) {
      this.access = access;
      return this;
    }

    @Override
    public Builder type(final Class<?> logicalType) {
      return type(logicalType, lookupPhysicalType(logicalType));
    }

    @Override
    public Builder type(final Class<?> logicalType, final Class<?> physicalType) {
      this.dataIdentifierBuilder.type(physicalType);
      this.logicalType = logicalType;
      return this;
    }

    /*
     * (non-Javadoc)
     *
     * @see oracle.dbtools.common.stmt.DataIdentifier.Builder#type(oracle.dbtools.raptor.datatypes.DataType)
     */
    @Override
    public Builder type(final DataType datatype) {
      // A non-null datatype clears the logical type, so logicalType() then returns null. A null
      // datatype leaves it as is.
      this.dataIdentifierBuilder.type(datatype);
      if (datatype != null) {
        // If client calls type(DataType) after providing a physical type, that will override.
        this.logicalType = null;
      }
      return this;
    }

    @Override
    public Builder defaulted(final boolean defaulted) {
      this.defaulted = defaulted;
      return this;
    }
  }
}
