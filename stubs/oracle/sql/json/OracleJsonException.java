// Stand-in for the vendor JDBC driver's OracleJsonException: only the members this program calls.
package oracle.sql.json;

import jakarta.json.JsonException;

/**
 * An error in reading or writing JSON.
 */
public class OracleJsonException extends JsonException {

    private static final long serialVersionUID = 1L;

    public OracleJsonException(String message) {
        super(message);
    }

    public OracleJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
