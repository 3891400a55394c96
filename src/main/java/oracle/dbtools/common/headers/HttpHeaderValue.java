package oracle.dbtools.common.headers;

import java.nio.charset.StandardCharsets;

/**
 * The value of an HTTP header made of parameters separated by {@code "; "}, such as
 * {@code error="invalid_token"; error_description*=UTF-8''...} or a {@code Set-Cookie} value.
 */
public final class HttpHeaderValue {
    private HttpHeaderValue(final String text) {
        this.text = text;
    }

    /**
     * @return a builder of a header value.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the parameters of a header value, in order.
     */
    public static final class Builder {
        private Builder() {
        }

        /**
         * @return the header value of the parameters added.
         */
        public HttpHeaderValue build() {
            return new HttpHeaderValue(text.toString());
        }

        /**
         * Adds a parameter whose value is encoded as RFC 8187 describes ({@code name*=UTF-8''value},
         * the value percent-encoded), so it may hold any character.
         *
         * @return this builder
         */
        public Builder extendedParameter(final String name, final String value) {
            final StringBuilder encoded = new StringBuilder("UTF-8''");
            // The value must not be null. Each UTF-8 byte is encoded on its own, so a character
            // outside ASCII becomes several percent escapes.
            for (final byte octet : value.getBytes(StandardCharsets.UTF_8)) {
                // The mask turns the signed byte into 0 to 255; é, UTF-8 C3 A9, gives octets 0xC3
                // and 0xA9, written "%C3%A9".
                final int c = octet & 0xff;
                // The c < 0x80 test is needed because Character.isLetterOrDigit also accepts code
                // points such as 0xE9; without it such bytes would be written unescaped.
                if (c < 0x80 && (Character.isLetterOrDigit(c) || ATTR_CHARACTERS.indexOf(c) != -1)) {
                    encoded.append((char) c);
                } else {
                    encoded.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
                }
            }
            // The "*" marks the parameter as extended: extendedParameter("title", "a b") adds
            // title*=UTF-8''a%20b.
            return append(name + "*", encoded.toString());
        }

        /**
         * Adds a parameter without value, such as {@code Secure}.
         *
         * @return this builder
         */
        public Builder noValueParameter(final String name) {
            return append(name, null);
        }

        /**
         * Adds a parameter whose value is written as a quoted string ({@code "} and {@code \}
         * escaped).
         *
         * @return this builder
         */
        public Builder parameter(final String name, final String value) {
            return append(name, QuotedStringValue.encode(value));
        }

        @Override
        public String toString() {
            return text.toString();
        }

        /**
         * Adds a parameter whose value is written as is.
         *
         * @return this builder
         */
        public Builder unquotedParameter(final String name, final String value) {
            // A null value gives "name=" with an empty value, unlike noValueParameter, which
            // writes no "=".
            return append(name, value == null ? "" : value);
        }

        private Builder append(final String name, final String value) {
            // The separator goes only between parameters, so an empty builder builds an empty
            // value.
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(name);
            if (value != null) {
                text.append('=').append(value);
            }
            return this;
        }

        private final StringBuilder text = new StringBuilder();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof HttpHeaderValue && text.equals(((HttpHeaderValue) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

    /* the attr-char of RFC 8187 other than letters and digits */
    private static final String ATTR_CHARACTERS = "!#$&+-.^_`|~";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String text;
}
