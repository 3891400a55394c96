/*
 * Supplies JDBCPool instances for pool locators from a RefreshablePoolDataSources cache that loads
 * through a JDBCPoolLoader wrapping a DatabasePoolLoader. pool(locator) turns a failed load into a
 * connection pool or internal server exception, and a missing entry into a configuration error. A
 * loaded pool is destroyed and fetched again when it is invalid (unless request credentials are
 * used) or when its version differs from the locator's. Each retry recurses with a higher count
 * bounded by MAX_RETRY_COUNT.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.SQLException;
import java.time.Clock;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePoolLoader;
import oracle.dbtools.common.config.db.RefreshablePoolDataSources;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.DirectConnectionCredentialsSource;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A cache of Oracle JDBC database connection pools, backed by
 * Universal Connection Pool data sources. Invalid pools are destroyed
 * and reloaded, up to a maximum number of retries.
 */
@ApplicationScoped
@Provides({ JDBCPoolCache.class, Lifecycle.class })
@Priority(Integer.MAX_VALUE - 3)
public class JDBCPoolCache implements Lifecycle {

    // Shared by all lookups; destroy(id) drops an entry so that a later lookup does not get the
    // same one back.
    private final RefreshablePoolDataSources<JDBCPool> pools;
    private final Clock clock;

    // Bounds the recursive retries that one pool(locator) call may make.
    protected static final int MAX_RETRY_COUNT = 10;

    @Inject
    public JDBCPoolCache(final Log log, final Clock clock, final ConfiguredPoolDataSourceImplLoader loader,
                         @Named("db.invalidPoolTimeout") final TimeDuration errorDuration,
                         @Optional @Named("db.idlePoolTimeout") final TimeDuration idleTimeout) {
        final DatabasePoolLoader poolLoader = new DatabasePoolLoader(log, clock, loader);
        final JDBCPoolLoader jdbcPoolLoader = new JDBCPoolLoader(poolLoader);

        this.clock = clock;
        // idleTimeout is injected as optional and may be null; errorDuration is always required.
        pools = new RefreshablePoolDataSources<JDBCPool>(clock, jdbcPoolLoader, errorDuration, idleTimeout);
    }

    public Set<Map.Entry<DataSourceIdentifier, MaybeValid<JDBCPool>>> cached() {
        return pools.cached();
    }

    public MaybeValid<JDBCPool> cached(final DataSourceIdentifier id) {
        return pools.cached(id);
    }

    public JDBCPool pool(final JDBCPoolLocator poolLocator) {
        // Every external lookup starts at retry count 0.
        return pool(poolLocator, 0);
    }

    // Looks up by locator but reports errors with the pool identifier and the locator's
    // configuration. The count is shared by the invalid-pool and version-mismatch retries, so both
    // together stay within the bound.
    protected JDBCPool pool(final JDBCPoolLocator poolLocator, final int retryCount)
            throws ConnectionPoolConfigurationException {
        final DataSourceIdentifier poolIdentifier = poolLocator.id().poolIdentifier();
        final Configuration conf = poolLocator.conf();
        final MaybeValid<JDBCPool> pool = poolValidity(poolLocator);

        switch (pool.validity()) {
        case INVALID:
            // Order matters: an existing ConnectionPoolException is rethrown unchanged before any
            // wrapping is tried.
            final Throwable cause = pool.error();

            if (cause instanceof ConnectionPoolException) {
                throw (ConnectionPoolException) cause;
            }

            if (cause instanceof IllegalStateException) {
                /*
                 * An SQLException wrapped in an IllegalStateException is reported
                 * as a connection pool exception.
                 */
                final Throwable rootCause = cause.getCause();

                if (rootCause instanceof SQLException) {
                    throw ConnectionPoolExceptions.from(poolIdentifier, conf, rootCause);
                } else {
                    throw new InternalServerException(cause);
                }
            }

            // A bare SQLException gets the same pool-specific mapping as one wrapped in
            // IllegalStateException; any other cause becomes a server error.
            if (cause instanceof SQLException) {
                throw ConnectionPoolExceptions.from(poolIdentifier, conf, cause);
            } else {
                throw new InternalServerException(cause);
            }
        // The cache has no entry for this locator, so the configuration does not exist.
        case NOT_PRESENT:
            throw ConnectionPoolExceptions.configurationDoesNotExist(poolIdentifier);
        // Reached only for entries that are neither INVALID nor NOT_PRESENT, so pool.get() has a
        // value.
        default:
            final JDBCPool jdbcPool = pool.get();

            // Only versioned configurations are compared with the loaded pool's version; others go
            // straight to the validity check.
            if (conf instanceof VersionedConfiguration) {
                final HttpEntityVersion expectedVersion = ((VersionedConfiguration) conf).entityVersion();
                final HttpEntityVersion currentPoolVersion = jdbcPool.conf().entityVersion();

                // NO_VERSION on either side skips the comparison, so the version is checked only
                // when both sides carry one.
                if (HttpEntityVersion.NO_VERSION.matches(expectedVersion)
                        || HttpEntityVersion.NO_VERSION.matches(currentPoolVersion)
                        || expectedVersion.matches(currentPoolVersion)) {
                    // With request-supplied credentials an invalid pool is returned as it is
                    // instead of being reloaded.
                    if (!jdbcPool.isValid() && !useRequestCredentials(conf)) {
                        pools.destroy(poolIdentifier);

                        final int newRetryCount = retryCount + 1;

                        // Example: with retryCount 10 the pool is destroyed, the new count 11
                        // exceeds 10, and the exception is thrown without another lookup.
                        if (newRetryCount > MAX_RETRY_COUNT) {
                            throw ConnectionPoolExceptions.maximumRetryAttemptsReached(poolIdentifier, conf);
                        }

                        return pool(poolLocator, newRetryCount);
                    }

                    return jdbcPool;
                } else {
                    // Unlike the invalid-pool branch, the count is checked before destroying, so
                    // at exactly 10 the mismatched pool is left in the cache and an error is
                    // raised.
                    if (retryCount == MAX_RETRY_COUNT) {
                        throw ConnectionPoolExceptions.httpEntityVersionMismatchException(poolIdentifier,
                                conf, currentPoolVersion, expectedVersion);
                    } else {
                        pools.destroy(poolIdentifier);

                        return pool(poolLocator, retryCount + 1);
                    }
                }
            } else {
                // The same invalid-pool reload as the versioned branch, for configurations that
                // carry no version.
                if (!jdbcPool.isValid() && !useRequestCredentials(conf)) {
                    pools.destroy(poolIdentifier);

                    final int newRetryCount = retryCount + 1;

                    if (newRetryCount > MAX_RETRY_COUNT) {
                        throw ConnectionPoolExceptions.maximumRetryAttemptsReached(poolIdentifier, conf);
                    }

                    return pool(poolLocator, newRetryCount);
                }

                return jdbcPool;
            }
        }
    }

    public boolean useRequestCredentials(final Configuration conf) {
        // True only when the credentials source read from the configuration is REQUEST.
        return DirectConnectionCredentialsSource.REQUEST == DirectConnectionCredentialsSource.from(conf);
    }

    MaybeValid<JDBCPool> poolValidity(final JDBCPoolLocator poolLocator) {
        // pool() calls this on every attempt, so each retry reads whatever the cache holds after
        // the previous destroy.
        return pools.pool(poolLocator);
    }

    public void shutdown() {
        pools.close();
    }

    // Nothing to start, because the cache is built in the constructor.
    public void startup() {}

    Clock clock() {
        return clock;
    }

}
