package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Raised when an administrator connection is asked for and the pool is configured with no administrator credentials for the connection asked for.
 */
public class NoAdminCredentialsAvailableException extends ConnectionPoolException {

    public NoAdminCredentialsAvailableException(final DataSourceIdentifier id) {
        // msg(id) is evaluated first. A null id, or one without a pool identifier, fails before
        // the superclass runs.
        super(ServiceUnavailableError.MISSING_ADMIN_CREDENTIALS, id, msg(id));
    }

    /**
     * The configuration is not known where this is raised.
     */
    @Override
    public Configuration conf() {
        return null;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // Rebuilt from the id alone, so the copy's message is generated again.
        return new NoAdminCredentialsAvailableException(super.id());
    }

    private static Translatable msg(final DataSourceIdentifier id) {
        // The only message argument is the pool identifier's string form.
        return new TranslatableMessage(DbCommonMessages.class, "NO_ADMIN_CREDENTIALS_AVAILABLE", "", new Object[] { id.poolIdentifier().toString() });
    }

    private static final long serialVersionUID = 1L;
}
