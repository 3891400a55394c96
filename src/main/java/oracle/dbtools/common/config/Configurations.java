package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The stored configurations, each under its name; iterating gives the names.
 */
public interface Configurations extends Iterable<String> {

    /**
     * Whether a configuration of the name is stored.
     *
     * @param name the name.
     * @return true if stored.
     */
    boolean exists(String name);

    /**
     * The configuration stored under a key, the key being read as a name.
     *
     * @param key the key.
     * @return the configuration, null if none.
     */
    Configuration get(Object key);

    /**
     * The configuration stored under a name.
     *
     * @param name the name.
     * @return the configuration, null if none.
     */
    Configuration get(String name);
}
