// Stand-in for the vendor JDBC driver's oracle.sql.INTERVALDS: only the members this program calls.
package oracle.sql;

import java.time.Duration;

/**
 * An INTERVAL DAY TO SECOND, held as a Duration.
 */
public class INTERVALDS extends Datum {

    private final Duration value;

    public INTERVALDS(Duration value) {
        this.value = value;
    }

    /**
     * The embedded database has no interval type; the value travels as its ISO-8601 text.
     */
    @Override
    public Object toJdbc() {
        return value == null ? null : value.toString();
    }
}
