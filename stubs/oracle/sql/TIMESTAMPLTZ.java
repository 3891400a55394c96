// Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPLTZ: only the members this program calls.
package oracle.sql;

import java.sql.Timestamp;

/**
 * A TIMESTAMP WITH LOCAL TIME ZONE: an instant shown in the session's zone, held as a Timestamp.
 */
public class TIMESTAMPLTZ extends Datum {

    private final Timestamp value;

    public TIMESTAMPLTZ(Timestamp value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
