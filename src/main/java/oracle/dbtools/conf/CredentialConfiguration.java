package oracle.dbtools.conf;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings some of which are secrets kept in a wallet rather than in the settings file.
 */
public interface CredentialConfiguration extends Configuration {

    /**
     * @param name a setting's name
     * @return whether the setting's value is a secret from the wallet, read with
     *         {@link #getPassword(String)}
     */
    boolean isSecret(String name);
}
