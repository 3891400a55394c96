/*
 * Checked failure of an encoder, such as BASE64Encoding given null data.
 */
package oracle.dbtools.util.encoding;

/**
 * Data could not be encoded.
 */
public class EncodingException extends Exception {

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
