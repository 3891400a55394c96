package oracle.dbtools.conf;

import jakarta.inject.Named;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the configuration types with dependency injection under the name held in NAME.
 */
@Provides
@Named(ConfModule.NAME)
public class ConfModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.conf";

    @Override
    public TypeReflections types() {
        // Wallets is the only type this module registers.
        return DependencyInjectionModule.types(Wallets.class);
    }
}
