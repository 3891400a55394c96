// Stand-in for the vendor JDBC driver's OracleDatabaseException: only the members this program calls.
package oracle.jdbc;

/**
 * Details of an error raised by the database for a statement: its text and where in it the error
 * was found.
 */
public class OracleDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String sql;

    private final int errorPosition;

    public OracleDatabaseException(String message, String sql, int errorPosition) {
        super(message);
        this.sql = sql;
        this.errorPosition = errorPosition;
    }

    public String getSql() {
        return sql;
    }

    public int getErrorPosition() {
        return errorPosition;
    }
}
