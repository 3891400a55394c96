// Stand-in for the vendor JDBC driver's oracle.sql.Datum: only the members this program calls.
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * A value of a database column type. This stand-in keeps the value as the plain Java object that the
 * embedded database takes and gives, so a Datum can be bound or read back through standard JDBC.
 */
public abstract class Datum {

    protected Datum() {
    }

    /**
     * The value as the standard JDBC object the embedded database takes when the Datum is bound.
     */
    public abstract Object toJdbc() throws SQLException;

    /**
     * Whether {@link #stringValue()} gives the value as text.
     */
    public boolean isConvertibleTo(Class<?> type) {
        return String.class == type;
    }

    public String stringValue() throws SQLException {
        Object value = toJdbc();
        return value == null ? null : value.toString();
    }

    public Reader characterStreamValue() throws SQLException {
        String text = stringValue();
        return text == null ? null : new StringReader(text);
    }

    @Override
    public String toString() {
        try {
            return String.valueOf(stringValue());
        } catch (SQLException e) {
            return getClass().getSimpleName();
        }
    }
}
