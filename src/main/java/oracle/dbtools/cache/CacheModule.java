/*
 * Registers the cache package as an injection module named oracle.dbtools.cache. The module
 * requires CommonModule and contributes CacheConfigurations as its only type, so the injector can
 * build it from a Configuration.
 */
package oracle.dbtools.cache;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named("oracle.dbtools.cache")
public class CacheModule implements DependencyInjectionModule {
    public final static String NAME = "oracle.dbtools.cache";
    
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class);
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(
            CacheConfigurations.class
        );
    }
    
}
