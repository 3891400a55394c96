package oracle.dbtools.conf.fs;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings of one database service in a pool whose secrets are kept in the global wallet.
 * There each service's secrets are stored under the service's identifier and a bar, for example
 * {@code default|sales|db.password}; a secret stored so takes precedence over the pool's own.
 */
public class PrefixedPoolConfiguration implements Configuration {

    /**
     * @param prefix the identifier of the service
     * @param conf the service's settings
     */
    public PrefixedPoolConfiguration(final String prefix, final Configuration conf) {
        this.prefix = prefix;
        this.conf = conf;
    }

    @Override
    public String get(final String name) {
        // Only secrets are prefixed; plain settings are read by their own name.
        return conf.get(name);
    }

    @Override
    public String getPassword(final String name) {
        // With prefix "default|sales" and name "db.password", the key read is
        // "default|sales|db.password". If that is absent, the unprefixed name is tried.
        final String prefixed = conf.getPassword(prefix + SEPARATOR + name);
        return prefixed != null ? prefixed : conf.getPassword(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        return conf.propertyNames();
    }

    @Override
    public String toString() {
        return "PrefixedPoolConfiguration [prefix=" + prefix + ", conf=" + conf + "]";
    }

    private final Configuration conf;
    private final String prefix;

    private static final char SEPARATOR = '|';
}
