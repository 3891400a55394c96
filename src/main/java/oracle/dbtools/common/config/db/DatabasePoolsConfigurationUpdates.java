/*
 * Saves data source pool configurations as files through a ConfigurationSerializer update session,
 * and can move their passwords into a wallet. start opens a serializer update and wraps it in an
 * inner updater. The updater compares the old and new defaults in cleartext and rewrites the
 * defaults file only when they differ. It then accepts store and remove calls for each pool, and
 * each pool file keeps only the properties that differ from the updated defaults. When the updated
 * defaults set conf.use.wallet to true, password properties are collected into a wallet builder
 * and written as a resource in close, which must be called to finish the serializer session.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.CredentialConfiguration;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Writes pool configuration files through the serializer. When conf.use.wallet is true, passwords
 * go into a wallet instead of the files.
 */
@Provides
@ApplicationScoped
public class DatabasePoolsConfigurationUpdates implements DataSourceConfigurationUpdates {

    private final DataSourceConfigurations confs;
    private final ConfigurationSerializer serializer;
    /**
     * May be null; then no existing wallet is read and each session starts from an empty wallet
     * builder.
     */
    private final Path configurationFolder;

    @Inject
    DatabasePoolsConfigurationUpdates(DataSourceConfigurations confs, ConfigurationSerializer serializer,
            @Optional @Named("conf-folder") Path configurationFolder)
    {
        this.confs = confs;
        this.serializer = serializer;
        this.configurationFolder = configurationFolder;
    }

    @Override
    public DataSourceConfigurations confs() {
        return confs;
    }

    @Override
    public DataSourceConfigurationUpdates.Updater start(Configuration updatedDefaults) throws IOException {
        // Each call opens a new serializer update session. The existing defaults for the
        // comparison come from confs, and the returned Updater must be closed to finish that
        // session.
        return new DatabasePoolsUpdater(confs.defaults(), updatedDefaults, serializer.startUpdate());
    }

    private boolean equals(Configuration expected, Configuration actual) {
        Map<String, String> plainTextExpected = plainText(expected);
        Map<String, String> plainTextActual = plainText(actual);
        return plainTextExpected.equals(plainTextActual);
    }

    private Map<String, String> plainText(Configuration input) {
        // Secret keys of a CredentialConfiguration win. Other keys ending in ".password" are read
        // through getPassword, and everything else is read raw.
        CredentialConfiguration secrets = input instanceof CredentialConfiguration ? ((CredentialConfiguration) input) : null;
        Maps.Builder<String, String> plainText = Maps.builder();
        for (String key : input.propertyNames()) {
            String value;
            if (secrets != null && secrets.isSecret(key)) {
                value = secrets.getPassword(key);
            }
            else if (isPassword(key)) {
                value = input.getPassword(key);
            }
            else {
                value = input.get(key);
            }

            plainText.add(key, value);
        }
        return plainText.build();
    }

    private boolean useWallet(Configuration defaults) {
        // A missing conf.use.wallet setting means no wallet.
        String text = defaults.get("conf.use.wallet");
        if (text != null) {
            return PrimitiveTypes.valueOf(text, Boolean.class);
        }
        else {
            return false;
        }
    }

    private static boolean isPassword(String name) {
        // A suffix test only: "db.password" matches, while "db.passwordFile" does not.
        return name.endsWith(".password");
    }

    private static final ConfigurationMap EMPTY = ConfigurationMap.empty();
    /**
     * The path is relative to the configuration folder. It is used both to locate the existing
     * wallet and as the resource name written in close.
     */
    private static final String WALLET_FILE = "global/wallet/cwallet.sso";

    private class DatabasePoolsUpdater implements Updater {

        private final ConfigurationSerializer.Updater updater;
        /**
         * Fixed from the updated defaults at construction, so every store in the session either
         * uses the wallet or does not.
         */
        private final boolean useWallet;
        private final Configuration updatedDefaults;
        /**
         * Shared by all store calls of the session and built only once, in close.
         */
        private final Wallet.Builder wallet;

        DatabasePoolsUpdater(Configuration existingDefaults, Configuration updatedDefaults, ConfigurationSerializer.Updater updater) throws IOException {
            this.updatedDefaults = updatedDefaults;
            this.updater = updater;
            this.useWallet = useWallet(updatedDefaults);
            // The session's passwords are added to those the wallet already holds
            Path existing = configurationFolder == null ? null : configurationFolder.resolve(WALLET_FILE);
            this.wallet = useWallet && existing != null && Files.exists(existing) ? Wallet.read(existing).modify() : Wallet.builder();

            // Defaults are rewritten only when their cleartext content changed.
            boolean defaultsModified = !DatabasePoolsConfigurationUpdates.this.equals(existingDefaults, updatedDefaults);
            if (defaultsModified) {
                // A null id selects the defaults file name and stores the configuration whole.
                store(null, updatedDefaults);
            }
        }

