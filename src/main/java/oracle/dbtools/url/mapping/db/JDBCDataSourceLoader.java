package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Finds the databases of tenants, for {@link JDBCDataSourcesProvider}. The loaders are asked in
 * turn.
 */
public interface JDBCDataSourceLoader {

	/**
	 * @param id the tenant
	 * @return the database of the tenant, empty if this loader knows none
	 */
	public default Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
		// Both methods default to empty, so a loader only needs to implement the lookups it
		// actually supports.
		return Optional.empty();
	}

	/**
	 * @return the database of hosts no tenant is known for, empty if this loader knows none
	 */
	public default Optional<JDBCDataSource> defaultDataSource() {
		return Optional.empty();
	}
}
