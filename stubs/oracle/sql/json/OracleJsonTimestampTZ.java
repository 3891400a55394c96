// Stand-in for the vendor JDBC driver's OracleJsonTimestampTZ: only the members this program calls.
package oracle.sql.json;

import java.time.OffsetDateTime;

/**
 * A timestamp with time zone.
 */
public interface OracleJsonTimestampTZ extends OracleJsonValue {

    /**
     * The value in ISO-8601 form.
     */
    String getString();

    OffsetDateTime getOffsetDateTime();
}
