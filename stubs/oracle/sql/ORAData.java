// Stand-in for the vendor JDBC driver's oracle.sql.ORAData: only the members this program calls.
package oracle.sql;

/**
 * A Java object that turns itself into a Datum for binding.
 */
public interface ORAData {
}
