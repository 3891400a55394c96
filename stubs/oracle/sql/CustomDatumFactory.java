// Stand-in for the vendor JDBC driver's oracle.sql.CustomDatumFactory: only the members this program calls.
package oracle.sql;

/**
 * The older form of ORADataFactory.
 */
public interface CustomDatumFactory {
}
