// Stand-in for the vendor JDBC driver's oracle.sql.ROWID: only the members this program calls.
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.RowId;

/**
 * A row address, as the embedded database's RowId gives it.
 */
public class ROWID extends Datum {

    private final RowId value;

    public ROWID(RowId value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() {
        return value == null ? null : new String(value.getBytes(), StandardCharsets.ISO_8859_1);
    }
}
