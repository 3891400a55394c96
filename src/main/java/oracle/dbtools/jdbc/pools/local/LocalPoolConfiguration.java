package oracle.dbtools.jdbc.pools.local;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.CredentialConfiguration;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings of a local pool (its pool.xml, merged with the global settings) and the secrets of
 * its wallet. A secret held in the wallet takes precedence over a password in the settings, and
 * the wallet's credentials for the pool's database are applied to its data source.
 */
public class LocalPoolConfiguration implements CredentialConfiguration, DataSourceConfigurator {

    private final ConfigurationMap conf;
    private final Wallet wallet;

    /**
     * @param conf the settings.
     * @param wallet the pool's wallet, null if it has none.
     */
    public LocalPoolConfiguration(final ConfigurationMap conf, final Wallet wallet) {
        this.conf = conf;
        this.wallet = wallet;
    }

    /**
     * Applies the password the wallet holds for the pool's user at the pool's database, when it
     * holds one.
     */
    @Override
    public void configure(final DataSourceBuilder<?> pds) throws SQLException {
        final char[] password = credential();
        if (password != null) {
            // The password is set only when the wallet has one; otherwise the builder keeps
            // whatever it already holds.
            pds.password(new String(password));
        }
    }

    /**
     * Equal to any configuration with the same settings and passwords.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Configuration)) {
            return false;
        }
        // Names ending in .password are compared by getPassword, so a wallet secret counts rather
        // than the empty value get() lists for it.
        return values(this).equals(values((Configuration) obj));
    }

    @Override
    public String get(final String name) {
        final String value = conf.get(name);
        // a secret that only the wallet holds is listed with an empty value, see propertyNames()
        return value == null && isSecret(name) ? "" : value;
    }

    @Override
    public String getPassword(final String name) {
        final char[] secret = secret(name);
        // A secret held in the wallet wins over a password written in the settings.
        return secret != null ? new String(secret) : conf.getPassword(name);
    }

    @Override
    public int hashCode() {
        return values(this).hashCode();
    }

    @Override
    public boolean isSecret(final String name) {
        return secret(name) != null;
    }

    @Override
    public Iterable<String> propertyNames() {
        if (wallet == null) {
            return conf.propertyNames();
        }
        final ConfigurationMap.Builder names = conf.modify();
        for (final String alias : wallet.aliases()) {
            // Aliases already set in the settings, containing '|', or starting with the client
            // credential prefix are not listed as properties.
            if (conf.get(alias) == null && alias.indexOf('|') < 0 && !alias.startsWith(CLIENT_CREDENTIALS)) {
                names.add(alias, "");
            }
        }
        // The database password is listed when the wallet holds a credential for the pool's user,
        // even though no alias names it.
        if (conf.get(DB_PASSWORD) == null && credential() != null) {
            names.add(DB_PASSWORD, "");
        }
        return names.build().propertyNames();
    }

    @Override
    public String toString() {
        return "LocalPoolConfiguration " + conf;
    }

    /**
     * @return the pool's wallet, null if it has none.
     */
    public Wallet wallet() {
        return wallet;
    }

    private char[] secret(final String name) {
        if (wallet == null || name == null) {
            return null;
        }
        try {
            final char[] secret = wallet.getSecret(name);
            // the database password is kept as the credential of the pool's user at its database
            return secret == null && DB_PASSWORD.equals(name) ? credential() : secret;
        } catch (final WalletException e) {
            return null;
        }
    }

    /** The password the wallet holds for the pool's user at the database its settings name. */
    private char[] credential() {
        final DatabaseSpecifier database = DatabaseSpecifier.from(conf);
        // Null when there is no wallet or the settings name no database.
        return wallet == null || database == null ? null : wallet.getPassword(database.specifier(), conf.get(USER));
    }

    private static Map<String, String> values(final Configuration conf) {
        final Map<String, String> values = new TreeMap<>();
        for (final String name : conf.propertyNames()) {
            // A secret listed only in the wallet has get() return "", so its real value must come
            // from getPassword().
            values.put(name, name.endsWith(PASSWORD) ? conf.getPassword(name) : conf.get(name));
        }
        return values;
    }

    private static final String CLIENT_CREDENTIALS = "oracle.security.client.";
    private static final String DB_PASSWORD = "db.password";
    private static final String PASSWORD = ".password";
    private static final String USER = "db.username";
}
