package oracle.dbtools.common.headers;

/**
 * A value of an HTTP header that may be written as a quoted string (RFC 7230): in quotes, with
 * {@code "} and {@code \} escaped by a {@code \}.
 */
public final class QuotedStringValue {
    private QuotedStringValue(final CharSequence content) {
        this.content = content;
    }

    /**
     * Reads a value: a quoted string is unquoted and unescaped (anything after its closing quote
     * is ignored), any other text is taken as it is.
     */
    public static QuotedStringValue decode(final CharSequence text) {
        // Text that does not start with a quote, including empty text, is kept as given rather
        // than copied.
        if (text.length() == 0 || text.charAt(0) != '"') {
            return new QuotedStringValue(text);
        }
        final StringBuilder content = new StringBuilder(text.length());
        for (int i = 1; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // A backslash takes the next character literally; a backslash that ends the text has
            // nothing to escape and is kept as it is.
            if (c == '\\' && i + 1 < text.length()) {
                content.append(text.charAt(++i));
            } else if (c == '"') {
                // The first unescaped quote ends the value, so "a\"b" x gives a"b; with no closing
                // quote the value runs to the end.
                break;
            } else {
                content.append(c);
            }
        }
        return new QuotedStringValue(content);
    }

    /**
     * @return the text as a quoted string.
     */
    public static String encode(final CharSequence text) {
        // Room for the text and its two quotes; each escape then grows the builder by one.
        final StringBuilder b = new StringBuilder(text.length() + 2);
        b.append('"');
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * @return the value, unquoted.
     */
    public CharSequence content() {
        return content;
    }

    @Override
    public String toString() {
        return encode(content);
    }

    private final CharSequence content;
}
