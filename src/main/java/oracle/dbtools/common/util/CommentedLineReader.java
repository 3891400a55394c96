package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the lines of a text that matter: blank lines, and comment lines (whose first non blank
 * character is {@code #}), are skipped.
 */
public class CommentedLineReader {
    public CommentedLineReader(final Reader reader) {
        // A BufferedReader is reused as is, so no second buffer reads ahead of the caller's
        // reader.
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * @return the next line that is neither blank nor a comment, or {@code null} at the end of
     *         the text
     */
    public String readLine() throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith(COMMENT)) {
                // The line is returned untrimmed, with its leading blanks. Only the check uses the
                // trimmed text.
                return line;
            }
        }
        return null;
    }

    private static final String COMMENT = "#";

    private final BufferedReader reader;
}
