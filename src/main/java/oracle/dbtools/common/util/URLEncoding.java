package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/**
 * Percent-encodes text for use in URLs (RFC 3986), with UTF-8 as the character encoding.
 */
public abstract class URLEncoding {
    private URLEncoding() {
        /* prevent instantiation */
    }

    /**
     * Decodes every percent-encoded octet of the text. A {@code +} is left as it is, so this suits
     * paths as well as query strings that encode spaces as {@code %20}. {@code null} stays
     * {@code null}.
     *
     * @throws IllegalArgumentException when a {@code %} is not followed by two hexadecimal digits
     */
    public static String decode(final String text) {
        if (text == null || text.indexOf('%') == -1) {
            return text;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        final StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '%') {
                // Two hex digits must follow the '%': "a%4" fails here, while "%41" gives "A".
                if (i + 2 >= text.length()) {
                    throw new IllegalArgumentException("Incomplete escape sequence in: " + text);
                }
                final int hi = Character.digit(text.charAt(i + 1), 16);
                final int lo = Character.digit(text.charAt(i + 2), 16);
                if (hi == -1 || lo == -1) {
                    throw new IllegalArgumentException("Illegal escape sequence in: " + text);
                }
                // Octets are collected and decoded together so that a multi-byte character
                // survives: "%C3%A9" decodes as one character, not two.
                bytes.write((hi << 4) | lo);
                i += 2;
            } else {
                // A literal character ends any run of octets, and that run is decoded first to
                // keep the order.
                flush(bytes, b);
                b.append(c);
            }
        }
        flush(bytes, b);
        return b.toString();
    }

    /**
     * Encodes the text as one component of a URL (such as a query parameter name or value):
     * every character but the unreserved ones ({@code A-Z a-z 0-9 - . _ ~}) is percent-encoded.
     * {@code null} stays {@code null}.
     */
    public static String encode(final String text) {
        if (text == null) {
            return null;
        }
        // URLEncoder writes a space as '+', leaves '*' as it is and encodes '~'. These
        // replacements give RFC 3986 form. A '+' in the text is already %2B, so the first replace
        // only touches spaces.
        return URLEncoder.encode(text, Text.defaultCharset()).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    /**
     * Encodes the text as the path of a URL: the characters not allowed in a path segment are
     * percent-encoded, the {@code /} that delimit the segments are kept. {@code null} stays
     * {@code null}.
     */
    public static String encodePath(final String path) {
        if (path == null) {
            return null;
        }
        final StringBuilder b = new StringBuilder(path.length() + 16);
        for (final byte octet : Text.getBytes(path)) {
            final int c = octet & 0xff;
            // Bytes of 0x80 and above are always encoded: read as code points they can be letters,
            // which isLetterOrDigit would accept.
            if (c < 0x80 && (Character.isLetterOrDigit(c) || PATH_CHARACTERS.indexOf(c) != -1)) {
                b.append((char) c);
            } else {
                // c lies in 0..255, so both indexes stay within 0..15. A space gives "%20".
                b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return b.toString();
    }

    private static void flush(final ByteArrayOutputStream bytes, final StringBuilder b) {
        if (bytes.size() > 0) {
            b.append(Text.toString(bytes.toByteArray()));
            bytes.reset();
        }
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /* unreserved, sub-delims, ':', '@' and the segment delimiter '/' */
    private static final String PATH_CHARACTERS = "-._~!$&'()*+,;=:@/";
}
