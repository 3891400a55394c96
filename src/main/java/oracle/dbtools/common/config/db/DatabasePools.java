/*
 * Hands out database pools keyed by DataSourceIdentifier, holding them in a
 * RefreshablePoolDataSources that the constructor builds from the configuration provider, a pool
 * loader, a clock and two timeouts. Every lookup goes through the private pool method, which maps
 * an identifier to its pool key and turns a valid pool into an invalid result when the requested
 * container is missing from it. dataSource, isPresent, isValid and validity each read that result
 * in their own way. Configuration updates pass through the inner Updater, whose finish destroys
 * the cached pools for the changed identifiers, or every cached pool when no list is reported.
 * Shutdown closes all pools.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.ContainerDoesNotExistException;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
@Priority(2147483643)
public class DatabasePools implements DataSourceProvider, Lifecycle, DataSourceValidity, ConfigurationSerializer {

    /**
     * Source of pool configurations; configuration export and update calls are forwarded to it
     * unchanged.
     */
    private final DataSourceConfigurationsProvider confs;

    private final Log log;

    /**
     * Each entry is a MaybeValid holding either a pool or the error met while obtaining it;
     * lookups, destroys and the final close all go through this object.
     */
    private final RefreshablePoolDataSources<DatabasePool> pools;

    @Inject
    DatabasePools(Log log,
            Clock clock,
            DataSourceConfigurationsProvider confs,
            ConfiguredPoolDataSourceImplLoader loader,
            @Named("db.invalidPoolTimeout") TimeDuration errorDuration,
            @Optional @Named("db.idlePoolTimeout") TimeDuration idleTimeout)
    {
        this.log = log;
        this.confs = confs;
        // The configuration view and loader are local to the constructor, so only pools keeps a
        // reference to them.
        DatabasePoolConfigurations poolConfs = new DatabasePoolConfigurations(clock, confs);
        DatabasePoolLoader poolLoader = new DatabasePoolLoader(log, poolConfs, loader);
        // idleTimeout is @Optional, so it may arrive as null and is passed on as is.
        this.pools = new RefreshablePoolDataSources<>(clock, poolLoader, errorDuration, idleTimeout);
    }

    public Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> cached() {
        return pools.cached();
    }

    public MaybeValid<DatabasePool> cached(DataSourceIdentifier id) {
        return pools.cached(id);
    }

    /**
     * Turns the three validity states into a pool or an exception. NOT_PRESENT becomes a
     * configuration-does-not-exist error, and INVALID throws duplicate() of the stored error
     * rather than the stored instance. This expects the stored error to be a
     * ConnectionPoolException.
     */
    @Override
    public DatabasePool dataSource(DataSourceIdentifier id) throws SQLException, ConnectionPoolException {
        MaybeValid<DatabasePool> pool = pool(id);
        switch (pool.validity()) {
            case NOT_PRESENT:
                throw ConnectionPoolExceptions.configurationDoesNotExist(id);
            case INVALID:
                throw pool.errorAs(ConnectionPoolException.class).duplicate();
            default:
                return pool.get();
        }
    }

    /**
     * The answer rests only on validity().isPresent() of the result from pool(), and a
     * ConfigurationDoesNotExistException thrown during lookup counts as not present.
     */
    @Override
    public boolean isPresent(DataSourceIdentifier id) {
        boolean isPresent = false;
        try {
            MaybeValid<DatabasePool> pool = pool(id);
            if (pool.validity().isPresent()) {
                isPresent = true;
            }
        }
        catch (ConfigurationDoesNotExistException e) {
            // do nothing
        }
        return isPresent;
    }

    /**
     * When logError is false nothing is logged. Otherwise a missing pool is logged at finest, and
     * any other invalid state has its ConnectionPoolException logged at severe.
     */
    @Override
    public boolean isValid(DataSourceIdentifier id, boolean logError) {
        boolean valid = false;
        try {
            MaybeValid<DatabasePool> pool = pool(id);
            if (pool.validity().isValid()) {
                // For a valid result, the answer is whether the pool has the requested container.
                valid = pool.get().containerExists(id.container());
            }
            else {
                if (logError) {
                    switch (pool.validity()) {
                        case NOT_PRESENT:
                            log.finest("Service: " + id + " does not exist");
                            break;
                        default:
                            ConnectionPoolException e = pool.errorAs(ConnectionPoolException.class);
                            log.severe(e);
                    }
                }
                valid = false;
            }
        }
        catch (ConfigurationDoesNotExistException e) {
            if (logError) {
                log.finest("Pool: " + id + " does not exist");
            }
        }
        return valid;
    }

    @Override
    public void retrieveConfiguration(ZipBuilder zip) throws IOException {
        confs.retrieveConfiguration(zip);
    }

    @Override
    public void shutdown() {
        // ensure all database connections in pools are cleaned up
        invalidateAll();
    }

    @Override
    public void startup() {

    }

    @Override
    public ConfigurationSerializer.Updater startUpdate() {
        return new Updater(confs.startUpdate());
    }

    /**
     * A valid entry prints "valid\n" and then another "\n". For example, "p1: valid" is followed
     * by a blank line, while an invalid entry prints its error and a single newline.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Database Pool Statistics:\n");
        for (Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> pool : pools.cached()) {
            builder.append(pool.getKey());
            MaybeValid<DatabasePool> instance = pool.getValue();
            builder.append(": ");
            if (Validity.VALID == instance.validity()) {
                builder.append("valid\n");
            }
            else {
                builder.append(instance.error().toString());
            }
            builder.append("\n");
        }

        builder.append("\n");

        return builder.toString();
    }

    /**
     * Only legacy pool types are answered here; for any other type null is returned. A legacy
     * result that is valid in the cache, but whose pool itself reports !isValid(), is turned into
     * an invalid result carrying an IllegalStateException. In every returned case, transform swaps
     * the pool for the id.
     */
    @Override
    public MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
        if (id.poolType().isLegacy()) {
            MaybeValid<DatabasePool> pool = pool(id);
            if (pool.isValid() && !pool.get().isValid()) {
                return pool.invalid(new IllegalStateException()).transform(t -> id);
            }
            return pool.transform(t -> id);
        }
        else {
            return null;
        }
    }

    /**
     * Passes resource stores and removals straight to the configuration updater; only finish adds
     * work, by dropping cached pools so that later lookups are based on the new configuration.
     */
    class Updater implements ConfigurationSerializer.Updater {

        private final DataSourceConfigurationsProvider.Updater delegate;

        Updater(DataSourceConfigurationsProvider.Updater delegate) {
            this.delegate = delegate;
        }

        @Override
        public void finish() {
            // A null list means the delegate reported no specific identifiers, so every cached
            // pool is destroyed. A list such as [a, b] destroys only a and b.
            List<DataSourceIdentifier> updated = delegate.finish();
            if (updated == null) {
                Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> existing = pools.cached();
                for (Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> e : existing) {
                    DataSourceIdentifier id = e.getKey();
                    destroy(id);
                }
                log.info("reloaded pools: " + existing);
            }
            else {
                for (DataSourceIdentifier id : updated) {
                    destroy(id);
                }
                log.info("reloaded pools: " + updated);
            }
        }

        @Override
        public boolean removeConfigurationResource(String name) throws IOException {
            return delegate.removeConfigurationResource(name);
        }

        @Override
        public boolean storeConfigurationResource(String name, InputStream content) throws IOException {
            return delegate.storeConfigurationResource(name, content);
        }

    }

    /**
     * Drops the cached entry for one identifier; Updater.finish calls this for each changed
     * identifier.
     */
    void destroy(DataSourceIdentifier id) {
        pools.destroy(id);
    }

    /**
     * Closes all database pools.
     */
    void invalidateAll() {
        pools.close();
    }

    /**
     * Example: for an id naming container C, the lookup uses id.poolIdentifier(). If that pool is
     * valid but lacks C, the result becomes invalid with a ContainerDoesNotExistException built
     * from the id and the pool's configuration. Invalid or absent results are returned unchanged.
     */
    private MaybeValid<DatabasePool> pool(DataSourceIdentifier id) {
        DataSourceIdentifier poolKey = id.poolIdentifier();
        MaybeValid<DatabasePool> validity = pools.pool(poolKey);
        if (validity.isValid()) {
            boolean containerExists = validity.get().containerExists(id.container());
            if (containerExists) {
                return validity;
            }
            ContainerDoesNotExistException containerDoesNotExist = ConnectionPoolExceptions.containerDoesNotExist(id, validity.get().conf());
            return validity.invalid(containerDoesNotExist);
        }
        return validity;
    }

    /**
     * Reads the first column of the first row as an int. Any Throwable, including the one getInt
     * raises when rs.next() finds no row, is logged at finest and yields 0. So 0 stands for both
     * an empty count and a failed query.
     */
    private int schemaCount(HasConnection connectionFactory, DataSourceIdentifier id, String schemaCountStmt) {
        final int schemaCount;
        try (Connection conn = connectionFactory.getConnection();
             PreparedStatement stmt = conn.prepareStatement(schemaCountStmt);
             ResultSet rs = stmt.executeQuery()) {
            rs.next();
            schemaCount = rs.getInt(1);
        }
        catch (Throwable t) {
            log.finest(t);
            return 0;
        }
        return schemaCount;
    }

    @SuppressWarnings("unused")
    private void validateApexPoolConfigView(DataSourceIdentifier id, ValidatedConnectionFactory connectionFactory) {
        PoolType type = id.poolType();
        if (PoolType.ORDS_PUBLIC_USER == type) {
            DataSourceIdentifier ordsSchema = id.modify().schema(null).poolType(PoolType.ORDS_PUBLIC_USER).build();
            DataSourceIdentifier apexListener = ordsSchema.modify().poolType(PoolType.APEX_LISTENER).build();

            Configuration apexListenerConf = confs.conf(apexListener);
            if (apexListenerConf != null) {
                ValidatedConnectionFactory apexListenerConnectionFactory = ValidatedConnectionFactory.from(apexListenerConf);
                if (apexListenerConnectionFactory.isValid()) {
                    int apexListenerCount = schemaCount(apexListenerConnectionFactory, apexListener, "select count(*) from pool_config");
                    int ordsPublicUserCount = schemaCount(connectionFactory, ordsSchema, "select count(*) from ords_metadata.unified_pool_config where schema_type = 'BOTH' or schema_type = 'APEX' or schema_type is NULL");
                    if (ordsPublicUserCount == 0 && apexListenerCount != 0) {
                        String productName = Version.INSTANCE.getProductName();
                        StringBuilder msg = new StringBuilder();
                        msg.append("*** The pool named: ");
                        msg.append(ordsSchema);
                        msg.append(" is reporting no APEX workspaces are enabled for RESTful Services,\n but the pool named: ");
                        msg.append(apexListener);
                        msg.append(" is reporting ");
                        msg.append(apexListenerCount);
                        msg.append(" workspaces are enabled.\n");
                        msg.append("This implies APEX was installed after " + productName);
                        msg.append(". Please run the following command and restart " + productName + ":\n");
                        msg.append("\tjava -jar ");
                        msg.append(Version.INSTANCE.getProductAbbreviation());
                        msg.append(".war validate --database ");
                        String poolName = ordsSchema.pool();
                        msg.append(poolName);
                        msg.append("\n");
                        msg.append("APEX based RESTful Services, including those used to serve static resources will not function until this has been done.\n***");
                        log.severe(msg.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the factory when it is valid; otherwise throws a ConnectionPoolException built from
     * the pool identifier, the configuration and the factory's own error.
     */
    private ValidatedConnectionFactory validateConnection(DataSourceIdentifier poolIdentifier, Configuration conf) throws ConnectionPoolException {
        ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (factory.isValid()) {
            return factory;
        }
        else {
            throw ConnectionPoolExceptions.from(poolIdentifier, conf, factory.error());
        }
    }

}
