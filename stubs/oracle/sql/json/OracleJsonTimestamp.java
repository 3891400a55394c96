// Stand-in for the vendor JDBC driver's OracleJsonTimestamp: only the members this program calls.
package oracle.sql.json;

import java.time.LocalDateTime;

/**
 * A timestamp without time zone.
 */
public interface OracleJsonTimestamp extends OracleJsonValue {

    /**
     * The value in ISO-8601 form.
     */
    String getString();

    LocalDateTime getLocalDateTime();
}
