// Stand-in for the vendor JDBC driver's oracle.sql.BINARY_DOUBLE: only the members this program calls.
package oracle.sql;

/**
 * An IEEE double number.
 */
public class BINARY_DOUBLE extends Datum {

    private final double value;

    public BINARY_DOUBLE(double value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return Double.valueOf(value);
    }
}
