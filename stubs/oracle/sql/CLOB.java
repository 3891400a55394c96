// Stand-in for the vendor JDBC driver's oracle.sql.CLOB: only the members this program calls.
package oracle.sql;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Character large object: a Datum over the embedded database's own Clob, to which every Clob call
 * goes.
 */
public class CLOB extends Datum implements Clob {

    /** Duration of a temporary LOB that lives as long as the session (the stand-in's own code). */
    public static final int DURATION_SESSION = 1;

    private final Clob value;

    public CLOB(Clob value) {
        this.value = value;
    }

    /**
     * A new empty CLOB of the connection. The embedded database keeps its LOBs until they are freed
     * or the connection closes, so the cache flag and the duration change nothing there.
     */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB(conn.createClob());
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() throws SQLException {
        long length = value.length();
        return value.getSubString(1, (int) length);
    }

    @Override
    public java.io.Reader characterStreamValue() throws SQLException {
        return value.getCharacterStream();
    }

    @Override
    public long length() throws SQLException {
        return value.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return value.getSubString(pos, length);
    }

    @Override
    public java.io.Reader getCharacterStream() throws SQLException {
        return value.getCharacterStream();
    }

    @Override
    public java.io.InputStream getAsciiStream() throws SQLException {
        return value.getAsciiStream();
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return value.position(searchstr, start);
    }

    @Override
    public long position(java.sql.Clob searchstr, long start) throws SQLException {
        return value.position(searchstr, start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return value.setString(pos, str);
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return value.setString(pos, str, offset, len);
    }

    @Override
    public java.io.OutputStream setAsciiStream(long pos) throws SQLException {
        return value.setAsciiStream(pos);
    }

    @Override
    public java.io.Writer setCharacterStream(long pos) throws SQLException {
        return value.setCharacterStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        value.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        value.free();
    }

    @Override
    public java.io.Reader getCharacterStream(long pos, long length) throws SQLException {
        return value.getCharacterStream(pos, length);
    }
}
