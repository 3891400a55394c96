// Stand-in for the vendor JDBC driver's OracleJsonDecimal: only the members this program calls.
package oracle.sql.json;

/**
 * A decimal number, with the Java type it was made from when it was made from an int or a long.
 */
public interface OracleJsonDecimal extends OracleJsonNumber {

    /**
     * The Java type a decimal number was made from.
     */
    enum TargetType {
        INT, LONG, DECIMAL
    }

    /**
     * The type the number was made from, or null for a number read from JSON text that is not a
     * whole number.
     */
    TargetType getTargetType();
}
