package oracle.dbtools.url.mapping.defaultpool;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceImpl;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Implementation of {@link TenantMappingLoader} that loads mapping information from the {@link FileTenantMappings}
 * first, falling back to a default mapping built from the default connection pools associated with the Environment.
 * The implementation will view both the {@link PoolType#ORDS_PUBLIC_USER} and the {@link PoolType#PLSQL} pool types,
 * either (or both) of the configured pools may be used to serve as the default database connection, using the
 * {@link LegacyDatabaseTenantMapping} to implement the legacy support for PLSQL mappings.
 * 
 * If a pool-config pool is present, or no conf folder is defined, no default mapping is provided.
 * {@link #dataSource(TenantMappingIdentifier)} returns the pool associated with {@link PoolType#ORDS_PUBLIC_USER}
 * only in legacy mode, otherwise it returns an {@link Optional#empty()}.
 */
@Provides
@ApplicationScoped
@oracle.dbtools.plugin.api.di.annotations.Priority(0)
public class LegacyTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {
	
	/**
	 * Builds the default mapping from the "apex" pool. A present "pool-config" pool disables both
	 * default pools, and tenantMapping is only built when a conf folder exists.
	 */
	@Inject
	public LegacyTenantMappingLoader(
			Log log, 
			DatabaseURLMappings dbMappings, 
			FileTenantMappings fileTenantMappings, 
			@Named("conf-folder") @oracle.dbtools.plugin.api.di.annotations.Optional Path confFolder,
			JDBCAuthenticatedSchemas authenticatedSchemas, 
			ConfigurationContext configContext, 
			TenantMappingCacheFactory cacheFactory) {
		
		// check the configuration for any user defined default pools defined in the context
		DatabaseURLMapping mapping = null;
		DatabaseURLMapping plsql = null;
		JDBCDataSource jdbcDataSource = null;
		final String poolName = "apex";
		
		DataSourceTarget plsqlPool = dbMappings.dataSources().builder(PoolType.PLSQL,poolName).build();
		// The three targets share the pool name and differ only by pool type or pool name, so each
		// isPresent check tests a separate configured pool.
		DataSourceTarget schemaPool = plsqlPool.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();
		DataSourceTarget poolConfig = plsqlPool.modify().pool("pool-config").build();
		
		if(poolConfig.isPresent()) {
		    // if new config being used then disable default pool
		    log.info(poolConfig.id() + " is present, any default database pools will be ignored");
		    mapping = null;
		} else {
		    if(schemaPool.isPresent()) {
		        mapping = dbMappings.builder().target(schemaPool).build();
		        // The JDBC data source is only created for the public user pool, so the PL/SQL
		        // pool alone yields no default data source.
		        jdbcDataSource = new JDBCDataSourceImpl(schemaPool, authenticatedSchemas);
		    }
		    
		    if(plsqlPool.isPresent()) {
		        plsql = dbMappings.builder().target(plsqlPool).build();
		    }
		}
		
		// The id prefers the public user mapping, then the PL/SQL mapping. With neither, it falls
		// back to the schema pool id if present, else the PL/SQL pool id, so it is never taken
		// from a null mapping.
		DataSourceIdentifier id = mapping == null 
				? plsql == null ? schemaPool.isPresent() ? schemaPool.id() : plsqlPool.id() : plsql.id() 
						: mapping.id();
		
		TenantMapping tenantMapping =
				 poolConfig.isPresent() || confFolder == null
				? null
				: (TenantMapping) new LegacyDatabaseTenantMapping(log, id, mapping, plsql, fileTenantMappings, true, cacheFactory);
				
		this.mapping = Optional.ofNullable(tenantMapping);
		this.jdbcDataSource = Optional.ofNullable(jdbcDataSource);
		
		this.fileTenantMappings = fileTenantMappings;
		this.isLegacy = configContext.isLegacy();
	}
	
	@Override
	public Optional<JDBCDataSource> defaultDataSource() {
		return jdbcDataSource;
	}

	/**
	 * File mappings take precedence, and the default mapping is only used when none matches the
	 * id. The default mapping itself may be empty.
	 */
	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
		Optional<DatabaseTenantMapping> mapping = fileTenantMappings.load(id);
		if(mapping.isPresent()) {
			return mapping.map(TenantMapping.class::cast);
		} 
		return this.mapping;
	}

	@Override
	public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
	    // Outside legacy mode no per-tenant data source is offered, even when a default one
	    // exists.
	    if(isLegacy) {
	        return jdbcDataSource;
	    }
	    
	    return Optional.empty();
	}

	private final boolean isLegacy;
	private final Optional<JDBCDataSource> jdbcDataSource;
	private final Optional<TenantMapping> mapping;
	private final FileTenantMappings fileTenantMappings;
}
