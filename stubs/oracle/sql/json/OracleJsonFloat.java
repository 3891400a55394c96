// Stand-in for the vendor JDBC driver's OracleJsonFloat: only the members this program calls.
package oracle.sql.json;

/**
 * An IEEE float number.
 */
public interface OracleJsonFloat extends OracleJsonNumber {

    float floatValue();
}
