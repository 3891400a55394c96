package oracle.schema.analysis.core;

/**
 * The data type a column takes from the forms of its values: numbers, dates, times, booleans,
 * text, empty columns, columns of error values only, and ids out of the type array.
 */
public enum ColumnType {
    INTEGER,
    FLOAT,
    DATE,
    TIME,
    BOOLEAN,
    TEXT,
    EMPTY,
    UNKNOWN,
    OUT_OF_RANGE
}
