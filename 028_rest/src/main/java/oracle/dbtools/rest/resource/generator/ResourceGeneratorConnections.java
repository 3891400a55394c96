package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The connection resource generators run on: the connection of the request, else that of the
 * REST enabled schema, else that of the PL/SQL gateway.
 */
@Provides
public class ResourceGeneratorConnections {

	@Inject
	public ResourceGeneratorConnections(@Optional Connection conn, @Optional @Named("ords") Connection ords,
			@Optional @Named("plsql") Connection plsql) {
		this.conn = conn != null ? conn : (ords != null ? ords : plsql);
	}

	/**
	 * @return the connection, null when the request has none
	 */
	public Connection getConnection() {
		return conn;
	}

	private final Connection conn;
}
