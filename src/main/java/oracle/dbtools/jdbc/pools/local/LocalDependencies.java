/*
 * Bundles what the local pool classes need behind one injected object: the pool config
 * dependencies, tenant mappings and resource modules come in through the constructor, and the
 * package-private accessors hand them out.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.nio.file.Path;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
/**
 * Dependencies shared by the local pool classes.
 */
public class LocalDependencies {
    private final ConfigurationContext configContext;
    private final LocalPoolConfigDependencies deps;
    private final LocalResourceModules localModules;
    private final JDBCTenantMappings tenantMappings;
    
    @Inject
    public LocalDependencies(LocalPoolConfigDependencies deps, JDBCTenantMappings tenantMappings, LocalResourceModules localModules) {
        this.deps = deps;
        this.tenantMappings = tenantMappings;
        this.localModules = localModules;
        // The configuration context is read from deps once, here; the folder, settings, log and
        // wallet accessors instead ask deps again on every call.
        configContext = deps.configurationContext();
    }

    ConfigurationContext configurationContext() {    return configContext; }
   
    Path defaultPoolFolder() {return  deps.defaultPoolFolder(); }
    
    Configuration globalSettings() { return  deps.globalSettings(); }
    
    LocalResourceModules localModules() { return localModules; }
    
    Log log() { return deps.log(); }
    
    Path poolsFolder() { return deps.poolsFolder(); }
    
    JDBCTenantMappings tenantMappings() { return tenantMappings; }
    
    Wallets wallets() { return deps.wallets(); }
 
}
