// Stand-in for the vendor JDBC driver's OracleJsonIntervalYM: only the members this program calls.
package oracle.sql.json;

/**
 * An interval of years to months.
 */
public interface OracleJsonIntervalYM extends OracleJsonValue {

    /**
     * The value in ISO-8601 form.
     */
    String getString();
}
