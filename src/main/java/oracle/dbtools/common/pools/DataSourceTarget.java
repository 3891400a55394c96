package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A data source that requests are served from: a pool, possibly narrowed to a service, a
 * container or a schema. Its value is a connection to it.
 */
public interface DataSourceTarget extends SchemaConnectionFactory, HasValidity<Connection> {

    /**
     * @return the pool's configuration, may be null when the pool can't be found.
     */
    Configuration conf();

    @Override
    ConnectionDescriptor connectionDescriptor() throws SQLException;

    /**
     * @return the error that loading the pool failed with, null if it is valid.
     */
    @Override
    Throwable error();

    /**
     * @return the error that loading the pool failed with, cast to the type.
     */
    default <E extends Throwable> E errorAs(final Class<E> type) {
        // A null error gives null. An error of any other type throws ClassCastException.
        return type.cast(error());
    }

    /**
     * @return a connection to the data source.
     */
    @Override
    default Connection get() throws SQLException {
        // This lets a target serve wherever a HasValidity value is asked for. Each call asks
        // getConnection() again.
        return getConnection();
    }

    @Override
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;

    /**
     * @return true if the pool is configured, whether or not it is valid.
     */
    boolean isPresent();

    @Override
    boolean isValid();

    Log log();

    @Override
    Builder modify();

    /**
     * The data source a path prefix names within this one: a pluggable database, or a service
     * formed from the prefix.
     *
     * @param prefix the path prefix.
     * @return the data source and the prefix, or null if the prefix names none.
     */
    ResolvedTarget resolve(String prefix);

    /**
     * @param basePath the path prefix.
     * @param target the data source it names.
     * @return the pair.
     */
    default ResolvedTarget resolved(final String basePath, final DataSourceTarget target) {
        return new ResolvedTarget(basePath, target);
    }

    /**
     * @return true if schemas of the data source can be found by their aliases.
     */
    boolean supportsSchemaResolution();

    @Override
    Validity validity();

    /**
     * Builder of a modified data source.
     */
    interface Builder extends SchemaConnectionFactory.Builder {

        @Override
        DataSourceTarget build();

        Builder container(String container);

        Builder pool(String pool);

        Builder poolType(PoolType poolType);

        @Override
        Builder schema(String schema);

        @Override
        Builder schema(String schema, String password);

        Builder schemaType(SchemaType schemaType);

        Builder service(String service);
    }

    /**
     * A data source named by a path prefix.
     */
    final class ResolvedTarget {
        private final String basePath;
        private final DataSourceTarget target;

        /**
         * Neither argument is checked, so either may be null.
         */
        public ResolvedTarget(final String basePath, final DataSourceTarget target) {
            this.basePath = basePath;
            this.target = target;
        }

        /**
         * @return the path prefix.
         */
        public String basePath() {
            return basePath;
        }

        /**
         * @return the data source.
         */
        public DataSourceTarget target() {
            return target;
        }

        @Override
        public String toString() {
            return "ResolvedTarget [basePath=" + basePath + ", target=" + target + "]";
        }
    }
}
