/*
 * Injectable DataSourceTargets factory that builds one Dependencies from the injected log and data
 * source providers and hands it to every target it creates, so all targets share the same lookups.
 */
package oracle.dbtools.common.pools;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class DataSourceTargetsProvider implements DataSourceTargets
{
    @Inject
    public DataSourceTargetsProvider(Provider<Log> log, Provider<DataSourceProvider> dataSources)
    {
        this.deps = new DataSourceTargetImpl.Dependencies(log, dataSources);
    }

    @Override
    public DataSourceTarget.Builder builder(PoolType poolType, String pool)
    {
        // The pool type is applied on top of a target seeded from the pool name alone.
        return DataSourceTargetImpl.builder(this.deps, pool).poolType(poolType);
    }

    @Override
    public DataSourceTarget target(DataSourceIdentifier id) {
        return new DataSourceTargetImpl(this.deps, id);
    }

    private final DataSourceTargetImpl.Dependencies deps;
}
