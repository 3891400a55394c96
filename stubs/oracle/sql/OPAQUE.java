// Stand-in for the vendor JDBC driver's oracle.sql.OPAQUE: only the members this program calls.
package oracle.sql;

/**
 * A value of an opaque type, held as its bytes.
 */
public class OPAQUE extends Datum {

    private final byte[] value;

    public OPAQUE(byte[] value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
