/*
 * Registers the REST services part of the program with a dependency-injection framework through a
 * single module class. `dependencies()` names the other modules this one requires, and `types()`
 * hands over the concrete classes this module contributes. The framework is expected to call both.
 * Neither method keeps state: each call builds a new answer from fixed class literals, so changing
 * what the module offers means editing these two lists.
 */
package oracle.dbtools.rest;

import jakarta.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.FilteringModule;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.SQLParameters;
import oracle.dbtools.rest.metadata.catalog.swagger.SecurityChecker;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.owa.OracleWebAgentHooks;
import oracle.dbtools.rest.owa.OracleWebAgentSettings;
import oracle.dbtools.rest.owa.RESTfulServicesPreHooks;
import oracle.dbtools.rest.requests.RequestParametersProvider;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;
import oracle.dbtools.rest.resource.cache.CachedResourceDispatcher;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorTypesServlet;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.generator.csv.CSVQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.etag.EntityTagGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONCollectionResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONFeedResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONItemResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryOneRowResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.media.MediaResourceGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectBatchLoadGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectCollectionGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectExecuteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectFilterDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemCreateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemUpdateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectStatements;
import oracle.dbtools.rest.resource.generator.plsql.PLSQLGenerator;
import oracle.dbtools.rest.resource.jdbc.JDBCClientInfoHook;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatchHook;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatementsProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;
import oracle.dbtools.rest.resource.jdbc.LegacyResultSets;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooksProvider;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModuleResources;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.modules.xml.BuiltInResourcesProvider;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticManifests;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.rest.resource.modules.xml.StaticModules;
import oracle.dbtools.rest.resource.modules.xml.StaticModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticPrivileges;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModulesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.rest.resource.privileges.cache.CachedPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivileges;
import oracle.dbtools.rest.resource.roles.jdbc.JDBCRoles;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;
import oracle.dbtools.rest.userproperties.GlobalPublicProperties;
import oracle.dbtools.rest.userproperties.PublicPropertiesServlet;
import oracle.dbtools.rest.versioning.APIDescriptionConnectionSchemaTypePatterns;
import oracle.dbtools.rest.versioning.APIDescriptionDispatcher;
import oracle.dbtools.rest.versioning.StaticAPIDescriptions;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * The module is published under the constant below, so other modules can refer to it by that
 * string.
 */
@Provides
@Named(RESTfulServicesModule.NAME)
public class RESTfulServicesModule implements DependencyInjectionModule {
	
	public static final String NAME = "oracle.dbtools.rest";

	/**
	 * Returns the eleven modules this one declares it needs. The list is built by
	 * `DependencyInjectionModule.requires` from class literals, so each entry must be a module
	 * class that is available at compile time.
	 */
	@Override
	public ModuleDependencies dependencies() {
		// Adding a module here only declares a requirement. The classes that module contributes
		// are still listed in that module's own `types()`, not in this one.
		return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, EntryPointModule.class, AuthModule.class, CacheModule.class, JDBCCommonModule.class, HttpModule.class, FilteringModule.class, JSONModule.class, PLSQLGatewayModule.class, URLMappingModule.class);
	}

	/**
	 * Returns every concrete type this module contributes. A class that is left out of this list
	 * is not among the types the module reports, even if it sits in this package and carries
	 * injection annotations. So a new servlet, generator, dispatcher or provider written for REST
	 * services must be appended here as well.
	 */
	@Override
	public TypeReflections types() {
		// The inline group comments only organise the list for readers and have no effect on what
		// is registered. Some entries near the end sit under a heading that does not match their
		// package: `PaginationSettings` and `BuiltInResourcesProvider` appear under API
		// Descriptions. When adding a class, search the whole list for it first so it is not
		// entered twice, and keep each entry a class literal.
		return DependencyInjectionModule.types(
				// OpenAPI
				BindExtractorImpl.class, ORDSTypes.class, SQLParameters.class,
				SwaggerCatalogItemsServlet.class, SwaggerCatalogServlet.class, SwaggerModelGeneratorImpl.class,
				// Catalog
				MetadataCatalogItemsServlet.class, MetadataCatalogServlet.class,
				// OWA
				OracleWebAgent.class, OracleWebAgentHooks.class, OracleWebAgentSettings.class, RESTfulServicesPreHooks.class,
				// Request Parameters Provider
				RequestParametersProvider.class,
				// Resource Caches
				CachedResourceDispatcher.class, SchemaCaches.class,
				// Resource Generators
				CSVQueryResourceGenerator.class, ResourceGeneratorErrors.class, EntityTagGenerator.class,
				JSONCollectionResourceGenerator.class, JSONFeedResourceGenerator.class, JSONItemResourceGenerator.class, JSONQueryOneRowResourceGenerator.class, JSONQueryResourceGenerator.class,
				MediaResourceGenerator.class,
				ObjectBatchLoadGenerator.class, ObjectCollectionGenerator.class, ObjectExecuteGenerator.class, ObjectFilterDeleteGenerator.class, ObjectItemCreateGenerator.class, ObjectItemDeleteGenerator.class, ObjectItemGenerator.class, ObjectItemUpdateGenerator.class,
				ObjectStatements.class,
				PLSQLGenerator.class, ResourceGeneratorConnections.class, ResourceGeneratorsProvider.class, ResourceGeneratorSQLDependencies.class, ResourceGeneratorTypesServlet.class,
				// Resource JDBC
				JDBCDispatchHooksProvider.class, JDBCClientInfoHook.class, JDBCCollectionResourcesProvider.class, JDBCResourceDispatcher.class, JDBCResourceDispatchHook.class, JDBCResourcesProvider.class, JDBCResourceStatementsProvider.class,
				LegacyFeedResource.class, LegacyQueryOneRowResource.class, LegacyQueryResource.class, LegacyResultSets.class, ResultSets.class,
				// Resource Modules
				JDBCModuleResources.class, JDBCModules.class, JDBCPrivilegeConstraints.class,
				StaticAdminModules.class, StaticAdminModulesDispatcher.class, StaticCDBOnlyAdminModules.class, StaticCDBOnlyAdminModulesDispatcher.class, StaticManifests.class, StaticModuleRoutes.class, StaticModules.class, StaticModulesDispatcher.class, StaticPrivileges.class, XMLResourceModulesProvider.class,
				ResourceModuleDelegates.class, ResourceModulePatterns.class,
				// Resource Objects
				JDBCCallableResources.class, JDBCTabularResources.class,
				// Pagination
				PaginationProvider.class,
				// Privilege Mappings
				CachedPrivilegeMappings.class, JDBCPrivilegeMappings.class,
				// Privileges
				JDBCPrivileges.class,
				// Roles
				JDBCRoles.class,
				// Resource Identifiers
				ResourceIdentifiersProvider.class,
				// Script SQL Dependencies
				SQLDependencies.class,
				// Settings
				RESTfulServicesSettings.class,
				// API Descriptions
				APIDescriptionConnectionSchemaTypePatterns.class, APIDescriptionDispatcher.class, StaticAPIDescriptions.class,
				OpenAPIModelGeneratorImpl.class, SecurityChecker.class, BuiltInResourcesProvider.class, PaginationSettings.class,
				// User Properties
				PublicPropertiesServlet.class,
				// Errors
				AutoRestGeneratorErrors.class,
				// Global Public Properties
				GlobalPublicProperties.class
			);
	}

}
