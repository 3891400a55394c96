package oracle.schema.analysis.core;

/**
 * The type of a column in an outline export; the scanner keeps one slot per column.
 */
public enum EssbaseColumnType {
}
