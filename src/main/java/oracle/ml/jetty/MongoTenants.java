/*
 * Caches one MongoSharedServices per host, built on first lookup from the tenant manager's
 * connection manager and the factory's configuration, access log and memory monitor. The monitors
 * iterate the same map through getMap.
 */
package oracle.ml.jetty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSharedServices;

public class MongoTenants {
  protected final static Logger LOG = Logger.getLogger(MongoTenants.class.getName());
  private MongoTenantManager manager;
  private Map<String, MongoSharedServices> tenants = new ConcurrentHashMap<String, MongoSharedServices>();
  private MongoConnectionFactory factory;
  
  public MongoTenants(MongoConnectionFactory factory, MongoTenantManager manager) {
    this.manager = manager;
    this.factory = factory;
  }
  
  /**
   * Returns the live map, not a copy.
   */
  public  Map<String,MongoSharedServices> getMap() {
    return tenants;
  }
  
  public MongoSharedServices getMongoTenant(String host) {
    // ConcurrentHashMap rejects null keys, so a null host is stored under the empty string.
    if ( host == null) host = "";
    // computeIfAbsent runs the initializer at most once per key. A null result is not stored, so a
    // host without a connection manager is tried again on each lookup.
    return tenants.computeIfAbsent(host, (k) -> initializeTenant(k));
  }

  private MongoSharedServices initializeTenant(String host) {
    MongoConnectionManager connectionManager = manager.getConnectionManager(host);
    if (connectionManager == null) return null;
    
      MongoSharedServices sharedServices = new MongoSharedServices(factory.getConfiguration(), connectionManager, 
          factory.getAccessLog(), factory.getMemoryMonitor());
      return sharedServices;
  }

  public MongoTenantManager getTenantManager() {
    return manager;
  } 
}
