// Stand-in for the vendor JDBC driver's oracle.sql.BFILE: only the members this program calls.
package oracle.sql;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.jdbc.OracleBfile;

/**
 * A locator of a file held by the database server: a directory alias and a file name.
 */
public class BFILE extends Datum implements OracleBfile {

    private final String dirAlias;

    private final String name;

    public BFILE(String dirAlias, String name) {
        this.dirAlias = dirAlias;
        this.name = name;
    }

    @Override
    public String getDirAlias() {
        return dirAlias;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The file lives on the database server, which can't be had here: its content can't be read.
     */
    @Override
    public void openFile() throws SQLException {
        throw serverFile();
    }

    @Override
    public void closeFile() throws SQLException {
        throw serverFile();
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        throw serverFile();
    }

    @Override
    public long length() throws SQLException {
        throw serverFile();
    }

    private SQLException serverFile() {
        return new SQLFeatureNotSupportedException("The file " + dirAlias + '/' + name
                + " is held by the database server, which the embedded database does not stand in for");
    }

    /**
     * The file lives on the database server, so only its locator text can be bound.
     */
    @Override
    public Object toJdbc() throws SQLException {
        return dirAlias + '/' + name;
    }
}
