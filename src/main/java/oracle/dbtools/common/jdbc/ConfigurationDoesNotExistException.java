/*
 * Pool exception for a data source identifier that has no configuration. Its error kind is fixed,
 * its message is built from the identifier, and it reports an empty configuration.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ConfigurationDoesNotExistException extends ConnectionPoolException {

    private static final long serialVersionUID = 7650172237859191079L;

    public ConfigurationDoesNotExistException(final DataSourceIdentifier id) {
        // The error kind is always CONFIGURATION_DOES_NOT_EXIST and there is no cause.
        super(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, id, msg(id));
    }

    @Override
    public Configuration conf() {
        // A fresh empty map is returned because no configuration exists to report.
        return ConfigurationMap.empty();
    }

    @Override
    public ConnectionPoolException duplicate() {
        // The copy regenerates its message from the id rather than reusing the stored one.
        return new ConfigurationDoesNotExistException(super.id());
    }

    /**
     * Uses the identifier's toString() as the only argument of the DOES_NOT_EXIST message in
     * DbCommonMessages; a null id fails here with a NullPointerException during construction.
     */
    private static Translatable msg(final DataSourceIdentifier id) {
        final String poolName = id.toString();
        return new TranslatableMessage(DbCommonMessages.class, "DOES_NOT_EXIST", "", new Object[] {poolName});
    }

}