        @Override
        public void close() throws IOException {
            // store the wallet
            if (useWallet) {
                // Written before finish so that the wallet is part of the same serializer update
                // as the files.
                updater.storeConfigurationResource(WALLET_FILE, wallet.build().asInputStream());
            }

            updater.finish();
        }

        @Override
        public Updater remove(DataSourceIdentifier id) throws IOException {
            String name = name(id);
            // Only the pool's file resource is removed; the wallet builder is not changed here.
            updater.removeConfigurationResource(name);
            return this;
        }

        @Override
        public Updater store(DataSourceIdentifier id, Configuration conf) throws IOException {
            String name = name(id);
            // Defaults (null id) are stored whole. A pool stores only what differs from the
            // updated defaults; for example, a port equal to the default port is left out of the
            // pool file.
            Configuration overidden = id == null ? conf : difference(updatedDefaults, conf);
            // Stripping runs after the difference, so only passwords that differ from the defaults
            // reach the wallet under the pool's alias.
            Configuration withoutSecrets = stripSecrets(id, overidden);
            // try-with-resources closes the stream once the serializer has taken the content.
            try (InputStream content = asInputStream(withoutSecrets)) {
                updater.storeConfigurationResource(name, content);
            }
            return this;
        }

        private InputStream asInputStream(Configuration conf) throws IOException {
            return ConfigFiles.toInputStream(conf);
        }

        private String cipherText(String value) {
            return "@" + Passwords.goingOut(value);
        }

        /**
         * Returns the properties that differ between expected and actual,
         * re-obfuscating passwords that are obfuscated in actual.
         */
        private Configuration difference(Configuration expected, Configuration actual) {
            Map<String, String> plainTextExpected = plainText(expected);
            Map<String, String> plainTextActual = plainText(actual);
            Map<String, String> plainTextDiff = Maps.difference(plainTextExpected, plainTextActual);
            if (plainTextDiff.isEmpty()) {
                // When nothing differs, the shared empty map is returned, and the pool file is
                // stored with no properties.
                return EMPTY;
            }
            ConfigurationMap.Builder cipherText = ConfigurationMap.builder();
            for (Map.Entry<String, String> entry : plainTextDiff.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Diff values are cleartext. A password is re-encoded only when the pool's own raw
                // value carried the "@" marker; for example, a raw "@..." value differing from the
                // default is written as "@" plus its Passwords.goingOut encoding, while a plain
                // one stays plain.
                if (isPassword(key)) {
                    // The raw get is used rather than getPassword, so the check sees the stored
                    // form and not the decoded one.
                    String actualValue = actual.get(key);
                    if (isObfuscated(actualValue)) {
                        value = cipherText(value);
                    }
                }
                cipherText.add(key, value);
            }
            return cipherText.build();
        }

        private boolean isObfuscated(String value) {
            return value != null && value.startsWith("@");
        }

        private String name(DataSourceIdentifier id) {
            if (id == null) {
                // Defaults are stored under the legacy name built from "defaults".
                return LegacyConfiguration.name("defaults");
            }
            else {
                // The pool file name comes from the pool type's name for the pool, passed through
                // the same legacy naming.
                return LegacyConfiguration.name(id.poolType().poolName(id.pool()));
            }
        }

        private String prefixedAlias(DataSourceIdentifier id, String property) {
            // Defaults use the bare property as alias, while pools use "id|property". This gives
            // each pool's db.password its own wallet entry apart from the default one.
            return id == null ? property : id.toString() + "|" + property;
        }

        private Configuration stripSecrets(DataSourceIdentifier id, Configuration conf) throws IOException {
            // Each ".password" property is moved into the wallet and removed from the stored file.
            // WalletException is wrapped because callers only declare IOException.
            if (useWallet) {
                // Starts from a copy of every property, then drops each password once it has been
                // placed in the wallet.
                ConfigurationMap.Builder stripped = ConfigurationMap.builder().add(conf);
                for (String property : conf.propertyNames()) {
                    if (isPassword(property)) {
                        String plainText = conf.getPassword(property);
                        String prefixedAlias = prefixedAlias(id, property);
                        try {
                            this.wallet.set(prefixedAlias, plainText.toCharArray());
                        }
                        catch (WalletException e) {
                            throw new IOException(e);
                        }
                        stripped.remove(property);
                    }
                }
                return stripped.build();
            }
            // Without a wallet, passwords stay in the stored file in whatever form difference
            // produced.
            return conf;
        }

    }

}
