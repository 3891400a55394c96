// Stand-in for the vendor JDBC driver's OracleJsonDate: only the members this program calls.
package oracle.sql.json;

import java.time.LocalDateTime;

/**
 * A date (with a time of day).
 */
public interface OracleJsonDate extends OracleJsonValue {

    /**
     * The value in ISO-8601 form.
     */
    String getString();

    LocalDateTime getLocalDateTime();
}
