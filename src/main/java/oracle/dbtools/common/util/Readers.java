package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;

/**
 * Recipes for creating {@link Reader}s.
 */
public abstract class Readers {
    private Readers() {
        /* prevent instantiation */
    }

    /**
     * @return a reader over the text; {@code null} text reads as empty.
     */
    public static Reader reader(final CharSequence text) {
        // toString copies the text now, so later changes to a StringBuilder or other mutable
        // sequence are not seen.
        return new StringReader(text == null ? "" : text.toString());
    }
}
