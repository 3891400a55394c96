/*
 * Names a JDBC pool by configuration, identifier and pool filter; JDBCPoolCache looks pools up by
 * id().poolIdentifier().
 */
package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.LatestPoolConfigurationLoader;
import oracle.dbtools.plugin.api.conf.Configuration;

public interface JDBCPoolLocator extends HasConfiguration, LatestPoolConfigurationLoader {

    Configuration conf();

    DataSourceIdentifier id();

    JDBCPoolFilter poolFilter();

    /**
     * Without an override, JDBCLocalTenantMapping hands its superclass a null tenant.
     */
    default Optional<TenantIdentifier> tenant() {
        return Optional.empty();
    }

}
