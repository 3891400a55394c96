package oracle.dbtools.data.readservice;

/**
 * Input that a {@link ReadService} could not read as rows.
 */
public class DataFormatException extends Exception {

    /**
     * @param message what is wrong
     * @param offset where in the input, in characters
     * @param token the text found there
     * @param columnNames the columns being read
     */
    public DataFormatException(String message, int offset, String token, String[] columnNames) {
        super(message);
        this.offset = offset;
        this.token = token;
        // Copied, so later changes to the caller's array are not seen here.
        this.columnNames = columnNames == null ? null : columnNames.clone();
    }

    @Override
    public String getMessage() {
        // For example, offset 17 and token x give "... (at: 17, near: x)"; a null or empty token
        // is left out.
        return super.getMessage() + " (at: " + offset + (token == null || token.isEmpty() ? "" : ", near: " + token) + ")";
    }

    private final String[] columnNames;
    private final int offset;
    private final String token;

    private static final long serialVersionUID = 1L;
}
