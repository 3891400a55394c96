/*
 * Signals the CONTAINER_DOES_NOT_EXIST service-unavailable error for a pool. Its translatable
 * message names the container from the identifier, and it keeps the configuration for handlers
 * that reach it through HasConfiguration.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Reports CONTAINER_DOES_NOT_EXIST: the container the identifier names does not exist in the pool's database.
 */
public class ContainerDoesNotExistException extends ConnectionPoolException implements HasConfiguration {

    private final Configuration conf;

    public ContainerDoesNotExistException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf) {
        // The error code is fixed; only the identifier, cause and configuration vary between
        // instances.
        super(ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST, id, msg(id), cause);
        this.conf = conf;
    }

    @Override
    public Configuration conf() {
        return conf;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // Builds a fresh exception with the same identifier, cause and configuration, making the
        // message again through msg.
        return new ContainerDoesNotExistException(super.id(), super.getCause(), conf);
    }

    private static Translatable msg(final DataSourceIdentifier id) {
        // The container value goes into the arguments as is, with no toString call, so a null
        // container is passed on rather than throwing here.
        return new TranslatableMessage(DbCommonMessages.class, "CONTAINER_DOES_NOT_EXIST", "", new Object[] { id.container() });
    }

    private static final long serialVersionUID = 1L;
}
