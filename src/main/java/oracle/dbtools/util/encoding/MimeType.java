package oracle.dbtools.util.encoding;

/**
 * The kind of text an encoder writes.
 */
public enum MimeType {
    /**
     * Plain text: the encoded data as one run of characters, with no line breaks.
     */
    MIME_TEXT
}
