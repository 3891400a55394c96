/*
 * Reports that the service a data source identifier names is unknown to the pool's database,
 * keeping the underlying cause and the pool's configuration so that duplicate can rebuild an
 * identical exception.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Reports SERVICE_DOES_NOT_EXIST: the service the identifier names is not known to the pool's database.
 */
public class ServiceDoesNotExistException extends ConnectionPoolException implements HasConfiguration {

    /**
     * The pool's configuration, stored as passed with no null check and returned by conf.
     */
    private final Configuration conf;

    public ServiceDoesNotExistException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf) {
        super(ServiceUnavailableError.SERVICE_DOES_NOT_EXIST, id, msg(id), cause);
        this.conf = conf;
    }

    @Override
    public Configuration conf() {
        return conf;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // The copy gets the same identifier, cause and configuration, so its error code and
        // message match this one's.
        return new ServiceDoesNotExistException(super.id(), super.getCause(), conf);
    }

    private static Translatable msg(final DataSourceIdentifier id) {
        // The message's only argument is the identifier's service name, not its pool identifier.
        return new TranslatableMessage(DbCommonMessages.class, "SERVICE_DOES_NOT_EXIST", "", new Object[] { id.service() });
    }

    private static final long serialVersionUID = 1L;
}
