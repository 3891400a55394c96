// Stand-in for the vendor JDBC driver's OracleJsonObject: only the members this program calls.
package oracle.sql.json;

import java.util.Map;

/**
 * A JSON object: its members by name, in the order they were added.
 */
public interface OracleJsonObject extends OracleJsonValue, Map<String, OracleJsonValue> {

    /**
     * The string value of the member.
     *
     * @throws ClassCastException when the member is not a string
     */
    String getString(String key);

    /**
     * Sets the member to a string; the previous value, or null.
     */
    OracleJsonValue put(String key, String value);
}
