package oracle.dbtools.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.jdbc.datasource.OracleDataSource;

/**
 * Makes the data sources of the database's driver.
 */
public final class OracleDataSources {

    private OracleDataSources() {
    }

    /**
     * @return a new builder; settings never carry over between builders.
     */
    public Builder builder() {
        // Each call returns a separate builder, so one caller's settings never reach another's
        // data source.
        return new Builder();
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    /**
     * Holds no state, so a single shared instance is enough.
     */
    private static final OracleDataSources INSTANCE = new OracleDataSources();

    /**
     * Builder of data sources of the driver. Fast connection failover and the ONS configuration
     * are settings of pools, which a plain data source has not.
     */
    public static final class Builder extends DataSourceBuilderBase<OracleDataSource> {

        private Builder() {
        }

        /**
         * The fastConnectionFailover and onsConfiguration arguments are ignored here.
         */
        @Override
        protected void configure(final OracleDataSource ds, final String url, final String user, final String password,
                final Properties connectionProperties, final SSLContext sslContext, final Boolean fastConnectionFailover,
                final String onsConfiguration) throws SQLException {
            // Each null is skipped, so the driver keeps its own default for that setting.
            if (url != null) {
                ds.setURL(url);
            }
            if (user != null) {
                ds.setUser(user);
            }
            if (password != null) {
                ds.setPassword(password);
            }
            if (connectionProperties != null) {
                ds.setConnectionProperties(connectionProperties);
            }
            if (sslContext != null) {
                ds.setSSLContext(sslContext);
            }
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            // The implementation class is created directly and returned as the interface type.
            return new oracle.jdbc.datasource.impl.OracleDataSource();
        }
    }
}
