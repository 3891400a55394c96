package oracle.dbtools.raptor.datatypes;

/**
 * How the text of a value is carried in a document.
 */
public enum EncodeAs {
    /**
     * As the value's own text, quoted where the document needs it.
     */
    DEFAULT,
    /**
     * The value's text is itself JSON, and is embedded as JSON structure.
     */
    JSON
}
