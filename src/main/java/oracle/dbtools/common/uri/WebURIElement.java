package oracle.dbtools.common.uri;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The elements of a URI, each normalizing its text (RFC 3986): the scheme and host are lower
 * cased, and in the other elements the characters they may not hold are percent-encoded (a
 * {@code %} already followed by two hexadecimal digits is kept as an encoded octet).
 * {@code null} stays {@code null}.
 */
public enum WebURIElement {
    SCHEME(null),
    SCHEME_SPECIFIC_PART(Characters.PCHAR + "/?[]#"),
    HOST(null),
    PATH(Characters.PCHAR + "/"),
    QUERY(Characters.PCHAR + "/?"),
    FRAGMENT(Characters.PCHAR + "/?");

    WebURIElement(final String allowed) {
        this.allowed = allowed;
    }

    /**
     * @return the text normalized for this element.
     */
    public String normalize(final String text) {
        if (text == null) {
            return null;
        }
        // SCHEME and HOST have no allowed set; they are only lower cased and never
        // percent-encoded.
        if (allowed == null) {
            return text.toLowerCase(Locale.ROOT);
        }
        final StringBuilder b = new StringBuilder(text.length() + 8);
        // Encoding works on UTF-8 octets, so one non-ASCII character becomes several escapes, e.g.
        // 'é' gives "%C3%A9".
        final byte[] octets = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < octets.length; ++i) {
            final int c = octets[i] & 0xff;
            // Only the '%' is written here; the two hex digits are letters or digits, so the next
            // passes copy them unchanged.
            if (c == '%' && i + 2 < octets.length && isHex(octets[i + 1]) && isHex(octets[i + 2])) {
                b.append('%');
            } else if (c < 0x80 && (Character.isLetterOrDigit(c) || allowed.indexOf(c) != -1)) {
                b.append((char) c);
            } else {
                // Upper-case hex, e.g. a space (0x20) becomes "%20".
                b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return b.toString();
    }

    private static boolean isHex(final byte octet) {
        return Character.digit((char) (octet & 0xff), 16) != -1;
    }

    /* the characters of a path segment other than letters and digits: unreserved, sub-delims, ':' and '@' */
    private static final class Characters {
        static final String PCHAR = "-._~!$&'()*+,;=:@";
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String allowed;
}
