// Stand-in for the vendor JDBC driver's OracleJsonArray: only the members this program calls.
package oracle.sql.json;

import java.util.List;

/**
 * A JSON array.
 */
public interface OracleJsonArray extends OracleJsonValue, List<OracleJsonValue> {
}
