/*
 * Pool exception that also carries the Configuration in force when every connection was taken, so
 * handlers can read pool settings from it.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class AllConnectionsInUseException extends ConnectionPoolException implements HasConfiguration {

    private static final long serialVersionUID = -5999600572633607684L;

    /**
     * Also returned by conf(); both give the same reference passed to the constructor.
     */
    public final Configuration conf;

    public AllConnectionsInUseException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable msg, Throwable cause, Configuration conf) {
        super(error, id, msg, cause);
        this.conf = conf;
    }

    @Override
    public ConnectionPoolException duplicate() {
        // Rebuilds from the stored error, id, message, cause and configuration, so the copy shares
        // the same cause object.
        return new AllConnectionsInUseException(super.error(), super.id(), super.getTranslatableMessage(), super.getCause(), conf);
    }

    @Override
    public Configuration conf() {
        return conf;
    }

}
