package oracle.dbtools.data.readservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads delimited text, for example comma separated values: the first line holds the column names,
 * each further line a row. A value may be enclosed, to hold delimiters and line ends; within it the
 * right enclosure written twice stands for itself. An empty value that is not enclosed is null.
 * Empty lines are skipped.
 */
public class ReadServiceDelimited extends ReadServiceBase {

    /**
     * Nothing is read here; start wraps the input in a reader.
     */
    protected ReadServiceDelimited(InputStream inputStream, ReadParmsDelimitedAPI parms) {
        this.inputStream = inputStream;
        this.parms = parms;
    }

    /**
     * @return a builder of services reading delimited text
     */
    public static ReadService.Builder builder() {
        return new Builder();
    }

    @Override
    public void close() {
        try {
            // The reader is null until start, so closing a service never started does nothing.
            // Closing the reader also closes the input stream.
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int getColumnCount() {
        // 0 until getColumnNames has read the first line.
        return columnNames == null ? 0 : columnNames.length;
    }

    /**
     * Reads the first line, when not yet read.
     */
    @Override
    public String[] getColumnNames() throws DataFormatException {
        // The first line is read only once. Later calls, even after rows were read, give the same
        // names.
        if (columnNames == null) {
            final List<String> names = record();
            if (names == null) {
                throw new DataFormatException("No column names", offset, "", null);
            }
            columnNames = names.toArray(new String[0]);
        }
        // A copy, so callers can't change the names kept.
        return columnNames.clone();
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean hasMoreRows() {
        // Skips line ends, and with them empty lines, then pushes the first other character back.
        // A trailing line end alone is therefore not taken for a row.
        try {
            int c = read();
            while (c != -1 && lineEnd(c)) {
                c = read();
            }
            if (c != -1) {
                unread(c);
            }
            return c != -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void open() {
        // the input is opened by start
    }

    @Override
    public Object[] readline() throws DataFormatException {
        final List<String> values = record();
        if (values == null) {
            throw new DataFormatException("No more rows", offset, "", columnNames);
        }
        // Counted only for rows returned, so hasMoreRows(limit) compares the limit with rows
        // actually read.
        rowsRead++;
        // Values may be null, for empty values that are not enclosed.
        return values.toArray(new String[0]);
    }

    @Override
    public void start() {
        try {
            // Each start makes a new reader and resets the names, offset and count. A delimiter,
            // enclosure or line end is pushed back whole when it does not match, so none may be
            // longer than PUSHBACK (64).
            reader = new PushbackReader(new InputStreamReader(inputStream, parms.getEncoding()), PUSHBACK);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        columnNames = null;
        offset = 0;
        rowsRead = 0;
    }

    /**
     * Reads the values of one line; an empty line before the end of the input is skipped.
     *
     * @return the values, null at the end of the input
     */
    private List<String> record() throws DataFormatException {
        // With no delimiter, a line is never split and gives one value.
        final String delimiter = parms.getDelimiter() == null ? "" : parms.getDelimiter();
        final String left = parms.getEnclosureLeft();
        final String right = parms.getEnclosureRight();
        try {
            int c = read();
            while (c != -1 && lineEnd(c)) {
                c = read();
            }
            if (c == -1) {
                return null;
            }
            // The offset of the first character of the line. offset - start counts the characters
            // read for this record: line end, matched delimiters and enclosures included, skipped
            // empty lines not.
            final int start = offset - 1;
            final List<String> values = new ArrayList<>();
            StringBuilder value = new StringBuilder();
            boolean enclosed = false;
            boolean wasEnclosed = false;
            for (; ; c = read()) {
                // With a maximum of 10, a line of 10 characters fails if a line end follows,
                // because that line end is the 11th character read. It passes only when it ends
                // the input.
                if (parms.getLineMax() > 0 && offset - start > parms.getLineMax()) {
                    throw new DataFormatException("Line longer than: " + parms.getLineMax(), offset, value.toString(), columnNames);
                }
                if (enclosed) {
                    // End of input inside an enclosure is an error, not a shortened value.
                    if (c == -1) {
                        throw new DataFormatException("No closing enclosure", offset, value.toString(), columnNames);
                    }
                    if (matches(c, right)) {
                        // With doubling, "a""b" gives a"b. Without doubling, the first right
                        // enclosure always closes the value.
                        if (parms.isEnclosureRightDouble()) {
                            final int next = read();
                            if (matches(next, right)) {
                                value.append(right);
                                continue;
                            }
                            // End of input is not pushed back; the next read gives it again.
                            if (next != -1) {
                                unread(next);
                            }
                        }
                        // Characters after the closing enclosure, up to the delimiter, join the
                        // same value: "ab"c gives abc.
                        enclosed = false;
                    } else {
                        // Delimiters and line ends inside an enclosure are kept as read, \r\n as
                        // two characters.
                        value.append((char) c);
                    }
                } else if (c == -1 || lineEnd(c)) {
                    // The last value is always added, so a line with n delimiters gives n+1
                    // values, and a trailing delimiter gives a final null.
                    values.add(value(value, wasEnclosed));
                    return values;
                } else if (!isEmpty(left) && value.length() == 0 && !wasEnclosed && matches(c, left)) {
                    enclosed = true;
                    wasEnclosed = true;
                } else if (!delimiter.isEmpty() && matches(c, delimiter)) {
                    values.add(value(value, wasEnclosed));
                    value = new StringBuilder();
                    wasEnclosed = false;
                } else {
                    value.append((char) c);
                }
            }
        } catch (IOException e) {
            // A read failure becomes a format error at the offset reached.
            throw new DataFormatException(e.getMessage(), offset, "", columnNames);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Whether a character ends a line; the rest of a line end of more than one character is
     * consumed.
     */
    private boolean lineEnd(int c) throws IOException {
        final String lineEnd = parms.getLineEnd();
        if (isEmpty(lineEnd)) {
            // With no line end set, \r, \n and \r\n each end a line. The \n after \r is consumed,
            // so \r\n counts as one line end.
            if (c == '\r') {
                final int next = read();
                if (next != '\n' && next != -1) {
                    unread(next);
                }
                return true;
            }
            return c == '\n';
        }
        return matches(c, lineEnd);
    }

    /**
     * Whether the character read, and those after it, are the text; if so they are consumed,
     * otherwise those after it are left to read (the character read is the caller's).
     */
    private boolean matches(int c, String text) throws IOException {
        // For example, with text "||" and input "|x": x is read, does not match, and is pushed
        // back. The first | stays consumed and is the caller's.
        if (c == -1 || c != text.charAt(0)) {
            return false;
        }
        final int[] read = new int[text.length()];
        int i = 1;
        for (; i < text.length(); i++) {
            read[i] = read();
            if (read[i] != text.charAt(i)) {
                break;
            }
        }
        if (i == text.length()) {
            return true;
        }
        // Pushed back last first, so they are read again in their first order. The character that
        // did not match is included.
        for (int j = i; j >= 1; j--) {
            if (read[j] != -1) {
                unread(read[j]);
            }
        }
        return false;
    }

    private int read() throws IOException {
        final int c = reader.read();
        if (c != -1) {
            // offset counts characters, not bytes. End of input doesn't move it, and unread moves
            // it back, so it always points at the next character.
            offset++;
        }
        return c;
    }

    private void unread(int c) throws IOException {
        reader.unread(c);
        offset--;
    }

    private static String value(StringBuilder value, boolean wasEnclosed) {
        // "" enclosed gives the empty string; nothing at all gives null.
        return value.length() == 0 && !wasEnclosed ? null : value.toString();
    }

    /**
     * Builds {@link ReadServiceDelimited}s.
     */
    protected static class Builder implements ReadService.Builder {

        @Override
        public ReadService build() {
            // Parameters of another kind, or none, are replaced by default delimited parameters.
            final ReadParmsDelimitedAPI delimited = parms instanceof ReadParmsDelimitedAPI ? (ReadParmsDelimitedAPI) parms
                    : new ReadParmsDelimitedAPI.Builder().build();
            return new ReadServiceDelimited(inputStream, delimited);
        }

        @Override
        public Builder inputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        @Override
        public Builder parms(ReadParmsAPI parms) {
            this.parms = parms;
            return this;
        }

        /**
         * Messages are not given by this service, so the locales are not kept.
         */
        @Override
        public Builder responseLocales(Iterable<Locale> responseLocales) {
            return this;
        }

        private InputStream inputStream;
        private ReadParmsAPI parms;
    }

    private String[] columnNames;
    private final InputStream inputStream;
    private int offset;
    private final ReadParmsDelimitedAPI parms;
    private PushbackReader reader;

    private static final String FORMAT = "csv";
    private static final int PUSHBACK = 64;
    private static final String TYPE = "delimited";
}
