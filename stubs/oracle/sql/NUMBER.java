// Stand-in for the vendor JDBC driver's oracle.sql.NUMBER: only the members this program calls.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A database NUMBER, held as a BigDecimal.
 */
public class NUMBER extends Datum {

    private final BigDecimal value;

    public NUMBER(int value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(double value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    /**
     * Any Number; its decimal text is kept exactly.
     */
    public NUMBER(Number value) {
        this.value = value == null ? null
                : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() {
        return value == null ? null : value.toPlainString();
    }

    public BigDecimal bigDecimalValue() throws SQLException {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public int intValue() {
        return value.intValue();
    }

    public int compareTo(NUMBER other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NUMBER && value.compareTo(((NUMBER) other).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }
}
