// Stand-in for the vendor XML DB's XMLType: only the members this program calls.
package oracle.xdb;

import java.sql.SQLException;

/**
 * A value of the database's XMLTYPE; the program reads it as text.
 */
public interface XMLType {

    String getString() throws SQLException;
}
