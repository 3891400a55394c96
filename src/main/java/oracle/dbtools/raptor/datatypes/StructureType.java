package oracle.dbtools.raptor.datatypes;

/**
 * The shape of the values of a {@link DataType}.
 */
public enum StructureType {
    /**
     * A single value: a number, text, date, LOB.
     */
    PRIMITIVE,
    /**
     * Named components, written as an object.
     */
    RECORD,
    /**
     * A sequence of values, written as an array.
     */
    TABLE
}
