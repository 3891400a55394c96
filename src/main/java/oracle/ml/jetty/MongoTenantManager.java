package oracle.ml.jetty;

import oracle.ml.MongoConnectionManager;

/**
 * Finds the connection manager of the tenant a host name (or SNI name) stands for.
 */
public interface MongoTenantManager {

    /**
     * The tenant's connection manager, or null when the host names no tenant.
     */
    MongoConnectionManager getConnectionManager(String host);
}
