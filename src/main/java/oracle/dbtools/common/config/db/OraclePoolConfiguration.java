package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceBuilderBase;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Configuration measure for an Oracle database.
 */
public class OraclePoolConfiguration {
    /**
     * Connection settings come from the properties map. Keys with special meaning are read, and
     * some are removed, in configure().
     */
    private final ServiceCredentials credentials;
    private final Properties properties;
    private final String url;

    protected static final String CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";

    protected static final String DEFAULT_CONNECT_TIMEOUT = "1500"; // 1.5 seconds in milliseconds

    protected static final String TNS_NAMES_ORA = "tnsnames.ora";

    /**
     * Constructor that takes pool URL, credentials and properties, and builds an internal configuration object
     *
     * @param url the pool URL to connect to
     * @param credentials the credentials for the pool connection
     * @param properties the properties for the pool connection
     */
    public OraclePoolConfiguration(String url, ServiceCredentials credentials, Properties properties) {
        // Only properties must be non-null. url and credentials may be null, and configure() skips
        // each when absent.
        Objects.requireNonNull(properties);
        this.url = url;
        this.credentials = credentials;
        this.properties = properties;
    }

    /**
     * Configures the specified pool builder according to the stored configuration data.
     *
     * @param dataSource the data source to configure
     * @return the configured data source
     * @throws SQLException if it fails to configure the specified pool builder
     */
    public UniversalConnectionPools.Builder configure(UniversalConnectionPools.Builder dataSource) throws SQLException {
        configure((DataSourceBuilder)dataSource);
        return dataSource;
    }

