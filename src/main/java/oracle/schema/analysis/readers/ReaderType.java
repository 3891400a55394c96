package oracle.schema.analysis.readers;

/**
 * The source a reader takes its rows from.
 */
public enum ReaderType {
    /**
     * A reader reports one of these through getReaderType.
     */
    READER_CSV,
    READER_XLS,
    READER_XLSX,
    READER_SMART_XLSX,
    READER_ESSBASE,
    READER_JDBC
}
