// Stand-in for the vendor JDBC driver's oracle.sql.INTERVALYM: only the members this program calls.
package oracle.sql;

import java.time.Period;

/**
 * An INTERVAL YEAR TO MONTH, held as a Period.
 */
public class INTERVALYM extends Datum {

    private final Period value;

    public INTERVALYM(Period value) {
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
