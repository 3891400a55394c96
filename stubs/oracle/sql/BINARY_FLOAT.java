// Stand-in for the vendor JDBC driver's oracle.sql.BINARY_FLOAT: only the members this program calls.
package oracle.sql;

/**
 * An IEEE float number.
 */
public class BINARY_FLOAT extends Datum {

    private final float value;

    public BINARY_FLOAT(float value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return Float.valueOf(value);
    }
}
