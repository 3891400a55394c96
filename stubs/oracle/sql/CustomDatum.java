// Stand-in for the vendor JDBC driver's oracle.sql.CustomDatum: only the members this program calls.
package oracle.sql;

/**
 * The older form of ORAData: a Java object that turns itself into a Datum.
 */
public interface CustomDatum {
}
