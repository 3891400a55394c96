// Stand-in for the vendor JDBC driver's OracleJsonString: only the members this program calls.
package oracle.sql.json;

/**
 * A JSON string.
 */
public interface OracleJsonString extends OracleJsonValue {

    String getString();
}
