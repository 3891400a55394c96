/*
 * Base for schema connection factories: it derives the authentication mode, the user blacklist
 * check and the credential source from the configuration a subclass returns from conf(). inject
 * gets a connection through getConnection and registers it, its descriptor and this factory in a
 * Services builder under every requested qualifier. It also adds the pool data source under
 * PoolDataSource when the REST qualifier is requested. On failure the connection is closed before
 * the error is returned or rethrown.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DirectConnectionCredentialsSource;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.ucp.jdbc.PoolDataSource;

public abstract class SchemaConnectionFactoryBase implements SchemaConnectionFactory {
	protected final Log log;
	private final DataSourceIdentifier id;

	protected SchemaConnectionFactoryBase(Log log, DataSourceIdentifier id) {
		this.log = log;
		this.id = id;
	}

	@Override
	public JDBCAuthenticationMode authenticationMode() {
		// A non-null container on the identifier disables JDBC authentication whatever the
		// configuration says.
		if (id().container() != null) {
			return JDBCAuthenticationMode.DISABLED;
		}
		return JDBCAuthenticationMode.authenticationMode(conf());
	}

	@Override
	public boolean canAuthenticate(String user) {
		if (user == null) {
			return false;
		}
		// The user name is trimmed and upper-cased before the lookup; for example "
		// apex_public_user " becomes "APEX_PUBLIC_USER", which is in the default list, so the
		// result is false.
		String normalized = user.trim().toUpperCase();
		Set<String> blackListed = blackListed();
		return !blackListed.contains(normalized);
	}

	@Override
	public final DataSourceIdentifier id() {
		return id;
	}

	@Override
	public Connection inject(Services.Builder services, ConnectionSchemaType connectionType,
			Set<TypeQualifier<Connection>> constraints)
			throws ConnectionPoolException, SQLException, IllegalStateException {
		// Declared outside the try so that every catch branch can close a connection that was
		// already obtained.
		Connection conn = null;
		try {
			conn = getConnection(connectionType);
			// Each qualifier gets three bindings: the connection, its descriptor and this factory,
			// each under the qualifier retyped to the matching class.
			for (TypeQualifier<?> constraint : constraints) {
				services.set(constraint, conn);
				services.set(constraint.withType(ConnectionDescriptor.class), connectionDescriptor());
				services.set(constraint.withType(SchemaConnectionFactory.class), this);
			}
			PoolDataSource ds = dataSource();
			// The data source is registered only when a subclass supplies one and the
			// REST_CONNECTION qualifier is among the constraints.
			if (ds != null && constraints.contains(REST_CONNECTION)) {
				services.set(PoolDataSource.class, ds);
			}
			return conn;
		} catch (ConnectionPoolException e) {
			Closeables.close(conn);
			switch (e.error()) {
			// A missing configuration yields null instead of an exception; other pool errors are
			// rethrown.
			case CONFIGURATION_DOES_NOT_EXIST:
				return null;
			default:
				throw e;
			}
		} catch (SQLException e) {
			Closeables.close(conn);
			throw e;
		} catch (Throwable t) {
			Closeables.close(conn);
			if (t instanceof NullPointerException) {
				log.warning("The SchemaConnectionFactoryBase assosiated to: " + this.toString() + " , had an issue: ");
				log.warning(t);
			}
			throw new IllegalStateException(t);
		}
	}

	@Override
	public String toString() {
		return id.toString();
	}

	@Override
	public boolean useRequestCredentials() {
		return DirectConnectionCredentialsSource.REQUEST == DirectConnectionCredentialsSource.from(conf());
	}

	protected abstract Configuration conf();

	protected abstract PoolDataSource dataSource() throws SQLException;

	/**
	 * The blacklist is the union of two comma-delimited settings. The insertion-ordered set drops
	 * duplicates, and the built-in names apply only through the default of jdbc.auth.blackList.
	 */
	private Set<String> blackListed() {
		Set<String> blackListed = new LinkedHashSet<>();

		Iterables.add(blackListed, Iterables.iterable(Text.commaDelimited(conf().get("db.proxyBlackList", ""))));
		Iterables.add(blackListed, Iterables.iterable(Text.commaDelimited(
				conf().get("jdbc.auth.blackList", "ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER"))));

		return blackListed;
	}

	private final static TypeQualifier<Connection> REST_CONNECTION = TypeQualifier.provides(Connection.class);
}
