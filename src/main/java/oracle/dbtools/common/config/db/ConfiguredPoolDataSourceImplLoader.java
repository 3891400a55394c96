/*
 * Builds a UCP connection pool for one database pool configuration and wraps it in a
 * ConfiguredPoolDataSourceImpl. load first merges global, pool and override settings, then
 * validates the connection factory and configures a pool builder from the merged values. It builds
 * the pool, tries one test connection, and looks the pool up again by its unique name in the pool
 * manager. It also prepares a PoolCloser that hands pool shutdown to the destroyer. The whole
 * setup runs inside a "pool-setup" tracing span, and failures are converted into
 * ConnectionPoolException.
 */
package oracle.dbtools.common.config.db;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.HasOverrides;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * For creating a DataSource
 */
@Provides
public class ConfiguredPoolDataSourceImplLoader {

    /**
     * Source of the builder used to create each pool.
     */
    private final UniversalConnectionPools pools;

    /**
     * Supplies the connection labeling callback that is installed on each pool before it is built.
     */
    private final Connections callbacks;

    /**
     * May be null, in which case pools get no PoolCloser.
     */
    private final DatabasePoolDestroyer destroyer;

    private final Log log;

    private final Configuration globalConfig;

    /**
     * Looks up the built pool by the unique name that load assigns to the builder.
     */
    private final UniversalConnectionPoolManager manager;

    /**
     * Optional; when null the PoolDataSource is used untracked.
     */
    private final JDBCResourceTracker tracker;


    /**
     * Uses the shared stream provider, the shared UniversalConnectionPools instance and a new
     * manager provider, and passes no tracker.
     */
    public ConfiguredPoolDataSourceImplLoader(Log log, Configuration globalConfig, DatabaseURLs urls, Connections callbacks, DatabasePoolDestroyer destroyer, String walletCacheFolder) {
        this(log, globalConfig, IOStreamsProvider.getInstance(), UniversalConnectionPools.instance(), urls, callbacks, destroyer, new UniversalConnectionPoolManagerProvider(log),
                walletCacheFolder, null);
    }

    @Inject
    ConfiguredPoolDataSourceImplLoader(Log log, Configuration globalConf, IOStreams streams,
            UniversalConnectionPools pools,
            DatabaseURLs urls, Connections callbacks, DatabasePoolDestroyer destroyer, UniversalConnectionPoolManager manager,
            @Named("db.wallet.cache") String walletCacheFolder, JDBCResourceTracker tracker) {
        // A null wallet cache folder stays null instead of being turned into a Path.
        this(log, globalConf, streams, pools, urls, callbacks, destroyer, manager, walletCacheFolder == null ? null : Paths.get(walletCacheFolder), tracker);


    }

    ConfiguredPoolDataSourceImplLoader(Log log, Configuration globalConfig, IOStreams streams,
                                       UniversalConnectionPools pools,
                                       DatabaseURLs urls, Connections callbacks, DatabasePoolDestroyer destroyer, UniversalConnectionPoolManager manager,
                                       Path walletCacheFolder, JDBCResourceTracker tracker) {
        this.log = log;
        this.globalConfig = globalConfig;
        this.pools = pools;
        this.callbacks = callbacks;
        this.destroyer = destroyer;
        this.manager = manager;
        this.tracker = tracker;
    }


