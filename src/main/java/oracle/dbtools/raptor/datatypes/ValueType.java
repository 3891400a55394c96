package oracle.dbtools.raptor.datatypes;

/**
 * The Java forms that a {@link DataValue} can be had in.
 */
public enum ValueType {
    /**
     * The form the value was made from, or read from the database in.
     */
    DEFAULT,
    /**
     * The form the database driver works with, as bound to or read from statements.
     */
    DATUM,
    /**
     * The standard JDBC form: String, BigDecimal, Timestamp, Boolean, byte[], Clob, Blob,
     * ResultSet.
     */
    JDBC
}
