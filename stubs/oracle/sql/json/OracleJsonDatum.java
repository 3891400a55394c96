// Stand-in for the vendor JDBC driver's OracleJsonDatum: only the members this program calls.
package oracle.sql.json;

import oracle.sql.Datum;

/**
 * A value of a JSON column in its binary form.
 */
public class OracleJsonDatum extends Datum {

    private final byte[] bytes;

    public OracleJsonDatum(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The binary form itself, not a copy.
     */
    public byte[] shareBytes() {
        return bytes;
    }

    @Override
    public Object toJdbc() {
        return bytes;
    }

    @Override
    public boolean isConvertibleTo(Class<?> type) {
        return false;
    }
}
