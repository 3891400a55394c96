package oracle.dbtools.jdbc.pools.local;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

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
     * Applies the password the wallet holds for the pool's user at the builder's database, when
     * it holds one.
     */
    @Override
    public void configure(final DataSourceBuilder<?> pds) throws SQLException {
        final String user = conf.get(USER);
        final String url = pds.url();
        if (wallet != null && user != null && url != null) {
            final char[] password = wallet.getPassword(connectString(url), user);
            if (password != null) {
                pds.password(new String(password));
            }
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
            if (conf.get(alias) == null && alias.indexOf('|') < 0 && !alias.startsWith(CLIENT_CREDENTIALS)) {
                names.add(alias, "");
            }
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
            return wallet.getSecret(name);
        } catch (final WalletException e) {
            return null;
        }
    }

    private static String connectString(final String url) {
        final int at = url.indexOf('@');
        return at < 0 ? url : url.substring(at + 1);
    }

    private static Map<String, String> values(final Configuration conf) {
        final Map<String, String> values = new TreeMap<>();
        for (final String name : conf.propertyNames()) {
            values.put(name, name.endsWith(PASSWORD) ? conf.getPassword(name) : conf.get(name));
        }
        return values;
    }

    private static final String CLIENT_CREDENTIALS = "oracle.security.client.";
    private static final String PASSWORD = ".password";
    private static final String USER = "db.username";
}
