package oracle.dbtools.common.util;

/**
 * A text with named placeholders, written <code>{name}</code>, that are filled in by
 * {@link #encode(String...)}. Braces that do not enclose a name given to
 * {@link #encode(String...)} are left as they are.
 */
public final class Template {
    public Template(final String text) {
        this.text = text;
    }

    /**
     * Fills in the placeholders.
     *
     * @param nameValuePairs alternately the name of a placeholder and its value; a {@code null}
     *                       value fills in nothing
     * @return the text with every placeholder of the given names replaced by its value
     */
    public String encode(final String... nameValuePairs) {
        // Names and values come in pairs, so an odd count would leave a name without a value.
        if (nameValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException("Even number of name value pairs must be provided");
        }
        final StringBuilder b = new StringBuilder(text.length() + 64);
        int start = 0;
        for (int open = text.indexOf('{'); open != -1; open = text.indexOf('{', start)) {
            final int close = text.indexOf('}', open + 1);
            if (close == -1) {
                // A '{' with no later '}' ends the search, and the rest is copied as it is.
                break;
            }
            final String value = value(text.substring(open + 1, close), nameValuePairs);
            if (value == null) {
                // The name is not given, so only the '{' is copied and scanning resumes right
                // after it. In "{a{b}" with b given, the inner "{b}" is still filled in, giving
                // "{a" followed by the value of b.
                b.append(text, start, open + 1);
                start = open + 1;
            } else {
                b.append(text, start, open).append(value);
                start = close + 1;
            }
        }
        b.append(text, start, text.length());
        return b.toString();
    }

    @Override
    public String toString() {
        return text;
    }

    /* the value of the named placeholder, "" for a null value, null when the name is not given */
    private static String value(final String name, final String[] nameValuePairs) {
        // When a name appears twice, the first pair wins.
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            if (name.equals(nameValuePairs[i])) {
                final String value = nameValuePairs[i + 1];
                return value == null ? "" : value;
            }
        }
        return null;
    }

    private final String text;
}
