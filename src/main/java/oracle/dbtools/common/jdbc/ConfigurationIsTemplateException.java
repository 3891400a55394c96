/*
 * Signals the CONFIGURATION_IS_TEMPLATE service-unavailable error for a pool, with a translatable
 * message naming the pool identifier. It also keeps the pool configuration, so handlers that reach
 * it through HasConfiguration can inspect it.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Reports CONFIGURATION_IS_TEMPLATE: the pool's configuration is a template (it sets db.serviceNameSuffix) and the identifier names no service to bind it to.
 */
public class ConfigurationIsTemplateException extends ConnectionPoolException implements HasConfiguration {

    private final Configuration conf;

    public ConfigurationIsTemplateException(final DataSourceIdentifier id, final Throwable cause, final Configuration conf) {
        super(ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE, id, msg(id), cause);
        this.conf = conf;
    }

    @Override
    public Configuration conf() {
        return conf;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // Rebuilds the exception from the same identifier, cause and configuration; msg makes the
        // message again, so it matches the original.
        return new ConfigurationIsTemplateException(super.id(), super.getCause(), conf);
    }

    private static Translatable msg(final DataSourceIdentifier id) {
        // The single message argument is the pool identifier as text, so a null poolIdentifier
        // would throw NullPointerException while the exception is being built.
        return new TranslatableMessage(DbCommonMessages.class, "CONFIGURATION_IS_TEMPLATE", "", new Object[] { id.poolIdentifier().toString() });
    }

    private static final long serialVersionUID = 1L;
}
