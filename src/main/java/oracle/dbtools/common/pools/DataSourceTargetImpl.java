/*
 * Wraps one DataSourceIdentifier and answers questions about the pool it names by going through a
 * shared Dependencies holder, which fetches the Log and DataSourceProvider from injected providers
 * on every call. Apart from that holder and the identifier, the class keeps no state, so each
 * connection, descriptor, configuration and validity check is asked of the DataSourceProvider
 * again. Variants are made with modify(): its Builder copies the identifier, applies changes and
 * returns the original target when nothing changed. resolve() uses this to derive a
 * pluggable-database target from a prefix, either by appending the configured service name suffix
 * or by switching container, and then checks that target's validity.
 */
package oracle.dbtools.common.pools;

import jakarta.inject.Provider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

class DataSourceTargetImpl extends SchemaConnectionFactoryBase implements DataSourceTarget
{
    /**
     * The log and identifier go to the base class, which exposes the identifier as id(); deps is
     * kept for every later lookup.
     */
    DataSourceTargetImpl(DataSourceTargetImpl.Dependencies deps, DataSourceIdentifier id)
    {
        super(deps.log(), id);
        this.deps = deps;
    }
    
    @Override
    public Configuration conf()
    {
        // May be null when the pool cannot be looked up and the failure carries no configuration,
        // as Dependencies.conf shows.
        Configuration conf = this.deps.conf(id());
        return conf;
    }

    @Override
    public ConnectionDescriptor connectionDescriptor() throws SQLException {
        // A fresh DataSourceConnection is built for each call, so the descriptor reflects the pool
        // as the provider holds it now.
        DataSourceConnection dsConnection = dataSourceConnection();
        return dsConnection.descriptor();
    }
    
    @Override
    public Throwable error()
    {
        // The error comes from the provider's validity record for this identifier, not from a
        // stored failure.
        return validity(id()).error();
    }

    @Override
    public Connection get() throws SQLException {
        return getConnection();
    }
    