    /**
     * The order of builder calls matters: the settings applied from jdbc.MaxLimit onward run after
     * the optional configurator, so they replace any values it set for the same properties. A
     * failed test connection does not abort the load.
     */
    public ConfiguredPoolDataSourceImpl load(DatabasePoolConfiguration poolOnlyConfig)
            throws ConnectionPoolException {

        // Runs before the span starts, so failures here are not recorded on it.
        Map<String, String> combinedConfigurations = combineConfigurations(poolOnlyConfig);

        final Span span = OrdsTracer.tracer().spanBuilder("pool-setup").setAttribute("ords.poolid", poolOnlyConfig.id().toString()).startSpan();
        try (Scope scope = span.makeCurrent()) {
            // Throws IllegalStateException for an invalid factory, which the outer catch unwraps
            // via getCause.
            ValidatedConnectionFactory factory = validatePool(poolOnlyConfig);
            ConnectionDescriptor descriptor = factory.descriptor();
            String confName = poolOnlyConfig.id().toString();
            ConfigurationValues combinedValues = new ConfigurationValues(confName, ConfigurationMap.from(combinedConfigurations), log);
            try {
                UniversalConnectionPools.Builder builder = pools.builder();
                ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(poolOnlyConfig);
                log.fine("Using Connection Factory type: " + connectionFactoryType);
                connectionFactoryType.configure(builder, poolOnlyConfig);
                // This name must match the one used in universalConnectionPool, or the manager
                // lookup will not find this pool.
                builder.connectionPoolName(poolOnlyConfig.uniquePoolName());
                listConfiguration(confName, combinedConfigurations);
                factory.configure(builder);
                Optional<DataSourceConfigurator> configurator = poolOnlyConfig.configurator();
                if (configurator.isPresent()) {
                    configurator.get().configure((DataSourceBuilder) builder);
                }
                builder.validateConnectionOnBorrow(true);
                builder.maxConnectionReuseCount(combinedValues.intValue("jdbc.MaxConnectionReuseCount", 1000));
                builder.maxConnectionReuseTime(combinedValues.intValue("jdbc.MaxConnectionReuseTime", 0));
                builder.secondsToTrustIdleConnection(combinedValues.intValue("jdbc.SecondsToTrustIdleConnection", 0));
                builder.minPoolSize(combinedValues.intValue("jdbc.MinLimit", 2));
                // MaxLimit and InitialLimit are read with WARNING level, unlike the other integer
                // settings.
                builder.maxPoolSize(combinedValues.intValue(Level.WARNING, "jdbc.MaxLimit", 10));
                builder.initialPoolSize(combinedValues.intValue(Level.WARNING, "jdbc.InitialLimit", 10));
                builder.inactiveConnectionTimeout(combinedValues.intValue("jdbc.InactivityTimeout", 1800));
                builder.maxStatements(combinedValues.intValue("jdbc.MaxStatementsLimit", 10));
                builder.fastConnectionFailover(combinedValues.booleanValue("jdbc.enableONS", false));
                builder.onsConfiguration(combinedValues.get("jdbc.ONSConfig"));
                builder.connectionWaitTimeout(combinedValues.intValue("jdbc.ConnectionWaitTimeout", 3));
                Set<String> schemaBlackList = schemaBlackList(combinedValues.get("db.proxyBlackList"));
                log.finer("\n\n\nBlack Listed db users: " + schemaBlackList);
                RetryStrategy retries = retryStrategy(combinedValues);
                // assign connection configuration before creating the pool
                builder.connectionLabelingCallback(callbacks.callback(retries, schemaBlackList));
                PoolDataSource pds = builder.build();
                // Opens and closes one connection to check the pool works. An SQLException is only
                // logged, and the log is skipped for the nonOracle descriptor.
                try (Connection conn = pds.getConnection()) {
                    log.finest("Created Pool: " + poolOnlyConfig.id() + " at: " + poolOnlyConfig.created());
                } catch (SQLException e) {
                    if (!descriptor.equals(ConnectionDescriptor.nonOracle())) {
                        log.warning(e);
                    }
                }
                PoolDataSource tracked = tracker == null ? pds : tracker.track(pds);
                UniversalConnectionPool ucp = universalConnectionPool(poolOnlyConfig.uniquePoolName());
                PoolCloser poolCloser = poolCloser(poolOnlyConfig);
                ServiceCredentials credentials = factory.credentials();

                ConfiguredPoolDataSourceImpl pool = new ConfiguredPoolDataSourceImpl(log, poolOnlyConfig, credentials, descriptor, tracked,
                        ucp, poolCloser, factory);



                return pool;

            } catch (ConnectionPoolException e) {
                // Rethrown as is so the generic Throwable handler below does not wrap it a second
                // time.
                throw e;
            } catch (SQLException e) {
                throw ConnectionPoolExceptions.from(poolOnlyConfig.id(), poolOnlyConfig, e);
            } catch (Throwable t) {
                throw ConnectionPoolExceptions.from(poolOnlyConfig.id(), poolOnlyConfig, t);
            }

        } catch (IllegalStateException e) {
            ConnectionPoolException cpe = ConnectionPoolExceptions.from(poolOnlyConfig.id(), poolOnlyConfig, e.getCause());
            OrdsTracer.recordSpanError(span, cpe);
            throw cpe;
        } catch (Throwable t) {
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            span.end();
        }
    }


