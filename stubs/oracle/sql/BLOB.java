// Stand-in for the vendor JDBC driver's oracle.sql.BLOB: only the members this program calls.
package oracle.sql;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * Binary large object: a Datum over the embedded database's own Blob, to which every Blob call goes.
 */
public class BLOB extends Datum implements Blob {

    private final Blob value;

    public BLOB(Blob value) {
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
    public long length() throws SQLException {
        return value.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return value.getBytes(pos, length);
    }

    @Override
    public java.io.InputStream getBinaryStream() throws SQLException {
        return value.getBinaryStream();
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return value.position(pattern, start);
    }

    @Override
    public long position(java.sql.Blob pattern, long start) throws SQLException {
        return value.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return value.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return value.setBytes(pos, bytes, offset, len);
    }

    @Override
    public java.io.OutputStream setBinaryStream(long pos) throws SQLException {
        return value.setBinaryStream(pos);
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
    public java.io.InputStream getBinaryStream(long pos, long length) throws SQLException {
        return value.getBinaryStream(pos, length);
    }
}
