package oracle.dbtools.json;

/**
 * The errors raised when JSON tokens are not in the order JSON requires.
 */
public final class JSONParser {

    private JSONParser() {
    }

    /**
     * The JSON text ended early.
     *
     * @param expected what was expected instead of the end
     * @return the exception to throw
     */
    public static JSONParserEOFException eof(CharSequence... expected) {
        return new JSONParserEOFException(message("EOF", expected));
    }

    /**
     * A token came where it may not; for example error("x", "{", "[") gives
     * "Expected one of: <<{,[>> but got: <<x>>".
     *
     * @param actual the token found
     * @param expected the tokens that may come there
     * @return the exception to throw
     */
    public static IllegalStateException error(CharSequence actual, CharSequence... expected) {
        return new IllegalStateException(message(actual, expected));
    }

    private static String message(CharSequence actual, CharSequence... expected) {
        final StringBuilder b = new StringBuilder("Expected one of: <<");
        for (int i = 0; i < expected.length; i++) {
            b.append(expected[i]);
            if (i < expected.length - 1) {
                b.append(",");
            }
        }
        b.append(">> but got: <<");
        b.append(actual);
        b.append(">>");
        return b.toString();
    }
}
