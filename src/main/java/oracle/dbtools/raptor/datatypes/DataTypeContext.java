package oracle.dbtools.raptor.datatypes;

/**
 * What a {@link DataType} works within: the factory that makes the data types of its parts.
 */
public interface DataTypeContext {

    /**
     * @return the factory
     */
    DataTypeFactory getDataTypeFactory();
}
