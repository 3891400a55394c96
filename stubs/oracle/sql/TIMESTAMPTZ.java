// Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPTZ: only the members this program calls.
package oracle.sql;

import java.sql.Timestamp;
import java.time.OffsetDateTime;

/**
 * A TIMESTAMP WITH TIME ZONE, held as an OffsetDateTime.
 */
public class TIMESTAMPTZ extends Datum {

    /**
     * Only a fixed offset is kept here, unlike the driver's TIMESTAMPTZ, which can also hold a
     * named region zone.
     */
    private final OffsetDateTime value;

    public TIMESTAMPTZ(OffsetDateTime value) {
        this.value = value;
    }

    /**
     * The embedded database has no zoned timestamp, so the instant is bound as a Timestamp.
     */
    @Override
    public Object toJdbc() {
        return value == null ? null : Timestamp.from(value.toInstant());
    }

    @Override
    public String stringValue() {
        return value == null ? null : value.toString();
    }
}
