/*
 * Dependency-injection module for the JDBC support layer. It is published under its NAME constant
 * through @Provides and @Named. It declares which other modules must be present, and it lists the
 * classes that the container should reflect over and manage for this package. Among these are
 * data-source and pool configuration, pool management, schema authentication, batch loading,
 * statement providers and result-set handling.
 */
package oracle.dbtools.common.jdbc;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceConfigurationsProvider;
import oracle.dbtools.common.config.db.DataSourceIdentifiers;
import oracle.dbtools.common.config.db.DataSourceValidation;
import oracle.dbtools.common.config.db.DatabasePasswordObfuscator;
import oracle.dbtools.common.config.db.DatabasePoolDestroyer;
import oracle.dbtools.common.config.db.DatabasePoolWalletCleanup;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.config.db.DatabasePoolsConfigurationUpdates;
import oracle.dbtools.common.config.db.DatabasePoolsServlet;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.JDBCResourceTracker;
import oracle.dbtools.common.config.db.OraclePKIRegistration;
import oracle.dbtools.common.config.db.PoolManager;
import oracle.dbtools.common.config.db.UniversalConnectionPoolManagerProvider;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaAuthenticator;
import oracle.dbtools.common.jdbc.batch.BatchLoadSettings;
import oracle.dbtools.common.jdbc.batch.BatchLoadingProvider;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.pools.PoolSettings;
import oracle.dbtools.common.pools.legacy.ConfigurationFilesProvider;
import oracle.dbtools.common.stmt.InsertStatementsProvider;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.jdbc.ResultSets;

@Provides
@Named(JDBCCommonModule.NAME)
public class JDBCCommonModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.common.jdbc";

    @Override
    public ModuleDependencies dependencies() {
        // The container must load these modules first, since the listed types depend on their
        // bindings for common services, configuration, entry points, JSON, caching and
        // authentication.
        return DependencyInjectionModule.requires(
                CommonModule.class,
                ConfModule.class,
                EntryPointModule.class,
                JSONModule.class,
                CacheModule.class,
                AuthModule.class
        );
    }

    @Override
    public TypeReflections types() {
        // Every class here is handed to the container for reflection, including this module
        // itself. Leaving a class out means the container will not manage it as part of this
        // module.
        return DependencyInjectionModule.types(
                ConfiguredPoolDataSourceImplLoader.class,
                DatabasePasswordObfuscator.class,
                DatabasePoolDestroyer.class,
                DatabasePools.class,
                DatabasePoolsConfigurationUpdates.class,
                DatabasePoolsServlet.class,
                DatabasePoolWalletCleanup.class,
                DatabaseURLs.class,
                DataSourceConfigurationsProvider.class,
                DataSourceIdentifiers.class,
                DataSourceValidation.class,
                JDBCResourceTracker.class,
                OraclePKIRegistration.class,
                PoolManager.class,
                UniversalConnectionPoolManagerProvider.class,
                JDBCCommonModule.class,
                JDBCSettings.class,
                JDBCAuthenticatedSchemas.class,
                JDBCSchemaAuthenticator.class,
                BatchLoadingProvider.class,
                BatchLoadSettings.class,
                DataSourceTargetsProvider.class,
                PoolSettings.class,
                ConfigurationFilesProvider.class,
                DataSourceTargetsProvider.class,
                JDBCStatementsProvider.class,
                InsertStatementsProvider.class,
                StatementsProvider.class,
                ResultSets.class
        );
    }

}
