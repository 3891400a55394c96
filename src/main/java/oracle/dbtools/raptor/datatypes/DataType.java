package oracle.dbtools.raptor.datatypes;

/**
 * A database type: how its values are held in Java, bound to statements, and written as text.
 * Made by {@link DataTypeFactory#getDataType(java.sql.Connection, TypeMetadata)}.
 */
public interface DataType {

    /**
     * Makes a value of this type.
     *
     * @param value the value as read from the database or a statement, its text (for example
     *            from a request body), or null for the null value
     * @return the value
     * @throws DataTypeIllegalArgumentException if the value is not one of this type
     */
    DataValue getDataValue(Object value);

    /**
     * @return the name of the built-in type, without precision, for example {@code VARCHAR2}
     */
    String getBaseDataTypeString();

    /**
     * Makes the binding of a value of this type to a statement.
     *
     * @param <P> the kind of binding
     * @param context what the bindings of the statement share
     * @param param where the value is bound
     * @return the binding
     */
    @SuppressWarnings("rawtypes")
    <P extends DataBinding> BindingStrategy<?, P> getBind(BindContext context, P param);

    /**
     * @return the names of the components of a {@link StructureType#RECORD}, in order; none for
     *         other types
     */
    Iterable<String> getComponentNames();

    /**
     * @return the name of the type as the database gives it
     */
    String getDataTypeString();

    /**
     * @return how the text of the values is carried in a document
     */
    EncodeAs getEncodeAs();

    /**
     * @param valueType the form of the values
     * @return the {@link java.sql.Types} code values are bound and registered with
     */
    int getSqlDataType(ValueType valueType);

    /**
     * StructDataType, made for Types.STRUCT, answers RECORD, though its values have no named
     * components.
     */
    StructureType getStructureType();

    /**
     * The metadata the type was made from. DataTypeFactory caches types per connection under this
     * metadata, so two equal descriptions on one connection share one data type.
     */
    TypeMetadata getTypeMetadata();

    /**
     * @return whether values are bound or read only with a connection at hand (LOBs, cursors)
     */
    boolean requiresConnection();

    /**
     * @return whether values of this type can be bound and written; user-defined object and
     *         collection types can't
     */
    boolean isSupported();
}
