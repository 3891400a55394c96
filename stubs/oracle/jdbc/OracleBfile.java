// Stand-in for the vendor JDBC driver's OracleBfile: only the members this program calls.
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A locator of a file held by the database server.
 */
public interface OracleBfile {

    String getDirAlias() throws SQLException;

    String getName() throws SQLException;

    /**
     * Opens the file for reading.
     */
    void openFile() throws SQLException;

    /**
     * Closes the file opened by {@link #openFile()}.
     */
    void closeFile() throws SQLException;

    /**
     * @return the content of the file.
     */
    InputStream getBinaryStream() throws SQLException;

    /**
     * @return the size of the file in bytes.
     */
    long length() throws SQLException;
}
