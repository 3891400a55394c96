package oracle.dbtools.jdbc.pools;

import java.time.Clock;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Finds the pool of a locator in the pool cache, each time it is asked, so that a pool that was
 * refreshed or reloaded is found afresh.
 */
public class JDBCPoolResolver {

    private final JDBCPoolCache cache;
    private final JDBCPoolLocator locator;

    private JDBCPoolResolver(final JDBCPoolCache cache, final JDBCPoolLocator locator) {
        this.cache = cache;
        this.locator = locator;
    }

    /**
     * @return the clock of the pool cache.
     */
    public Clock clock() {
        // The clock is the cache's, so time-based checks agree with the cache's own.
        return cache.clock();
    }

    /**
     * @return the configuration of the pool.
     */
    public Configuration conf() {
        return locator.conf();
    }

    /**
     * @return the locator of the pool.
     */
    public JDBCPoolLocator locator() {
        return locator;
    }

    /**
     * @return a builder of a resolver of the same pool, or of one of its services.
     */
    public Builder modify() {
        // The new builder starts with no service. Building it unchanged gives a resolver of the
        // same locator.
        return new Builder(cache, locator);
    }

    /**
     * @return the pool.
     * @throws oracle.dbtools.common.jdbc.ConnectionPoolException if the pool can't be loaded.
     */
    public JDBCPool resolve() {
        // Looked up in the cache on every call. A caller that keeps the returned pool won't see a
        // later refresh or reload.
        return cache.pool(locator);
    }

    @Override
    public String toString() {
        return "JDBCPoolResolver [locator=" + locator + "]";
    }

    /**
     * The only way to create a resolver outside modify, and it is package-private.
     */
    static JDBCPoolResolver of(final JDBCPoolCache cache, final JDBCPoolLocator locator) {
        return new JDBCPoolResolver(cache, locator);
    }

    /**
     * Builder of resolvers.
     */
    public static class Builder {
        private final JDBCPoolCache cache;
        private final JDBCPoolLocator locator;
        private String service;

        private Builder(final JDBCPoolCache cache, final JDBCPoolLocator locator) {
            this.cache = cache;
            this.locator = locator;
        }

        /**
         * @return a resolver of the pool, bound to the service when one was named.
         */
        public JDBCPoolResolver build() {
            if (service == null) {
                return new JDBCPoolResolver(cache, locator);
            }
            // The service only takes effect for a templated configuration; JDBCServiceLocator
            // keeps any other configuration and id as they are.
            return new JDBCPoolResolver(cache, JDBCServiceLocator.of(locator, service));
        }

        /**
         * @param service the service of the pool's database to bind a templated pool to.
         * @return this builder.
         */
        public Builder service(final String service) {
            this.service = service;
            return this;
        }
    }
}
