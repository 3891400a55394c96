package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The connection resource generators run on: the connection of the request, else that of the
 * REST enabled schema, else that of the PL/SQL gateway, else that of the container database's
 * administrator (the only one of the pluggable database routes of the database API).
 */
@Provides
public class ResourceGeneratorConnections {

	@Inject
	public ResourceGeneratorConnections(@Optional Connection conn, @Optional @Named("ords") Connection ords,
			@Optional @Named("plsql") Connection plsql, @Optional @Named("cdb_admin") Connection cdbAdmin) {
		// The first non-null connection in that order wins. When all four are null, getConnection
		// returns null.
		this.conn = conn != null ? conn : (ords != null ? ords : (plsql != null ? plsql : cdbAdmin));
	}

	/**
	 * @return the connection, null when the request has none
	 */
	public Connection getConnection() {
		return conn;
	}

	private final Connection conn;
}
