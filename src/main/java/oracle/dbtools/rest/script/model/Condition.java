package oracle.dbtools.rest.script.model;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A condition a request holds for: the request is run only on a database where it is valid.
 */
public interface Condition {

	/**
	 * @param conn the connection the request would run on
	 * @return true when the request can run on the database of the connection
	 * @throws SQLException if the database cannot be examined
	 */
	boolean isValid(Connection conn) throws SQLException;
}
