// Stand-in for the vendor JDBC driver's oracle.sql.ARRAY: only the members this program calls.
package oracle.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.jdbc.OracleArray;

/**
 * A collection value: a Datum over the embedded database's own Array, to which every Array call
 * goes.
 */
public class ARRAY extends Datum implements OracleArray {

    private final Array value;

    public ARRAY(Array value) {
        this.value = value;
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
    public long[] getLongArray() throws SQLException {
        Object[] elements = (Object[]) value.getArray();
        long[] longs = new long[elements.length];
        for (int i = 0; i < elements.length; i++) {
            longs[i] = ((Number) elements[i]).longValue();
        }
        return longs;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return value.getBaseTypeName();
    }

    @Override
    public int getBaseType() throws SQLException {
        return value.getBaseType();
    }

    @Override
    public Object getArray() throws SQLException {
        return value.getArray();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return value.getArray(map);
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        return value.getArray(index, count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return value.getArray(index, count, map);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return value.getResultSet();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return value.getResultSet(map);
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        return value.getResultSet(index, count);
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return value.getResultSet(index, count, map);
    }

    @Override
    public void free() throws SQLException {
        value.free();
    }
}
