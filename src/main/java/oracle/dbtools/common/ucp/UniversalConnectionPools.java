/*
 * Hands out builders that create UCP PoolDataSource objects and apply a set of pool settings on
 * top of those applied by the parent PoolDataSources.Builder. The data source itself comes from an
 * injectable PoolDataSourceFactory, or, when none is injected, from a new PoolDataSourceImpl. A
 * builder records settings through fluent setters and writes them in configure, skipping those
 * still at their -1 or null marker so the pool's own default stays in force. Constructing an
 * instance lowers the UCP loggers to SEVERE, and a static instance built without a factory is
 * available outside dependency injection.
 */
package oracle.dbtools.common.ucp;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.ucp.PoolDataSources;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Use this class instead of the OOTB {@link oracle.ucp.jdbc.PoolDataSourceFactory} class to obtain {@link PoolDataSource} instances configured with
 * ORDS opinionated defaults.
 */
@Provides
public class UniversalConnectionPools {

    /**
     * Narrows Supplier to a named type so it can be injected on its own; Builder.createDataSource
     * asks it for the data source to configure.
     */
    public interface PoolDataSourceFactory extends Supplier<PoolDataSource> {
        @Override
        PoolDataSource get();
    }

    /**
     * A value of -1 or null means "leave the pool's default"; the exceptions are
     * validateConnectionOnBorrow, written on every configure, and secondsToTrustIdleConnection,
     * whose default is 0 rather than -1.
     */
    public static class Builder extends PoolDataSources.Builder {

        private String connectionFactoryClassName;
        private ConnectionLabelingCallback connectionLabelingCallback;
        private String connectionPoolName;
        private int inactiveConnectionTimeout = -1;
        private int initialPoolSize = -1;
        private int maxConnectionReuseCount = -1;
        private long maxConnectionReuseTime = -1L;
        /**
         * Because this starts at 0 rather than the -1 marker, configure sets 0 on every pool
         * unless the caller explicitly passes -1.
         */
        private int secondsToTrustIdleConnection = 0;
        private int maxPoolSize = -1;
        private int maxStatements = -1;
        private int minPoolSize = -1;
        private int connectionWaitTimeout = -1;
        private boolean validateConnectionOnBorrow = true;
        private final PoolDataSourceFactory factory;

        /**
         * Private, so builders are only obtained through UniversalConnectionPools.builder(), which
         * ties each one to that instance's factory.
         */
        private Builder(PoolDataSourceFactory factory) {
            this.factory = factory;
        }

        @Override
        public PoolDataSource configure(PoolDataSource dataSource) throws SQLException {
            // The parent's configuration runs first, so values written below come after whatever
            // it applies, and later calls act on the object it returns.
            var pds = super.configure(dataSource);
            if (connectionFactoryClassName != null)
                pds.setConnectionFactoryClassName(connectionFactoryClassName);
            if (connectionPoolName != null)
                pds.setConnectionPoolName(connectionPoolName);
            // Unconditional: with no setter called, every configured pool gets true.
            pds.setValidateConnectionOnBorrow(validateConnectionOnBorrow);
            // Only the exact value -1 is skipped; for example maxConnectionReuseCount(0) or any
            // other negative is still passed to the pool, which decides whether it is valid.
            if (maxConnectionReuseCount != -1)
                pds.setMaxConnectionReuseCount(maxConnectionReuseCount);
            // The int -1 is widened to long for the comparison, so the default -1L is skipped in
            // the same way.
            if (maxConnectionReuseTime != -1)
                pds.setMaxConnectionReuseTime(maxConnectionReuseTime);
            if (secondsToTrustIdleConnection != -1)
                pds.setSecondsToTrustIdleConnection(secondsToTrustIdleConnection);
            if (minPoolSize != -1)
                pds.setMinPoolSize(minPoolSize);
            if (maxPoolSize != -1)
                pds.setMaxPoolSize(maxPoolSize);
            if (initialPoolSize != -1)
                pds.setInitialPoolSize(initialPoolSize);
            if (maxStatements != -1)
                pds.setMaxStatements(maxStatements);
            if (inactiveConnectionTimeout != -1)
                pds.setInactiveConnectionTimeout(inactiveConnectionTimeout);
            // Registration can throw SQLException, which propagates out of configure after the
            // settings above have already been written.
            if (connectionLabelingCallback != null)
                pds.registerConnectionLabelingCallback(connectionLabelingCallback);
            if (connectionWaitTimeout != -1)
                pds.setConnectionWaitTimeout(connectionWaitTimeout);
            return pds;
        }

