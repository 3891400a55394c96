package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Raised when an administrator connection is asked for and the database is a container database, so its administrator connections use the container database's administrator credentials (db.cdb.adminUser).
 */
public class MustUseCDBAdminCredentialsException extends ConnectionPoolException {

    public MustUseCDBAdminCredentialsException(final DataSourceIdentifier id) {
        // msg(id) is evaluated before the superclass constructor. A null id, or one without a pool
        // identifier, fails here.
        super(ServiceUnavailableError.INVALID_ADMIN_CREDENTIALS, id, msg(id));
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
        // Rebuilt from the id alone, so the copy's message is generated again, not shared.
        return new MustUseCDBAdminCredentialsException(super.id());
    }

    private static Translatable msg(final DataSourceIdentifier id) {
        // The only message argument is the pool identifier's string form.
        return new TranslatableMessage(DbCommonMessages.class, "MUST_USE_CDB_ADMIN_CREDENTIALS", "", new Object[] { id.poolIdentifier().toString() });
    }

    private static final long serialVersionUID = 1L;
}
