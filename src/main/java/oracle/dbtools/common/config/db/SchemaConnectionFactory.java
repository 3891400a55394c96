package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Makes connections to a schema of a pool, and tells who may authenticate against it.
 */
public interface SchemaConnectionFactory extends HasConnection {

    /**
     * @return how database users may authenticate against this pool.
     */
    JDBCAuthenticationMode authenticationMode();

    /**
     * @param user the database user.
     * @return false if the user may never authenticate against this pool.
     */
    boolean canAuthenticate(String user);

    /**
     * @return the descriptor of this pool's connections, narrowed to the schema.
     * @throws SQLException if the pool can't be reached.
     */
    ConnectionDescriptor connectionDescriptor() throws SQLException;

    /**
     * @return the pool and schema.
     */
    DataSourceIdentifier id();

    /**
     * Gets a connection and binds it, with its descriptor and this factory, under each of the
     * qualifiers.
     *
     * @param services the services of the request.
     * @param connectionType the kind of connection.
     * @param constraints the qualifiers.
     * @return the connection, or null when the pool is not configured.
     */
    Connection inject(Services.Builder services, ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints)
            throws ConnectionPoolException, SQLException, IllegalStateException;

    /**
     * @return true if the pool can give connections now.
     */
    boolean isValid();

    /**
     * @return a builder of a factory for another schema of the same pool.
     */
    Builder modify();

    /**
     * @return true if connections are made with the credentials of each request rather than the
     *         pool's.
     */
    boolean useRequestCredentials();

    /**
     * Builder of a factory for another schema.
     */
    interface Builder {

        /**
         * Builds the factory for the schema last given to this builder, on the same pool as the
         * factory whose modify() made the builder. With schema(String) connections go through the
         * pool; with schema(String, String) they are made directly with the schema's password.
         */
        SchemaConnectionFactory build();

        /**
         * @param schema the schema, connected to through the pool.
         * @return this builder.
         */
        Builder schema(String schema);

        /**
         * @param schema the schema, connected to directly with its password.
         * @param password the password.
         * @return this builder.
         */
        Builder schema(String schema, String password);
    }
}