    /**
     * Configures the specified datasource according to the stored configuration data.
     *
     * @param dataSource the dataSource to configure
     * @return the configure data source
     * @throws SQLException if it fails to configure the specified datasource
     */
    public <T extends DataSource> DataSourceBuilder<T> configure(DataSourceBuilder<T> dataSource) throws SQLException {
        try {
            // Keys are removed from this local object so they are not forwarded as connection
            // properties at the connectionProperties call below.
            final Properties properties = new SortedProperties(this.properties);
            // user and password are taken out before the properties are handed over, and are
            // applied explicitly further down.
            final String user = (String) properties.remove("user");
            final String password = (String) properties.remove("password");
            // A non-numeric jdbc.RetryCount throws NumberFormatException. Neither catch block
            // below handles it, so it reaches the caller unwrapped.
            final int retryCount = Integer.parseInt(properties.getProperty("jdbc.RetryCount", "0"));

            final String walletAliasName = (String) properties.remove("db.wallet.zip.service");
            final String serviceName = properties.getProperty("db.servicename");
            final String serviceNameSuffix = properties.getProperty("db.serviceNameSuffix");
            final String tnsAliasName = properties.getProperty("db.tnsAliasName");
            final String tnsDirectory = properties.getProperty("db.tnsDirectory");
            // This alias may be replaced by db.wallet.zip.service when a wallet archive is
            // supplied.
            if (tnsAliasName != null) {
                dataSource.serviceAlias(tnsAliasName);
            }
            // db.wallet.zip.path will be on hd locally check if exists and convert to db.wallet.zip
            if (properties.containsKey("db.wallet.zip.path")) {
                configureWalletArchivePath(properties);
            }
            // Both wallet keys leave the map before the properties are handed to the builder.
            final String base64EncodedWalletZipBytes = (String) properties.remove("db.wallet.zip");
            dataSource.connectionProperties(properties);

            if (url != null) {
                dataSource.url(url);
            }
            // now we apply wallet archive information or fall back on a TNS entry
            if (base64EncodedWalletZipBytes != null) {
                // The wallet's service alias applies only when a wallet archive is present, and
                // then it takes precedence over db.tnsAliasName.
                if (walletAliasName != null) {
                    dataSource.serviceAlias(walletAliasName);
                }
                final OracleWalletArchive archive = read(base64EncodedWalletZipBytes);
                validate(archive);
                archive.configure(dataSource);
            }
            //if db.tnsDirectory and db.serviceAlias set get TNS identifier
            if (tnsDirectory != null && dataSource.serviceAlias() != null) {

               TNSEntry tnsEntry = resolveTNSName(dataSource.serviceAlias(), tnsDirectory);
               if(tnsEntry != null) {
                   URI httpsProxy = dataSource.httpsProxy();
                   if (httpsProxy == null) {
                       tnsEntry.configure(dataSource);
                   } else { //has a proxy, carry it over to the TNS entry
                       // A proxy set while the wallet was applied is kept when the TNS entry
                       // configures the builder.
                       tnsEntry.withHttpsProxy(httpsProxy).configure(dataSource);
                   }
               }
            }

            if (user != null) {
                dataSource.user(user);
            }
            if (password != null) {
                dataSource.password(password);
            }

            // Stored credentials are applied after the explicit user and password.
            if (credentials != null) {
                credentials.configure(dataSource);
            }

            if(properties.containsKey("jdbc.enableONS")) {
                dataSource.fastConnectionFailover(Boolean.parseBoolean(properties.getProperty("jdbc.enableONS")));
            }
            // This call is made even when jdbc.ONSConfig is absent, passing null.
            dataSource.onsConfiguration(properties.getProperty("jdbc.ONSConfig"));

            // set up default connection properties
            final Properties defaultedProperties = new SortedProperties();
            // Defaults only hold keys the caller did not set, so explicit values are never
            // overridden by them.
            if (!properties.containsKey("v$session.program")) {
                defaultedProperties.setProperty("v$session.program", Version.INSTANCE.getProductName());
            }
            if (!properties.containsKey("autoCommit")) {
                defaultedProperties.setProperty("autoCommit", "false");
            }
            if (!properties.containsKey(CONNECT_TIMEOUT)) {
                defaultedProperties.setProperty(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
            }
            dataSource.connectionProperties(defaultedProperties);

            // An alias that neither the wallet nor tnsnames.ora turned into a URL ends
            // configuration here.
            if ( dataSource.url() == null && dataSource.serviceAlias() != null ) {
                throw new CouldNotResolveJDBCURLForServiceAliasException( dataSource.serviceAlias() );
            }

            // handle connection descriptors for url here.
            if (ConnectDescriptorMutator.containsConnectDescriptor(dataSource.url())) {
                final ConnectDescriptorMutator mutator = new ConnectDescriptorMutator(dataSource.url());
                // The service name is rewritten only when both db.servicename and
                // db.serviceNameSuffix are set.
                if (serviceNameSuffix != null && serviceName != null) {
                    mutator.replace(ConnectDescriptorMutator.Parameter.SERVICE_NAME, serviceName,
                            ConnectDescriptorMutator.Constraint.ALL);
                }
                // the retry count is always made explicit, including 0
                mutator.replace(ConnectDescriptorMutator.Parameter.RETRY_COUNT, retryCount,
                        ConnectDescriptorMutator.Constraint.ANY);

                dataSource.url(mutator.toString());
            }
            return dataSource;
        } catch (IOException e) {
            throw new SQLException(e);
        } catch (ConnectDescriptorMutatorException cdce) {
            throw new SQLException(cdce);
        }
    }

    /*
     * Move db.wallet.zip.path to db.wallet.zip in properties of this config 
     */
    private void configureWalletArchivePath(Properties config) throws InvalidWalletArchiveException {
        try {

            // Every failure below, including an unreadable file or a path that is not a regular
            // file, is reported as the same invalid-archive exception, and the original cause is
            // dropped.
            final Path walletArchivePath = Path.of(config.getProperty("db.wallet.zip.path"));
            if (walletArchivePath == null) {
                throw InvalidWalletArchiveException.invalid();
            }
            if (!Files.isRegularFile(walletArchivePath)) {
                throw InvalidWalletArchiveException.invalid();
            }

            try (InputStream contents = Files.newInputStream(walletArchivePath);) {
                final byte[] bytes = IOStreamsProvider.getInstance().asByteArray(contents);
                // The file bytes are encoded to Base64 so read() can decode them exactly like an
                // inline db.wallet.zip value.
                final String encoded = Base64.getEncoder().encodeToString(bytes);
                config.put("db.wallet.zip", encoded);
                config.remove("db.wallet.zip.path");
            } catch (Exception e) {
                throw InvalidWalletArchiveException.invalid();
            }

        } catch (Exception e) {
            throw InvalidWalletArchiveException.invalid();
        }
    }

    /**
     * Configures the specified datasource according to the stored configuration data.
     *
     * @param ods the dataSource to configure
     * @return the configure data source
     * @throws SQLException if it fails to configure the specified datasource
     */
    public OracleDataSource configure(OracleDataSource ods) throws SQLException {
        final OracleDataSources.Builder odsBuilder = OracleDataSources.instance().builder();
        // The shared builder logic is applied first, and the resulting builder then configures the
        // given data source.
        return (OracleDataSource) configure((DataSourceBuilder) odsBuilder).configure(ods);
    }

    /**
     * Validates an Oracle wallet by ensuring that it includes the necessary data.
     * <p>
     * Specifically we permit zip-files not containing an autologin or TNS file to pass, but require an SSL
     * Context to validate as a result.
     * <p>
     * If we implemented the simplifying assumption that they must always include an autologin then we'd have
     * to drop a lot of capability, and if we simply allowed the wallet to pass that without it having all the necessary
     * context to perform SSL, then we'd end up failing the connection.
     *
     * @param archive the archive to validate
     * @throws SQLException if a problem occurs during validation
     * @throws IOException if a problem occurs validating
     */
    private void validate(OracleWalletArchive archive) throws SQLException, IOException {
        // Archives carrying secrets, tool properties or TNS names pass without further checks.
        // Only a bare archive must prove it yields an SSL context.
        if (archive.getAutoLoginWallet().secrets().isEmpty()
                && archive.getDatabaseToolsProperties().isEmpty()
                && archive.getTNSNames().isEmpty()) {
            // This is a dry run: the archive configures a builder that records the SSL context
            // instead of creating a data source.
            final ValidatingDataSourceBuilder b = new ValidatingDataSourceBuilder();
            archive.configure(b);
            if (b.sslContext == null) {
                throw InvalidWalletArchiveException.invalid();
            }
        }
    }

    /**
     * Reads an Oracle wallet as a pre-configured Base64 encoded Zip Archive.
     */
    private static OracleWalletArchive read(String base64EncodedWalletZipBytes) throws IOException {
        try {
            // Malformed Base64 throws IllegalArgumentException. It is rewrapped as IOException so
            // configure() reports it as SQLException.
            final byte[] decoded = Base64.getDecoder().decode(base64EncodedWalletZipBytes);
            return OracleWalletArchive.read(IOStreamsProvider.getInstance().asInputStream(decoded));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null when the directory is missing, is not a directory, or contains no tnsnames.ora.
     */
    private TNSEntry resolveTNSName(String tnsAlias, String tnsDirectory) throws IOException {
	    Path tnsDirPath = Paths.get(tnsDirectory);
	    if (Files.exists(tnsDirPath) && Files.isDirectory(tnsDirPath)) {
		    Path tnsNamesOraPath = Paths.get(tnsDirectory).resolve(TNS_NAMES_ORA);
		    if (Files.exists(tnsNamesOraPath)) {
			    try (InputStream tnsInputStream = Files.newInputStream(tnsNamesOraPath)) {
				    final TNSNames tnsNames = TNSNames.read(tnsInputStream);
				    return tnsNames.getTNSEntry(tnsAlias);
			    }
		    }
	    }
	    return null;
    }


    /**
     * DataSourceBuilder implementation that can capture validation failures 
     * during configuration.
     */
    private final static class ValidatingDataSourceBuilder extends DataSourceBuilderBase<OracleDataSource> {
        SSLContext sslContext;

        @Override
        public ValidatingDataSourceBuilder sslContext(SSLContext sslContext) {
            super.sslContext(sslContext);

            this.sslContext = sslContext;
            return this;
        }
        @Override
        protected void configure(OracleDataSource ds, String url, String user, String password,
                                 Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover,
                                 String onsConfiguration) throws SQLException {
            this.sslContext = sslContext;
        }

        @Override
        protected OracleDataSource createDataSource() throws SQLException {
            throw new UnsupportedOperationException();
        }
    }
}
