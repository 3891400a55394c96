package oracle.ml.jetty;

import java.util.Map;

import oracle.ml.MongoConnectionManager;

/**
 * Tenants given in a map: each host name maps to its connection manager, and the empty name
 * stands for any host not listed.
 */
public class MongoLocalTenantManager implements MongoTenantManager {
    private final Map<?, ?> tenants;

    public MongoLocalTenantManager(Map<?, ?> tenants) {
        this.tenants = tenants;
    }

    @Override
    public MongoConnectionManager getConnectionManager(String host) {
        // A null host is looked up as the empty name, so it gets the default manager.
        Object manager = tenants.get(host == null ? "" : host);
        if (manager == null) {
            manager = tenants.get("");
        }
        // The result is null when neither entry exists.
        return (MongoConnectionManager) manager;
    }
}
