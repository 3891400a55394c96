package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A pool failure that its configuration explains: bad settings, credentials refused, and the
 * other errors of {@link ConnectionPoolExceptions#error}. It carries the configuration in effect.
 */
public class ConnectionPoolConfigurationException extends ConnectionPoolException implements HasConfiguration {

    private final Configuration conf;

    public ConnectionPoolConfigurationException(final ServiceUnavailableError error, final DataSourceIdentifier id, final Translatable msg,
            final Throwable cause, final Configuration conf) {
        // error, msg and cause are kept as given. This class does not classify the cause itself.
        super(error, id, msg, cause);
        this.conf = conf;
    }

    @Override
    public Configuration conf() {
        return conf;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // The copy reuses the original message rather than rebuilding it, so it keeps the same
        // error, message, cause and configuration.
        return new ConnectionPoolConfigurationException(super.error(), super.id(), super.getTranslatableMessage(), super.getCause(), conf);
    }

    private static final long serialVersionUID = -2106633915627049734L;
}
