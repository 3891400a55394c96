package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The connection factory of a configuration, checked by making one connection with it. A valid
 * factory knows the descriptor of its connections; an invalid one knows why it failed.
 */
public final class ValidatedConnectionFactory implements HasConnection, DataSourceConfigurator {

    /**
     * Exactly one of descriptor and error is null. Factory is null only when
     * ConnectionFactory.from failed, and then descriptor is null too.
     */
    private final ConnectionDescriptor descriptor;
    private final Throwable error;
    private final ConnectionFactory factory;

    private ValidatedConnectionFactory(final ConnectionFactory factory, final ConnectionDescriptor descriptor, final Throwable error) {
        this.factory = factory;
        this.descriptor = descriptor;
        this.error = error;
    }

    @Override
    public void close() throws IOException {
        // No factory exists when building it failed, so there is nothing to close.
        if (factory != null) {
            factory.close();
        }
    }

    @Override
    public void configure(final DataSourceBuilder<?> pds) throws SQLException {
        factory.configure(pds);
    }

    /**
     * @return the credentials of the factory's connections, null if the factory could not be
     *         made.
     */
    public ServiceCredentials credentials() {
        return factory == null ? null : factory.credentials();
    }

    /**
     * @return the descriptor of the factory's connections, null if it is not valid.
     */
    public ConnectionDescriptor descriptor() {
        return descriptor;
    }

    /**
     * @return why the factory is not valid, null if it is.
     */
    public Throwable error() {
        return error;
    }

    @Override
    public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
        return factory.getConnection(userType);
    }

    /**
     * @return true if a connection could be made.
     */
    public boolean isValid() {
        // A factory built from the configuration is still invalid if its probe connection failed.
        return error == null;
    }

    @Override
    public String toString() {
        return "ValidatedConnectionFactory [descriptor=" + descriptor + ", error=" + error + "]";
    }

    /**
     * Makes the connection factory of a configuration and checks it with one connection, closed at
     * once.
     *
     * @param conf the configuration.
     * @return the checked factory.
     */
    public static ValidatedConnectionFactory from(final Configuration conf) {
        final ConnectionFactory factory;
        try {
            // If building fails there is no factory to keep or close, so the result holds only the
            // error.
            factory = ConnectionFactory.from(conf);
        } catch (final RuntimeException e) {
            return new ValidatedConnectionFactory(null, null, e);
        }
        // The probe connection serves only to read the descriptor. The try-with-resources closes
        // it at once.
        try (Connection conn = factory.getConnection()) {
            final ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
            return new ValidatedConnectionFactory(factory, descriptor, null);
        } catch (final SQLException | RuntimeException e) {
            return new ValidatedConnectionFactory(factory, null, e);
        }
    }
}
