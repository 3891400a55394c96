package oracle.dbtools.common.pools;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Where the credentials of a pool's connections come from, the setting
 * {@link PoolSettings#DIRECT_CONNECTION_CREDENTIALS_SOURCE}.
 */
public enum DirectConnectionCredentialsSource {
    /** The credentials configured for the pool. */
    POOL,
    /** The credentials of each request: connections are made directly as the request's user. */
    REQUEST;

    /**
     * @param conf the pool's configuration, may be null.
     * @return the source the configuration names, in any case; POOL when it names none or an
     *         unknown one.
     */
    public static DirectConnectionCredentialsSource from(final Configuration conf) {
        // A null configuration counts as one naming no source, so POOL is returned.
        final String text = conf == null ? null : conf.get(PoolSettings.DIRECT_CONNECTION_CREDENTIALS_SOURCE);
        if (text != null) {
            for (final DirectConnectionCredentialsSource source : values()) {
                // The text is trimmed and compared ignoring case, so " request " gives REQUEST.
                if (source.name().equalsIgnoreCase(text.trim())) {
                    return source;
                }
            }
        }
        return POOL;
    }
}
