/*
 * Declares the JDBC pool module to the dependency injection framework. It gives the module its
 * name and lists the modules that must be loaded with it. It also lists the classes it
 * contributes, among them the pool cache, the startup validator, the local and remote tenant
 * mapping loaders and the JMX pool command.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.cmdline.CmdLineModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.jdbc.pools.jmx.JMXPoolCommand;
import oracle.dbtools.jdbc.pools.local.LocalDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfig;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalResourceModules;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.jdbc.pools.remote.RemoteTenantMappingLoader;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.url.mapping.URLMappingModule;

@Provides
@Named("oracle.dbtools.jdbc.pools")
public class JDBCPoolsModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.jdbc.pools";

    public ModuleDependencies dependencies() {
        // Each class listed here is a module this one requires to be loaded alongside it.
        return DependencyInjectionModule.requires(new Class[]{CommonModule.class, ConfModule.class, JDBCCommonModule.class, CacheModule.class, JSONModule.class, HttpModule.class, RESTfulServicesModule.class, URLMappingModule.class, CmdLineModule.class});
    }

    public TypeReflections types() {
        // Lists the classes this module contributes for injection, this module class included.
        return DependencyInjectionModule.types(new Class[]{JDBCPoolCache.class, JDBCPoolValidator.class, JDBCPoolModulesDispatcher.class, JDBCPoolsModule.class, JDBCTenantMappings.class, LocalDependencies.class, LocalPoolConfig.class, LocalPoolConfigDependencies.class, LocalResourceModules.class, LocalTenantMappingLoader.class, RemoteTenantMappingLoader.class, JMXPoolCommand.class});
    }
}