    /**
     * Precedence rises from global settings to pool settings to overrides. Global and override
     * values count only for keys in overrideablePoolSettings, while every pool key is kept. For
     * example, global jdbc.MaxLimit=20, pool jdbc.MaxLimit=30 and override jdbc.MaxLimit=40 give
     * 40. Any failure is logged as a warning and the method returns null.
     */
    protected Map<String,String> combineConfigurations(DatabasePoolConfiguration poolConfig){
        try {
            // Override values exist only when the global configuration implements HasOverrides;
            // otherwise an empty map is used.
            Map<String, String> overrides= (globalConfig instanceof HasOverrides)?((HasOverrides)globalConfig).overrides():Map.of();
            Map<String,String> allConfigProperties=new HashMap<>();
            for(String globalPropName:globalConfig.propertyNames()){
                if(overrideablePoolSettings.contains(globalPropName)){
                    allConfigProperties.put(globalPropName,globalConfig.get(globalPropName));
                }
            }
            for(String poolPropName:poolConfig.propertyNames()){
                allConfigProperties.put(poolPropName, poolConfig.get(poolPropName));
            }
            for(String overridePropName:overrides.keySet()){
                if(overrideablePoolSettings.contains(overridePropName)){
                    allConfigProperties.put(overridePropName, overrides.get(overridePropName));
                }
            }
            return allConfigProperties;

        }catch (Throwable t){
            log.warning(new CombinedConfigurationException(t));
        }
        return null;
    }

    /**
     * Determined max drain time - at most config "db.poolDestroyTimeout"
     */
    private TimeDuration gracefulTimeout(Configuration conf) {
        // Reads from the pool configuration passed in. Without the key, "5m" is parsed.
        TimeDuration gracefulTimeout = TimeDuration.parse(conf.get("db.poolDestroyTimeout", "5m"));
        return gracefulTimeout;
    }

    /**
     * List the pool configuration to log as INFO
     */
    private void listConfiguration(String name, Map<String,String> properties) {
        final StringBuilder text = new StringBuilder();
        text.append("Configuration properties for: " + name + "\n");

        for (String propName : properties.keySet()) {
            text.append(propName);
            text.append('=');
            if (IS_PASSWORD.apply(propName))
                text.append(PASSWORD_SUBSTITUTE);
            else {
                String value = properties.get(propName);
                text.append(value == null ? "null" : value.toString());
            }
            text.append("\n");
        }
        log.info(text.toString());
    }


    /**
     * Returns null when no destroyer was supplied, and that null is passed on to the pool
     * implementation.
     */
    private PoolCloser poolCloser(DatabasePoolConfiguration conf) {
        if (destroyer == null) {
            return null;
        }
        TimeDuration gracefulTimeout = gracefulTimeout(conf);
        PoolCloser poolCloser = new PoolCloser(destroyer, conf.uniquePoolName(), gracefulTimeout);
        return poolCloser;
    }

    private RetryStrategy retryStrategy(ConfigurationValues values) {
        RetryStrategy.Builder retries = RetryStrategy.builder();
        // The key spelling here is what the configuration must use.
        TimeDuration backOffInterval = values.duration("db.aquireBackOffInterval", DEFAULT_BACK_OFF_INTERVAL);
        TimeDuration maximumInterval = values.duration("db.acquireMaximumInterval", DEFAULT_MAXIMUM_INTERVAL);
        // With no keys set, the strategy uses a 100 ms back-off, a 2000 ms maximum interval and 3
        // retries.
        int retryCount = values.intValue("db.acquireRetryCount", 3);
        return retries.log(log).backOffInterval(backOffInterval).maximumInterval(maximumInterval).retryCount(retryCount).build();
    }

    /**
     * Each entry from Text.commaDelimited is upper-cased, and the TreeSet drops duplicates and
     * keeps the names sorted. For example, "hr,HR" yields the single entry HR. Null or empty text
     * yields an empty set.
     */
    private Set<String> schemaBlackList(String text) {
        Set<String> blackList = new TreeSet<String>();
        if (!NullOrEmpty.nullOrEmpty(text)) {
            List<String> schemas = Arrays.asList(Text.commaDelimited(text));
            for (String schema : schemas) {
                blackList.add(schema.toUpperCase());
            }
        }
        return blackList;
    }

    private UniversalConnectionPool universalConnectionPool(String uniquePoolName) throws UniversalConnectionPoolException {
        UniversalConnectionPool ucp = manager.getConnectionPool(uniquePoolName);
        return ucp;
    }

