/*
 * Adapts a RemoteMapping into a JDBCPoolLocator. The identifier is built from the mapped pool name
 * with the REMOTE pool type, and the tenant is passed through from the mapping. The settings are
 * wrapped in a configuration that also carries the HTTP entity version of the answer. No pool
 * filter is applied.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Locates the pool that the remote configuration server mapped a host to. Its configuration
 * carries the version of the server's answer, so that a pool made from an older answer is
 * reloaded.
 */
class RemotePoolLocator implements JDBCPoolLocator {

    private final RemoteConfiguration conf;
    private final DataSourceIdentifier id;
    private final RemoteMapping mapping;

    /**
     * The mapping is kept for tenant() and toString(); the identifier and configuration are
     * derived from it once, here.
     */
    RemotePoolLocator(final RemoteMapping mapping, final HttpEntityVersion entityVersion) {
        this.mapping = mapping;
        this.id = DataSourceIdentifier.builder(mapping.pool()).poolType(PoolType.REMOTE).build();
        // A null version becomes NO_VERSION, so equals in RemoteConfiguration can call
        // entityVersion.equals without a null check.
        this.conf = new RemoteConfiguration(ConfigurationMap.from(mapping.settings()),
                entityVersion == null ? HttpEntityVersion.NO_VERSION : entityVersion);
    }

    @Override
    public Configuration conf() {
        return conf;
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        // Always NONE: remote pools get no filtering.
        return JDBCPoolFilter.NONE;
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return mapping.tenant();
    }

    @Override
    public String toString() {
        return "RemotePoolLocator [id=" + id + ", mapping=" + mapping + "]";
    }

    /**
     * The settings of a remote pool, with the version of the answer they came in.
     */
    private static final class RemoteConfiguration implements VersionedConfiguration {
        private final ConfigurationMap conf;
        private final HttpEntityVersion entityVersion;

        RemoteConfiguration(final ConfigurationMap conf, final HttpEntityVersion entityVersion) {
            this.conf = conf;
            this.entityVersion = entityVersion;
        }

        @Override
        public HttpEntityVersion entityVersion() {
            return entityVersion;
        }

        /**
         * Two configurations are equal only when both the settings and the version match, so
         * identical settings from a newer answer compare unequal.
         */
        @Override
        public boolean equals(final Object obj) {
            return obj instanceof RemoteConfiguration && conf.equals(((RemoteConfiguration) obj).conf)
                    && entityVersion.equals(((RemoteConfiguration) obj).entityVersion);
        }

        @Override
        public String get(final String name) {
            return conf.get(name);
        }

        @Override
        public String getPassword(final String name) {
            return conf.getPassword(name);
        }

        /**
         * Hashes the settings alone. This stays consistent with equals because equal objects have
         * equal settings; configurations that differ only in version simply share a hash.
         */
        @Override
        public int hashCode() {
            return conf.hashCode();
        }

        @Override
        public Iterable<String> propertyNames() {
            return conf.propertyNames();
        }

        @Override
        public String toString() {
            return conf.toString();
        }
    }
}
