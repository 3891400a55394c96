// Stand-in for the vendor JDBC driver's oracle.sql.DATE: only the members this program calls.
package oracle.sql;

import java.sql.Timestamp;

/**
 * A database DATE: a date with a time of day to the second.
 */
public class DATE extends Datum {

    /**
     * Fractional seconds are kept here, unlike the driver's DATE, which holds time only to the
     * whole second.
     */
    private final Timestamp value;

    public DATE(Timestamp value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
