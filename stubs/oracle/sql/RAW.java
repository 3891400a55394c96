// Stand-in for the vendor JDBC driver's oracle.sql.RAW: only the members this program calls.
package oracle.sql;

/**
 * Raw bytes.
 */
public class RAW extends Datum {

    private final byte[] value;

    public RAW(byte[] value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    /**
     * Raw bytes read as text are shown in upper-case hexadecimal.
     */
    @Override
    public String stringValue() {
        if (value == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte b : value) {
            text.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            text.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return text.toString();
    }
}