        /**
         * Each fluent setter returns this same builder; calling one twice keeps only the last
         * value.
         */
        public Builder connectionFactoryClassName(String connectionFactoryClassName) {
            this.connectionFactoryClassName = connectionFactoryClassName;
            return this;
        }

        public Builder connectionLabelingCallback(ConnectionLabelingCallback connectionLabelingCallback) {
            this.connectionLabelingCallback = connectionLabelingCallback;
            return this;
        }

        public Builder connectionPoolName(String connectionPoolName) {
            this.connectionPoolName = connectionPoolName;
            return this;
        }

        public Builder inactiveConnectionTimeout(int inactiveConnectionTimeout) {
            this.inactiveConnectionTimeout = inactiveConnectionTimeout;
            return this;
        }

        public Builder initialPoolSize(int initialPoolSize) {
            this.initialPoolSize = initialPoolSize;
            return this;
        }

        public Builder maxConnectionReuseCount(int maxConnectionReuseCount) {
            this.maxConnectionReuseCount = maxConnectionReuseCount;
            return this;
        }

        public Builder maxConnectionReuseTime(long maxConnectionReuseTime) {
            this.maxConnectionReuseTime = maxConnectionReuseTime;
            return this;
        }

        public Builder secondsToTrustIdleConnection(int secondsToTrustIdleConnection) {
            this.secondsToTrustIdleConnection = secondsToTrustIdleConnection;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder maxStatements(int maxStatements) {
            this.maxStatements = maxStatements;
            return this;
        }

        public Builder minPoolSize(int minPoolSize) {
            this.minPoolSize = minPoolSize;
            return this;
        }

        public Builder validateConnectionOnBorrow(boolean validateConnectionOnBorrow) {
            this.validateConnectionOnBorrow = validateConnectionOnBorrow;
            return this;
        }

        public Builder connectionWaitTimeout(int connectionWaitTimeout) {
            this.connectionWaitTimeout = connectionWaitTimeout;
            return this;
        }

        @Override
        protected PoolDataSource createDataSource() {
            return factory.get();
        }

    }

    /**
     * Never null after construction, since the constructor substitutes the default factory.
     */
    private final PoolDataSourceFactory factory;

    @Inject
    public UniversalConnectionPools(@Optional PoolDataSourceFactory factory) {
        // @Optional lets the container build this without a factory; null then falls back to
        // defaultFactory.
        this.factory = factory == null ? UniversalConnectionPools::defaultFactory : factory;
        // Only let SEVERE messages through from the UCP loggers
        Logger.getLogger(ConnectionLabelingCallback.class.getPackageName()).setLevel(Level.SEVERE);
    }

    public Builder builder() {
        // Every call returns a fresh builder with default settings; builders share only the
        // factory.
        return new Builder(factory);
    }

    public static UniversalConnectionPools instance() {
        // Returns the shared instance that always uses the default factory, for code running
        // outside dependency injection.
        return INSTANCE;
    }

    private static PoolDataSource defaultFactory() {
        return new PoolDataSourceImpl();
    }

    /**
     * Built during class initialisation, so loading this class already lowers the UCP logger level
     * to SEVERE.
     */
    private static final UniversalConnectionPools INSTANCE = new UniversalConnectionPools(null);

}
