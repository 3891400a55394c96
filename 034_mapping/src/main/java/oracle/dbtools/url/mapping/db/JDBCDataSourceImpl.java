package oracle.dbtools.url.mapping.db;

import java.sql.SQLException;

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
		return authenticatedSchemas.authenticate(target, username, new String(password)) != null;
	}

	@Override
	public String toString() {
		return "JDBCDataSourceImpl [" + target.id() + "]";
	}

	private final JDBCAuthenticatedSchemas authenticatedSchemas;
	private final SchemaConnectionFactory target;
}
