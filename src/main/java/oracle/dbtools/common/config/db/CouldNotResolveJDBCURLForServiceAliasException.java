package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * Raised when a pool names its database by a service alias that neither its wallet nor its
 * tnsnames.ora resolves to a URL.
 */
public class CouldNotResolveJDBCURLForServiceAliasException extends SQLException {

    private final String serviceAlias;

    /**
     * The alias is kept as a field as well as in the message, so callers can read it from
     * serviceAlias() without parsing the text.
     */
    public CouldNotResolveJDBCURLForServiceAliasException(final String serviceAlias) {
        super("Could not resolve a JDBC URL for the service alias: " + serviceAlias);
        this.serviceAlias = serviceAlias;
    }

    public String serviceAlias() {
        return serviceAlias;
    }

    private static final long serialVersionUID = 6317519394823960617L;
}
