package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the configuration of a pool in the legacy layout: the global defaults file, overridden by
 * the pool's own file in the pools folder, <code>&lt;pool name&gt;.xml</code>. Passwords may be
 * kept in a wallet instead: under <code>&lt;pool&gt;|&lt;setting&gt;</code> for a pool, under the
 * setting's name for the defaults.
 */
class ConfigurationLoader {

    private final Path defaultConf;
    private final Log log;
    private final Path poolFolder;
    private final boolean resourceTemplatesEnabled;
    private final Wallet wallet;

    /**
     * @param log diagnostics.
     * @param defaultConf the file of the global defaults.
     * @param poolFolder the folder of the pools' files.
     * @param wallet the wallet holding the passwords, null if they are kept in the files.
     * @param resourceTemplatesEnabled whether a pool configuration is a template that an
     *        identifier naming a service is bound to: the service becomes its db.servicename.
     */
    ConfigurationLoader(final Log log, final Path defaultConf, final Path poolFolder, final Wallet wallet,
            final boolean resourceTemplatesEnabled) {
        this.log = log;
        this.defaultConf = defaultConf;
        this.poolFolder = poolFolder;
        this.wallet = wallet;
        this.resourceTemplatesEnabled = resourceTemplatesEnabled;
    }

    /**
     * @param id the pool.
     * @return the pool's configuration.
     * @throws IOException if a file can't be read; NoSuchFileException if the pool has no file.
     */
    Configuration load(final DataSourceIdentifier id) throws IOException {
        final ConfigurationMap defaults = ConfigurationMap.read(defaultConf);
        // The pool type decides the file name: poolName(pool) plus .xml.
        final Path poolFile = poolFolder.resolve(id.poolType().poolName(id.pool()) + XML);
        // A pool with no file of its own fails here, after the defaults have been read.
        final ConfigurationMap pool = ConfigurationMap.read(poolFile);
        // Pool settings are added after the defaults, which lets the pool's file override them.
        // The service name is added last.
        final ConfigurationMap.Builder merged = ConfigurationMap.builder().add(defaults).add(pool);
        if (resourceTemplatesEnabled && id.service() != null) {
            merged.add(SERVICE_NAME, id.service());
        }
        // The wallet prefix is built from the pool and its type only, so every service bound to
        // one template shares that pool's wallet entries.
        final DataSourceIdentifier poolId = DataSourceIdentifier.builder(id.pool()).poolType(id.poolType()).build();
        return new WalletConfiguration(log, merged.build(), wallet, poolId.toString());
    }

    @Override
    public String toString() {
        return "ConfigurationLoader [defaultConf=" + defaultConf + ", poolFolder=" + poolFolder + "]";
    }

    /**
     * A pool's configuration whose passwords are looked up in the wallet first.
     */
    private static final class WalletConfiguration implements Configuration {
        private final ConfigurationMap conf;
        private final Log log;
        private final String prefix;
        private final Wallet wallet;

        WalletConfiguration(final Log log, final ConfigurationMap conf, final Wallet wallet, final String prefix) {
            this.log = log;
            this.conf = conf;
            this.wallet = wallet;
            this.prefix = prefix;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof WalletConfiguration)) {
                return false;
            }
            final WalletConfiguration other = (WalletConfiguration) obj;
            // The wallet is compared by identity, not by content.
            return conf.equals(other.conf) && Objects.equals(prefix, other.prefix) && wallet == other.wallet;
        }

        @Override
        public String get(final String name) {
            return conf.get(name);
        }

        @Override
        public String getPassword(final String name) {
            // Without a wallet, passwords come from the merged files only.
            if (wallet != null) {
                try {
                    // The pool's own entry, <prefix>|<name>, is tried before the shared entry
                    // under the bare name.
                    char[] secret = wallet.getSecret(prefix + SEPARATOR + name);
                    if (secret == null) {
                        secret = wallet.getSecret(name);
                    }
                    if (secret != null) {
                        return new String(secret);
                    }
                } catch (final WalletException e) {
                    // A wallet error falls back to the files' password, as happens when neither
                    // entry holds the setting.
                    log.fine(e);
                }
            }
            return conf.getPassword(name);
        }

        @Override
        public int hashCode() {
            // Hashing conf alone stays consistent with equals, since equal instances have equal
            // conf.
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

    private static final char SEPARATOR = '|';
    private static final String SERVICE_NAME = "db.servicename";
    private static final String XML = ".xml";
}
