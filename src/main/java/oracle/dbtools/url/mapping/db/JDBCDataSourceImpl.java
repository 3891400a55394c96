package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;

/**
 * The database of a target, as offered to other applications: users are checked against it as
 * they are for the requests it serves.
 */
public class JDBCDataSourceImpl implements JDBCDataSource {

	public JDBCDataSourceImpl(SchemaConnectionFactory target, JDBCAuthenticatedSchemas authenticatedSchemas) {
		this.target = target;
		this.authenticatedSchemas = authenticatedSchemas;
	}

	@Override
	public boolean authenticate(String username, char[] password) throws SQLException {
		// Success means the schemas lookup returned a non-null result. The password array is
		// copied into a String for that call.
		return authenticatedSchemas.authenticate(target, username, new String(password)) != null;
	}

	/**
	 * A connection of the target's pool, as the schema.
	 */
	@Override
	public Connection apply(String schema) {
		try {
			// The target's builder is copied with the schema replaced, so each call builds a new
			// factory for that schema. The target itself is left unchanged.
			return target.modify().schema(schema).build().getConnection();
		} catch (SQLException e) {
			// apply declares no checked exception, so the SQLException has to leave it wrapped.
			throw JDBCDataSource.wrap(e);
		}
	}

	/**
	 * The schemas of the target's database.
	 */
	@Override
	public Iterator<String> iterator() {
		// The schemas are read eagerly into a list, so the connection and result set are closed
		// before the caller starts iterating.
		List<String> schemas = new ArrayList<>();
		try (Connection conn = target.getConnection(); ResultSet rs = conn.getMetaData().getSchemas()) {
			while (rs.next()) {
				// In the result of DatabaseMetaData.getSchemas, column 1 is the schema name.
				schemas.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw JDBCDataSource.wrap(e);
		}
		return schemas.iterator();
	}

	@Override
	public String toString() {
		return "JDBCDataSourceImpl [" + target.id() + "]";
	}

	private final JDBCAuthenticatedSchemas authenticatedSchemas;
	private final SchemaConnectionFactory target;
}
