// Stand-in for the vendor JDBC driver's OracleJsonIntervalDS: only the members this program calls.
package oracle.sql.json;

/**
 * An interval of days to seconds.
 */
public interface OracleJsonIntervalDS extends OracleJsonValue {

    /**
     * The value in ISO-8601 form.
     */
    String getString();
}
