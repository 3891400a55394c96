// Stand-in for the vendor JDBC driver's oracle.sql.BFILE: only the members this program calls.
package oracle.sql;

import java.sql.SQLException;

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
     * The file lives on the database server, so only its locator text can be bound.
     */
    @Override
    public Object toJdbc() throws SQLException {
        return dirAlias + '/' + name;
    }
}
