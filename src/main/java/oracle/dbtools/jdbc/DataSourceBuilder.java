package oracle.dbtools.jdbc;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * Gathers the settings of a {@link DataSource} (where it connects, as whom, how) and applies them
 * to one.
 *
 * @param <T> the type of data source.
 */
public interface DataSourceBuilder<T extends DataSource> {

    /**
     * Resolves host names to addresses, in place of the system's resolver.
     */
    interface HostnameResolver {
        /**
         * The addresses of a host.
         *
         * @param host the host name.
         * @return the addresses.
         * @throws UnknownHostException if the host can't be resolved.
         */
        InetAddress[] getAllByName(String host) throws UnknownHostException;
    }

    /**
     * Creates a data source with the settings.
     *
     * @return the data source.
     * @throws SQLException if it can't be created.
     */
    T build() throws SQLException;

    /**
     * Applies the settings to a data source.
     *
     * @param dataSource the data source.
     * @return the data source.
     * @throws SQLException if a setting is refused.
     */
    T configure(T dataSource) throws SQLException;

    /**
     * Adds connection properties; a property set before keeps its value unless given again.
     *
     * @param connectionProperties the properties.
     * @return this builder.
     */
    DataSourceBuilder<T> connectionProperties(Properties connectionProperties);

    /**
     * The setters record settings that build() and configure() apply. Each returns a builder so
     * that calls can be chained.
     */
    DataSourceBuilder<T> fastConnectionFailover(Boolean enabled);

    /**
     * Used in place of the system's resolver.
     */
    DataSourceBuilder<T> hostnameResolver(HostnameResolver hostnameResolver);

    /**
     * The proxy that connections over HTTPS go through.
     *
     * @return the proxy, null if none.
     */
    URI httpsProxy();

    /**
     * Read back by httpsProxy(). Null means no proxy.
     */
    DataSourceBuilder<T> httpsProxy(URI httpsProxy);

    DataSourceBuilder<T> onsConfiguration(String onsConfig);

    DataSourceBuilder<T> password(String password);

    /**
     * The alias naming the database service, to be resolved to a URL (from a tnsnames.ora or a
     * wallet).
     *
     * @return the alias, null if none.
     */
    String serviceAlias();

    /**
     * Read back by serviceAlias(). Null means none.
     */
    DataSourceBuilder<T> serviceAlias(String serviceAlias);

    DataSourceBuilder<T> sslContext(SSLContext sslContext);

    /**
     * The URL connections are made to.
     *
     * @return the URL, null if not set.
     */
    String url();

    /**
     * Read back by url(). Null means not set.
     */
    DataSourceBuilder<T> url(String url);

    DataSourceBuilder<T> user(String user);
}
