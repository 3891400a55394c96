/*
 * Chooses the database connection and the kind of service broker handler from whichever
 * connections were injected. If a cdb_admin connection is present, both the connection and the
 * handler switch to the CDB variant.
 */
package oracle.dbtools.dbapi.openservicebroker;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class OSBDelegates {

    private final Connection conn;
    private final boolean isCDB;

    @Inject
    OSBDelegates(@Optional Connection defaultConnection, @Optional @Named("admin") Connection adminConnection,
            @Optional @Named("cdb_admin") Connection cdbAdminConnection) {
        isCDB = cdbAdminConnection != null;
        // The order of preference is cdb_admin, then the default connection, then admin. If all
        // three are absent, conn is null.
        conn = isCDB ? cdbAdminConnection : defaultConnection == null ? adminConnection : defaultConnection;
    }

    public Connection connection() {
        return conn;
    }

    public OpenServiceBrokerHandler handler(AbstractOpenServiceBroker servlet) {
        return isCDB ? new CDBServiceHandler(servlet) : new NonCDBServiceHandler(servlet);
    }
}
