// Stand-in for the vendor JDBC driver's OracleJsonDouble: only the members this program calls.
package oracle.sql.json;

/**
 * An IEEE double number.
 */
public interface OracleJsonDouble extends OracleJsonNumber {
}
