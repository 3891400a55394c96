/*
 * Wraps a JDBC ResultSet so guest code can step through rows with next, read the metadata and read
 * columns as strings. getColumnAsString picks a conversion by JDBC type code: BLOBs become Base64
 * text, CLOBs are read fully into a String, and every other type goes through getString. The three
 * conversion methods carry no HostAccess.Export annotation, unlike the rest.
 */
package oracle.dbtools.connection;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;

import org.graalvm.polyglot.HostAccess;

public class ORDSResultSet {
    private final ResultSet resultSet;

    ORDSResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @HostAccess.Export
    public ORDSResultSetMetaData getMetaData() throws SQLException {
        return new ORDSResultSetMetaData(resultSet.getMetaData());
    }

    @HostAccess.Export
    public boolean next() throws SQLException {
        return resultSet.next();
    }

    @HostAccess.Export
    public void close() throws SQLException {
        resultSet.close();
    }

    @HostAccess.Export
    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    public String getBlob(int columnIndex) throws SQLException {
        Blob blob = resultSet.getBlob(columnIndex);
        if (blob == null) {
            return null;
        }
        // Blob positions start at 1, so reading from 1 for length bytes takes the whole value; a
        // 3-byte blob becomes 4 Base64 characters.
        byte[] bdata = blob.getBytes(1, (int) blob.length());
        byte[] encondedBlob = Base64.getEncoder().encode(bdata);
        String blobToString = new String(encondedBlob);
        return blobToString;
    }

    public String getClob(int columnIndex) throws SQLException, IOException {
        StringBuilder clobToString = new StringBuilder();
        Clob clob = resultSet.getClob(columnIndex);
        if (clob == null) {
            return null;
        }
        try (Reader reader = clob.getCharacterStream()) {
            int c;
            // Reads one character at a time until the stream returns -1; try-with-resources closes
            // the reader even when read throws.
            while ((c = reader.read()) != -1) {
                clobToString.append((char) c);
            }
            return clobToString.toString();
        }
    }

    /**
     * columnType is a java.sql.Types code, such as the one returned by
     * ORDSResultSetMetaData.getColumnType; a null BLOB or CLOB value gives null.
     */
    public String getColumnAsString(int columnIndex, int columnType) throws SQLException, IOException {
        if (columnType == Types.BLOB) {
            return getBlob(columnIndex);
        }
        else if (columnType == Types.CLOB) {
            return getClob(columnIndex);
        }
        else {
            return getString(columnIndex);
        }
    }
}
