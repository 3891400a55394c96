/*
 * Dependency injection module for URL mapping, registered under a fixed name. It declares which
 * other modules must be present and which classes this module contributes to the container. The
 * container is expected to use these two lists together: the required modules supply the common,
 * configuration, JDBC, cache and HTTP services that the listed classes depend on.
 */
package oracle.dbtools.url.mapping;

import jakarta.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.cloud.LegacyCloudTenantMappingLoader;
import oracle.dbtools.url.mapping.db.ConnectionSchemaTypePatterns;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;
import oracle.dbtools.url.mapping.defaultpool.LegacyTenantMappingLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.MapURL;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolConfigsSerializer;
import oracle.dbtools.url.mapping.node.NodeMapper;
import oracle.dbtools.url.mapping.node.NodeURLMapper;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingFilter;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

@Provides
@Named(URLMappingModule.NAME)
public class URLMappingModule implements DependencyInjectionModule {

	public final static String NAME = "oracle.dbtools.url.mapping";

	@Override
	public ModuleDependencies dependencies() {
		// These modules must be loaded for this one to work; their order in the list is passed
		// unchanged to requires.
		return DependencyInjectionModule.requires(
				CommonModule.class, 
				ConfModule.class, 
				JDBCCommonModule.class, 
				CacheModule.class, 
				HttpModule.class);
	}

	@Override
	public TypeReflections types() {
		// Classes the container may instantiate for this module. They include the request mapper
		// factory, the module itself, the tenant mapping loaders, caches and filter, the database,
		// file and node URL mapping classes, and the schema override.
		return DependencyInjectionModule.types(
				RequestMappersProvider.class, 
				URLMappingModule.class, 
				
				TenantMappingCacheFactory.class,
				LegacyCloudTenantMappingLoader.class,
				ConnectionSchemaTypePatterns.class,
				DatabaseURLMappingDependencies.class, 
				DatabaseURLMappingsProvider.class, 
				JDBCDataSourcesProvider.class,
				SchemaTargetsProvider.class, 
				LegacyTenantMappingLoader.class, 
				FileTenantMappings.class, 
				MapURL.class, 
				PoolConfigs.class,
				PoolConfigsSerializer.class, 
				NodeMapper.class, 
				NodeURLMapper.class, 
				TenantMappingFilter.class,
				TenantMappingIdentifiers.class, 
				TenantMappings.class, 
				
				SchemaOverride.class);
	}
}
