// Stand-in for the vendor JDBC driver's internal driver.OracleConnection: only the members this program calls.
package oracle.jdbc.driver;

/**
 * The driver's connection under its internal package name.
 */
public interface OracleConnection extends oracle.jdbc.OracleConnection {
}
