package oracle.dbtools.common.util;

import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Encodes HTML form data ({@code application/x-www-form-urlencoded}).
 */
public abstract class Forms {
    private Forms() {
        /* prevent instantiation */
    }

    /**
     * Encodes the name value pairs, for example {@code [(a, 1), (b, x y)]} gives
     * {@code "a=1&b=x+y"}. A pair with a {@code null} value gives only its name.
     */
    public static String encode(final Iterator<? extends Pair<String, String>> fields) {
        final StringBuilder b = new StringBuilder();
        while (fields.hasNext()) {
            final Pair<String, String> field = fields.next();
            // The & separator goes before every pair except the first.
            if (b.length() > 0) {
                b.append('&');
            }
            // URLEncoder turns spaces into + and escapes & and =, so a name or value can never
            // split a pair.
            b.append(URLEncoder.encode(field.first(), Text.defaultCharset()));
            if (field.second() != null) {
                b.append('=').append(URLEncoder.encode(field.second(), Text.defaultCharset()));
            }
        }
        return b.toString();
    }
}
