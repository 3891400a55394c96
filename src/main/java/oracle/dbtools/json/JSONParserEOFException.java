package oracle.dbtools.json;

/**
 * The JSON text ended before the value it holds was complete.
 */
public class JSONParserEOFException extends IllegalStateException {

    /**
     * Extends IllegalStateException, so it is unchecked and made through JSONParser.eof.
     */
    JSONParserEOFException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
