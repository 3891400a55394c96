// Stand-in for the vendor JDBC driver's oracle.sql.ORADataFactory: only the members this program calls.
package oracle.sql;

/**
 * Builds an ORAData from a Datum read from the database.
 */
public interface ORADataFactory {
}
