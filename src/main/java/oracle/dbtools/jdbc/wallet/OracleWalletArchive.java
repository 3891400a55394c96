package oracle.dbtools.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;

/**
 * A wallet archive: a zip file of what connecting to a database takes, as handed out for a
 * database service. It may hold the auto-login wallet (<code>cwallet.sso</code>) with the
 * certificates and secrets of the connection, the <code>tnsnames.ora</code> that names the
 * database's services, and the driver properties (<code>ojdbc.properties</code>).
 */
public final class OracleWalletArchive {

    private final AutoLoginWallet autoLoginWallet;
    private final Properties properties;
    private final TNSNames tnsNames;

    private OracleWalletArchive(final AutoLoginWallet autoLoginWallet, final TNSNames tnsNames, final Properties properties) {
        this.autoLoginWallet = autoLoginWallet;
        this.tnsNames = tnsNames;
        this.properties = properties;
    }

    /**
     * Applies the archive to a builder: the SSL context made from the wallet's certificates, the
     * driver properties, and the URL of the builder's service alias when the archive's
     * tnsnames.ora names it.
     *
     * @param dataSource the builder.
     * @throws SQLException if a setting is refused, or the wallet's certificates can't be used.
     */
    public void configure(final DataSourceBuilder<?> dataSource) throws SQLException {
        // The SSL context is built first, so a wallet whose certificates can't be used throws
        // before any property or URL reaches the builder.
        final SSLContext sslContext = autoLoginWallet.sslContext();
        if (sslContext != null) {
            dataSource.sslContext(sslContext);
        }
        // The builder is never handed an empty property set.
        if (!properties.isEmpty()) {
            dataSource.connectionProperties(properties);
        }
        final String serviceAlias = dataSource.serviceAlias();
        // An alias that the tnsnames.ora does not name leaves the builder's URL as it was.
        if (serviceAlias != null && tnsNames != null) {
            final TNSEntry entry = tnsNames.getTNSEntry(serviceAlias);
            if (entry != null) {
                // Sets the builder's URL from the entry's descriptor.
                entry.configure(dataSource);
            }
        }
    }

    /**
     * @return the auto-login wallet; empty if the archive holds none.
     */
    public AutoLoginWallet getAutoLoginWallet() {
        return autoLoginWallet;
    }

    /**
     * @return the driver properties; empty if the archive holds none.
     */
    public Properties getDatabaseToolsProperties() {
        return properties;
    }

    /**
     * @return the services of the tnsnames.ora; empty if the archive holds none.
     */
    public TNSNames getTNSNames() {
        return tnsNames;
    }

    /**
     * Reads an archive.
     *
     * @param zip the content of the zip file.
     * @return the archive.
     * @throws IOException if it is not a zip file, or one of its files can't be read.
     */
    public static OracleWalletArchive read(final InputStream zip) throws IOException {
        byte[] wallet = null;
        byte[] tnsnames = null;
        final Properties properties = new Properties();
        boolean isZip = false;
        // Closing the zip stream also closes the caller's stream.
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Set for any entry, directories included; input that is not a zip, or a zip with
                // no entries, yields no entry and is refused below.
                isZip = true;
                if (entry.isDirectory()) {
                    continue;
                }
                // Files are matched by their last path part alone, ignoring case, so
                // "wallet/TNSNAMES.ORA" counts. If a name occurs twice, the last wallet or
                // tnsnames read wins, while properties from several files merge, later keys
                // replacing earlier ones.
                final String name = fileName(entry.getName());
                if (AUTO_LOGIN_WALLET.equalsIgnoreCase(name)) {
                    // readAllBytes reads only the data of the current entry.
                    wallet = in.readAllBytes();
                } else if (TNSNAMES.equalsIgnoreCase(name)) {
                    tnsnames = in.readAllBytes();
                } else if (DRIVER_PROPERTIES.equalsIgnoreCase(name)) {
                    properties.load(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        }
        if (!isZip) {
            throw new IOException("The wallet archive is not a zip file");
        }
        // Without a tnsnames.ora an empty stream is parsed, so tnsNames is not left null.
        final TNSNames tns = TNSNames.read(new ByteArrayInputStream(tnsnames == null ? new byte[0] : tnsnames));
        return new OracleWalletArchive(new AutoLoginWallet(wallet), tns, properties);
    }

    private static String fileName(final String path) {
        // Both separators count: "a\\b/c.ora" gives "c.ora".
        final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * The auto-login wallet of an archive: its secrets, and the certificates and keys of the
     * connection. It is a key store without a password, see {@link Wallet}.
     */
    public static final class AutoLoginWallet {
        private final byte[] content;
        private final Map<String, char[]> secrets;

        /**
         * The wallet is parsed here, so an unreadable cwallet.sso makes OracleWalletArchive.read
         * throw rather than configure.
         */
        AutoLoginWallet(final byte[] content) throws IOException {
            this.content = content;
            final Map<String, char[]> secrets = new TreeMap<>();
            if (content != null) {
                final Wallet wallet = Wallet.read(new ByteArrayInputStream(content));
                for (final String alias : wallet.aliases()) {
                    secrets.put(alias, wallet.getSecret(alias));
                }
            }
            // A TreeMap keeps the aliases sorted.
            this.secrets = Collections.unmodifiableMap(secrets);
        }

        /**
         * @return the secrets by alias; empty if the archive holds no wallet.
         */
        public Map<String, char[]> secrets() {
            return secrets;
        }

        /**
         * @return the SSL context trusting the wallet's certificates and presenting its keys, null
         *         if the wallet holds neither.
         * @throws SQLException if the certificates or keys can't be used.
         */
        SSLContext sslContext() throws SQLException {
            if (content == null) {
                return null;
            }
            try {
                // Each call loads a new store from the bytes and builds a new context.
                final KeyStore store = KeyStore.getInstance(STORE_TYPE);
                store.load(new ByteArrayInputStream(content), NO_PASSWORD);
                boolean hasCertificates = false;
                boolean hasKeys = false;
                final Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    hasCertificates |= store.isCertificateEntry(alias);
                    hasKeys |= store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class);
                }
                // A wallet holding only secrets gives null, and configure then leaves the
                // builder's SSL context alone.
                if (!hasCertificates && !hasKeys) {
                    return null;
                }
                final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The keys are read with the same empty password that opened the store.
                keys.init(store, NO_PASSWORD);
                final SSLContext context = SSLContext.getInstance("TLS");
                // A null array makes the context fall back to the default managers for that side,
                // so a wallet with keys but no certificates still uses the default trust.
                context.init(hasKeys ? keys.getKeyManagers() : null, hasCertificates ? trust.getTrustManagers() : null, null);
                return context;
            } catch (final GeneralSecurityException | IOException e) {
                // Security and I/O errors alike surface as SQLException, the only checked
                // exception configure declares.
                throw new SQLException(e);
            }
        }
    }

    private static final String AUTO_LOGIN_WALLET = Wallet.AUTO_LOGIN_WALLET;
    private static final String DRIVER_PROPERTIES = "ojdbc.properties";
    private static final char[] NO_PASSWORD = new char[0];
    private static final String STORE_TYPE = "PKCS12";
    private static final String TNSNAMES = "tnsnames.ora";
}
