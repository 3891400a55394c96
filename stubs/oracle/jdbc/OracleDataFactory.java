// Stand-in for the vendor JDBC driver's OracleDataFactory: only the members this program calls.
package oracle.jdbc;

/**
 * Builds Java objects from values read from the database; the program only names the type.
 */
public interface OracleDataFactory {
}