    /**
     * Check the descriptor, attempt to get a connection
     *
     * @throws IllegalStateException if the connection factory is not valid
     */
    private ValidatedConnectionFactory validatePool(DatabasePoolConfiguration conf) throws IllegalStateException {
        // A valid factory is returned at once. Every other path ends by throwing.
        ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (factory.isValid()) {
            return factory;
        }

        // Only recoverable SQL errors are logged here. Other errors are thrown without a log
        // entry.
        if (factory.error() instanceof SQLRecoverableException) {
            SQLRecoverableException recoverable = (SQLRecoverableException) factory.error();
            String msg = invalidPoolMessage(conf, recoverable);
            // An invalid service name is downgraded to FINE logging only when db.serviceNameSuffix
            // is set.
            if (INVALID_SERVICE_NAME == recoverable.getErrorCode() && conf.get("db.serviceNameSuffix") != null) {
                // invalid service name with a configured suffix is only logged at fine level
                log.fine(recoverable);
                log.fine(msg);
            } else {
                log.severe(msg);
            }
        }
        throw new IllegalStateException(factory.error());
    }

    /**
     * Builds "message,uniquePoolName,url" from the exception message, the pool name and the URL
     * derived from the configuration.
     */
    private String invalidPoolMessage(DatabasePoolConfiguration conf, SQLRecoverableException sqlException) {
        StringBuilder message = new StringBuilder();
        message.append(sqlException.getMessage());
        message.append(",");
        message.append(conf.uniquePoolName());
        message.append(",");
        message.append(DatabaseURL.from(conf).url());
        return message.toString();
    }

    /**
     * Wraps whatever combineConfigurations caught so the failure can be logged as a single
     * warning. It is a non-static inner class, so each instance is tied to a loader.
     */
    public class CombinedConfigurationException extends Exception{

        private static final long serialVersionUID = -5982094109895279777L;
        public CombinedConfigurationException(Throwable t) {
            super(t);
        }

        
    }

    /**
     * Default wait before retrying a connection acquire.
     */
    private static final TimeDuration DEFAULT_BACK_OFF_INTERVAL = new TimeDuration(100, TimeUnit.MILLISECONDS);

    /**
     * Default upper limit for the retry interval.
     */
    private static final TimeDuration DEFAULT_MAXIMUM_INTERVAL = new TimeDuration(2000, TimeUnit.MILLISECONDS);

    private static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * Compared against SQLRecoverableException.getErrorCode in validatePool.
     */
    private static final int INVALID_SERVICE_NAME = 12514;

    private static final Selector<String> IS_PASSWORD = new IsPassword();

    private static final String PASSWORD_SUBSTITUTE = "******";

    private static class IsPassword implements Selector<String> {

        @Override
        public Boolean apply(String x) {
            // Matches any key ending in ".password" plus the exact key db.wallet.zip. Matching is
            // case-sensitive.
            return x.endsWith(".password") || "db.wallet.zip".equals(x);
        }
    }

    /**
     * Submits at most one destroy task for a pool. Repeated or concurrent close calls do not
     * submit a second one.
     */
    private static class PoolCloser implements AutoCloseable {

        private final DatabasePoolDestroyer destroyer;

        private final AtomicReference<DatabasePoolDestroyTask> destroyTask;

        private final TimeDuration gracefulTimeout;

        private final String uniquePoolName;

        public PoolCloser(DatabasePoolDestroyer destroyer, String uniquePoolName, TimeDuration gracefulTimeout) {
            this.destroyer = destroyer;
            this.uniquePoolName = uniquePoolName;
            this.gracefulTimeout = gracefulTimeout;
            this.destroyTask = new AtomicReference<DatabasePoolDestroyTask>();
        }

        /**
         * Two racing callers may each create a task, but only the caller whose compareAndSet
         * succeeds submits it. Once a task is stored, later calls do nothing.
         */
        @Override
        public void close() throws Exception {
            if (destroyTask.get() == null) {
                DatabasePoolDestroyTask task = destroyer.destroyPoolTask(uniquePoolName, gracefulTimeout);
                // only submit the task if no one else has grabbed ownership
                if (destroyTask.compareAndSet(null, task)) {
                    task.submit();
                }
            }
        }
    }

    /**
     * The pool keys that global settings and overrides may supply. These are the same keys load
     * reads, apart from the db.* settings, which come only from the pool configuration itself.
     */
    final List<String> overrideablePoolSettings=Arrays.asList(new String[] {"jdbc.MaxConnectionReuseCount","jdbc.MaxConnectionReuseTime","jdbc.SecondsToTrustIdleConnection","jdbc.MaxLimit","jdbc.MinLimit",
"jdbc.InitialLimit","jdbc.InactivityTimeout","jdbc.MaxStatementsLimit","jdbc.enableONS","jdbc.ONSConfig", "jdbc.ConnectionWaitTimeout"});

}
