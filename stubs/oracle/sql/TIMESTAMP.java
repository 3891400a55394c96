// Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMP: only the members this program calls.
package oracle.sql;

import java.sql.Timestamp;

/**
 * A database TIMESTAMP, held as a java.sql.Timestamp.
 */
public class TIMESTAMP extends Datum {

    private final Timestamp value;

    public TIMESTAMP(Timestamp value) {
        this.value = value;
    }

    /**
     * Text in the JDBC escape form {@code yyyy-[m]m-[d]d hh:mm:ss[.f...]}.
     */
    public TIMESTAMP(String value) {
        this(Timestamp.valueOf(value.trim()));
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
