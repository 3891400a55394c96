// Stand-in for the vendor JDBC driver's oracle.sql.STRUCT: only the members this program calls.
package oracle.sql;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

import oracle.jdbc.OracleConnection;

/**
 * An object-type value: a Datum over a java.sql.Struct and the connection it came from.
 */
public class STRUCT extends Datum implements Struct {

    private final Struct value;

    private final OracleConnection connection;

    public STRUCT(Struct value, OracleConnection connection) {
        this.value = value;
        this.connection = connection;
    }

    /**
     * The attributes, each as the Datum of its value (null stays null).
     */
    public Datum[] getOracleAttributes() throws SQLException {
        Object[] attributes = value.getAttributes();
        Datum[] datums = new Datum[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            datums[i] = Datums.datum(attributes[i], connection);
        }
        return datums;
    }

    public OracleConnection getOracleConnection() {
        return connection;
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public boolean isConvertibleTo(Class<?> type) {
        return false;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return value.getSQLTypeName();
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        return value.getAttributes();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        return value.getAttributes(map);
    }
}
