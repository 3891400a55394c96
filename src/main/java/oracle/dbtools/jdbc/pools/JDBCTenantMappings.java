/*
 * An application-scoped factory that turns a request mapper and a pool locator into tenant
 * mappings, and gives a JDBCDataSource for a mapping. Each mapping call builds a pool resolver
 * from the shared pool cache and the locator, and wraps it in a JDBCPoolURLMapping. The local
 * variant is chosen only when path mappings are supplied.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.JDBCDataSourceImpl;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

@Provides
@ApplicationScoped
public class JDBCTenantMappings {

	private final JDBCPoolCache poolCache;
	private final DatabaseURLMappingDependencies deps;
	private final TenantMappingCacheFactory cacheFactory;

	@Inject
	public JDBCTenantMappings(DatabaseURLMappingDependencies deps, JDBCPoolCache poolCache, TenantMappingCacheFactory cacheFactory) {
		this.deps = deps;
		this.poolCache = poolCache;
		this.cacheFactory = cacheFactory;
	}
	public JDBCDataSource dataSource(TenantMapping mapping) {
		// Only DatabaseTenantMappingBase mappings expose a target. Any other mapping type is
		// rejected with IllegalArgumentException.
		if(mapping instanceof DatabaseTenantMappingBase) {
			return new JDBCDataSourceImpl(((DatabaseTenantMappingBase) mapping).target(), deps.authenticatedSchemas);
		}
		throw new IllegalArgumentException();
	}
	
	
	public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator) {
		return mapping(mapper, locator, null);
	}
	
	
	public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator, LocalPathMappings pathMappings) {
		JDBCPoolResolver pool = JDBCPoolResolver.of(poolCache, locator);
		JDBCPoolURLMapping target = new JDBCPoolURLMapping(deps, mapper, locator.id(), pool);
		if (pathMappings != null) {
			// A local mapping also receives this factory and the locator, but no tenant.
			return new JDBCLocalTenantMapping(deps.log, target, true, cacheFactory, pathMappings, this, locator);
		}
		return new JDBCTenantMapping(deps.log, locator.tenant().orElse(null), target, true, cacheFactory);
	}
	
	public JDBCTenantMapping mapping(TenantMappingIdentifier id, JDBCPoolLocator locator) {
		// The identifier adjusts the any-path mapper supplied by the dependencies.
		RequestMapper mapper = id.modify(deps.requestMappers.anyPath());
		return mapping(mapper, locator);
	}

}
