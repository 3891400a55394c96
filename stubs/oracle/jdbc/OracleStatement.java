// Stand-in for the vendor JDBC driver's OracleStatement: only the members this program calls.
package oracle.jdbc;

import java.sql.Statement;

/**
 * A statement of the driver.
 */
public interface OracleStatement extends Statement {
}
