package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Facts about the database of a connection.
 */
public class ConnectionResolver {

	private ConnectionResolver() {
	}

	/**
	 * True for a connection of the Oracle JDBC driver or to an Oracle database.
	 */
	public static boolean isOracle(Connection conn) {
		if (conn == null) {
			return false;
		}
		// The driver class is checked first, without asking the database. Otherwise the product
		// name is compared in the US locale, so the default locale can't change the lower-casing.
		if (conn instanceof oracle.jdbc.OracleConnection) {
			return true;
		}
		try {
			String product = conn.getMetaData().getDatabaseProductName();
			return product != null && product.toLowerCase(Locale.US).contains("oracle");
		} catch (SQLException e) {
			// When the metadata can't be read, the connection counts as not Oracle.
			return false;
		}
	}
}
