package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Which database users may authenticate against a pool.
 */
public enum JDBCAuthenticationMode {
    /**
     * Any database user may authenticate (jdbc.auth.enabled is true).
     */
    ANY_SCHEMA,
    /**
     * Only the owner of the REST enabled schema a request is mapped to may authenticate.
     */
    ORDS_SCHEMA,
    /**
     * No database user may authenticate.
     */
    DISABLED;

    /**
     * @param conf the pool's configuration, may be null.
     * @return ANY_SCHEMA if jdbc.auth.enabled is true, else ORDS_SCHEMA.
     */
    public static JDBCAuthenticationMode authenticationMode(final Configuration conf) {
        // A null configuration or a missing key gives ORDS_SCHEMA.
        final String enabled = conf == null ? null : conf.get(DatabaseConstants.JDBC_AUTHENTICATION_ENABLED);
        // Trimmed, then parsed ignoring case: " TRUE " gives ANY_SCHEMA, while "yes" or "1" give
        // ORDS_SCHEMA. DISABLED is never returned here.
        return enabled != null && Boolean.parseBoolean(enabled.trim()) ? ANY_SCHEMA : ORDS_SCHEMA;
    }
}