    /**
     * Obtains the pool first, so a missing or failing pool surfaces here as an SQLException before
     * any connection is attempted.
     */
    @Override
    public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
        DataSourceConnection dsConnection = dataSourceConnection();
        return dsConnection.getConnection(userType);
    }
    

    @Override
    public boolean isPresent()
    {
        // Asks only whether the validity state counts as present, which is looser than isValid
        // below.
        return validity(id()).validity().isPresent();
    }

    @Override
    public boolean isValid()
    {
        return validity().isValid();
    }

    @Override
    public Log log()
    {
        return this.deps.log();
    }

    @Override
    public DataSourceTargetImpl.Builder modify()
    {
        // The Builder starts from this target, so calling build() without changes hands back this
        // same instance.
        return new DataSourceTargetImpl.Builder(this.deps, this);
    }

    public DatabasePool pool() throws SQLException
    {
        return this.deps.dataSources().dataSource(id());
    }

    @Override
    public DataSourceTarget.ResolvedTarget resolve(String prefix)
    {
        // A null prefix, or one that cannot be resolved, yields null.
        if (prefix != null)
        {
            final String maybePDBIdentifier = prefix;

            // An identifier that already names a service or a container is treated as resolved and
            // is not resolved further.
            final boolean resolved = id().service() != null
                                     || id().container() != null;

            if (!resolved
                && !NullOrEmpty.nullOrEmpty(maybePDBIdentifier))
            {
                // Example: prefix "sales" with suffix ".pdbs" gives the service name "sales.pdbs"
                // for the new target.
                final String serviceNameSuffix = this.serviceNameSuffix();
                if (serviceNameSuffix != null)
                {
                    final StringBuilder b = new StringBuilder();
                    b.append(maybePDBIdentifier);
                    b.append(serviceNameSuffix);
                    final String fullyQualifiedServiceName = b.toString();

                    final DataSourceTarget pdbPool = modify().service(fullyQualifiedServiceName).build();

                    return checkValidity(maybePDBIdentifier, pdbPool);
                }
                else if (supportsContainerSwitch())
                {
                    final DataSourceTarget pdbPool = modify().container(maybePDBIdentifier.toUpperCase()).build();

                    return checkValidity(maybePDBIdentifier, pdbPool);
                }
            }
        }

        return null;
    }

    @Override
    public boolean supportsSchemaResolution() {
        Log log = deps.log();
        try {
            DataSourceConnection dsConnection = dataSourceConnection();
            ConnectionDescriptor descriptor = dsConnection.descriptor();
            // Any SQLException while fetching the descriptor is logged at fine level and answers
            // false.
            return descriptor.supportsSchemaResolution() || resolvePLSQLChildrenViaApexListener();
        } catch (SQLException e) {
            log.fine(e);
            return false;
        }
    }

    @Override
    public Validity validity()
    {
        return validity(id()).validity();
    }

    @Override
    protected PoolDataSource dataSource() throws SQLException {
        // Fetched from the pool on each call rather than held.
        return pool().dataSource();
    }

    private DataSourceTarget.ResolvedTarget checkValidity(String maybePDBIdentifier, DataSourceTarget pdbPool)
    {
        // VALID gives a resolved target, NOT_PRESENT gives null after a log line, and any other
        // state is treated as an error.
        switch (pdbPool.validity())
        {
        case VALID:
            return resolved(maybePDBIdentifier, pdbPool);
        case NOT_PRESENT:
            this.deps.log().fine("No PDB named: " + pdbPool.id() + " exists");
            return null;
        default:
            final Throwable error = pdbPool.error();

            if (error instanceof ConnectionPoolException)
            {
                // Pool failures are thrown to the caller; other errors are only logged and
                // resolution returns null.
                throw pdbPool.errorAs(ConnectionPoolException.class);
            }

            this.deps.log().fine("Error accessing PDB named: " + pdbPool.id());
            this.deps.log().fine(error);
        }

        return null;
    }
    
    
    private DataSourceConnection dataSourceConnection() throws SQLException
    {
        final DatabasePool pool = pool();
        final Log log = this.deps.log();
        DataSourceConnection dsConnection = new DataSourceConnection(log, pool, id());
        return dsConnection;
    }

    /**
     * Only PLSQL pools qualify: the same identifier with pool type APEX_LISTENER is built and
     * counts if it is present.
     */
    private boolean resolvePLSQLChildrenViaApexListener() {
        if(PoolType.PLSQL == id().poolType()) {
            DataSourceTarget apexListener = this.modify().poolType(PoolType.APEX_LISTENER).build();
            return apexListener.isPresent();
        }
        return false;
    }
    
    private final String serviceNameSuffix()
    {
        final Configuration conf  = conf();

        if (conf != null)
        {
            // Null when no configuration is available or the "db.serviceNameSuffix" key is not
            // set.
            final String value = conf.get("db.serviceNameSuffix");
            return value;
        }

        return null;
    }
    
    private boolean supportsContainerSwitch()
    {
        final Log log = this.deps.log();

        try
        {
            DataSourceConnection dsConnection = dataSourceConnection();
            // Any failure to reach the descriptor is logged and counted as no container switch
            // support.
            return dsConnection.descriptor().supportsContainerSwitch();
        }
        catch (final ConnectionPoolException | SQLException e)
        {
            log.fine(e);
        }

        return false;
    }
    
    private MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id)
    {
        return this.deps.dataSources().validity(id);
    }

    /**
     * Seeds a target from just the pool name; build() returns that seed unless the builder changed
     * something.
     */
    public static DataSourceTargetImpl.Builder builder(DataSourceTargetImpl.Dependencies deps, String pool)
    {
        final DataSourceTargetImpl existing = new DataSourceTargetImpl(deps, DataSourceIdentifier.builder(pool).build());
        return new DataSourceTargetImpl.Builder(deps, existing);
    }

    private final DataSourceTargetImpl.Dependencies deps;
    
    static class Builder implements DataSourceTarget.Builder
    {
        @Override
        public DataSourceTarget build()
        {
            // Only a changed identifier yields a new target; otherwise the original instance is
            // reused.
            if (this.connection.isModified())
            {
                return new DataSourceTargetImpl(this.deps, this.connection.build());
            }

            return this.existing;
        }

        @Override
        public DataSourceTargetImpl.Builder container(String container)
        {
            this.connection.container(container);
            return this;
        }

        @Override
        public DataSourceTargetImpl.Builder pool(String pool)
        {
            this.connection.pool(pool);
            return this;
        }

        @Override
        public DataSourceTargetImpl.Builder poolType(PoolType poolType) {
            this.connection.poolType(poolType);
            return this;
        }
        
        @Override
        public DataSourceTargetImpl.Builder schema(String schema)
        {
            this.connection.schema(schema);
            return this;
        }

        @Override
        public DataSourceTargetImpl.Builder schema(String schema, String password) {
            this.connection.schema(schema, password);
            return this;
        }

        @Override
        public DataSourceTargetImpl.Builder schemaType(SchemaType schemaType)
        {
            this.connection.schemaType(schemaType);
            return this;
        }

        @Override
        public DataSourceTargetImpl.Builder service(String service)
        {
            this.connection.service(service);
            return this;
        }

        /**
         * Both arguments must be non-null; the identifier builder starts as a copy of the existing
         * target's identifier.
         */
        private Builder(DataSourceTargetImpl.Dependencies deps, DataSourceTargetImpl existing)
        {
            Objects.requireNonNull(deps);
            Objects.requireNonNull(existing);

            this.deps = deps;
            this.existing = existing;
            this.connection = existing.id().modify();
        }

        private final DataSourceIdentifier.Builder connection;
        private final DataSourceTargetImpl.Dependencies deps;
        private final DataSourceTargetImpl existing;
    }

    /**
     * Shared by every target made from one DataSourceTargetsProvider; the Log and
     * DataSourceProvider are resolved from their providers on each use.
     */
    static class Dependencies
    {
        public Log log()
        {
            return this.log.get();
        }

        Dependencies(Provider<Log> log, Provider<DataSourceProvider> dataSources)
        {
            this.log = log;
            this.dataSources = dataSources;
        }

        /**
         * Returns null when the pool cannot be reached, except that a ConnectionPoolException
         * implementing HasConfiguration still supplies its configuration.
         */
        Configuration conf(DataSourceIdentifier id)
        {
            try
            {
                final DatabasePool pool = dataSources().dataSource(id);
                final Configuration conf = pool.conf();
                return conf;
            }
            catch (final ConnectionPoolException e)
            {
                if (e instanceof HasConfiguration)
                {
                    return ((HasConfiguration) e).conf();
                }

                // Other failures are logged at fine level and fall through to null.
                this.log.get().fine(e);
            }
            catch (final Throwable t)
            {
                this.log.get().fine(t);
            }

            return null;
        }

        private DataSourceProvider dataSources()
        {
            return this.dataSources.get();
        }

        private final Provider<DataSourceProvider> dataSources;
        private final Provider<Log> log;
    }
}
