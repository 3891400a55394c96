package oracle.dbtools.raptor.datatypes;

/**
 * The text forms that a {@link DataValue} can be written in.
 */
public enum StringType {
    /**
     * The form of REST services: numbers in plain notation, dates and timestamps in ISO 8601 in
     * UTC, binary data in Base64.
     */
    REST
}
