package oracle.dbtools.jdbc;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * Base class of {@link DataSourceBuilder}s: holds the settings, and hands them to the subclass to
 * apply to its kind of data source.
 *
 * @param <T> the type of data source.
 */
public abstract class DataSourceBuilderBase<T extends DataSource> implements DataSourceBuilder<T> {

    protected DataSourceBuilderBase() {
    }

    @Override
    public T build() throws SQLException {
        // A builder can also configure a data source made elsewhere through configure; build only
        // adds creating a fresh one first.
        return configure(createDataSource());
    }

    @Override
    public T configure(final T dataSource) throws SQLException {
        // Unset settings are passed as null, and the subclass leaves those untouched. The host
        // name resolver is applied after all the other settings.
        configure(dataSource, url, user, password, connectionProperties, sslContext, fastConnectionFailover,
                onsConfiguration);
        configureHostNameResolver(dataSource, hostnameResolver);
        return dataSource;
    }

    @Override
    public DataSourceBuilderBase<T> connectionProperties(final Properties connectionProperties) {
        // Properties are merged, not replaced: a later call overrides names it repeats and keeps
        // the rest. A null argument changes nothing, so once properties are given they can't be
        // cleared.
        if (connectionProperties != null) {
            if (this.connectionProperties == null) {
                // Created only on the first non-null call, so configure receives null when no
                // properties were ever given.
                this.connectionProperties = new Properties();
            }
            // stringPropertyNames includes names from the argument's defaults, so those become
            // plain entries here. Entries whose key or value is not a String are skipped.
            for (final String name : connectionProperties.stringPropertyNames()) {
                this.connectionProperties.setProperty(name, connectionProperties.getProperty(name));
            }
        }
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> fastConnectionFailover(final Boolean enabled) {
        this.fastConnectionFailover = enabled;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> hostnameResolver(final DataSourceBuilder.HostnameResolver hostnameResolver) {
        this.hostnameResolver = hostnameResolver;
        return this;
    }

    @Override
    public URI httpsProxy() {
        return httpsProxy;
    }

    @Override
    public DataSourceBuilderBase<T> httpsProxy(final URI httpsProxy) {
        this.httpsProxy = httpsProxy;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> onsConfiguration(final String onsConfig) {
        this.onsConfiguration = onsConfig;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> password(final String password) {
        this.password = password;
        return this;
    }

    @Override
    public String serviceAlias() {
        return serviceAlias;
    }

    @Override
    public DataSourceBuilderBase<T> serviceAlias(final String serviceAlias) {
        this.serviceAlias = serviceAlias;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> sslContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public DataSourceBuilderBase<T> url(final String url) {
        this.url = url;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> user(final String user) {
        this.user = user;
        return this;
    }

    /**
     * Applies the settings to a data source; a null setting is not set.
     *
     * @param ds                     the data source.
     * @param url                    the URL.
     * @param user                   the user.
     * @param password               the password.
     * @param connectionProperties   the connection properties.
     * @param sslContext             the SSL context.
     * @param fastConnectionFailover whether fast connection failover is enabled.
     * @param onsConfiguration       the ONS configuration.
     * @throws SQLException if a setting is refused.
     */
    protected abstract void configure(T ds, String url, String user, String password, Properties connectionProperties,
            SSLContext sslContext, Boolean fastConnectionFailover, String onsConfiguration) throws SQLException;

    /**
     * Sets the host name resolver of a data source. Data sources that resolve no host names
     * themselves ignore it.
     *
     * @param ds               the data source.
     * @param hostnameResolver the resolver, may be null.
     */
    protected void configureHostNameResolver(final T ds, final DataSourceBuilder.HostnameResolver hostnameResolver) {
    }

    /**
     * Creates an unconfigured data source.
     *
     * @return the data source.
     * @throws SQLException if it can't be created.
     */
    protected abstract T createDataSource() throws SQLException;

    /**
     * Every setting is null until its setter is called.
     */
    private Properties connectionProperties;
    private Boolean fastConnectionFailover;
    private DataSourceBuilder.HostnameResolver hostnameResolver;
    private URI httpsProxy;
    private String onsConfiguration;
    private String password;
    private String serviceAlias;
    private SSLContext sslContext;
    private String url;
    private String user;
}
