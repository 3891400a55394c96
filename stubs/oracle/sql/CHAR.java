// Stand-in for the vendor JDBC driver's oracle.sql.CHAR: only the members this program calls.
package oracle.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character data, kept as a Java String.
 */
public class CHAR extends Datum {

    /** The character set of text that names none: Java text is Unicode, so UTF-8. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private final String value;

    /**
     * Java text is Unicode, so the character set changes nothing in the value.
     */
    public CHAR(String value, Charset charset) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() {
        return value;
    }
}
