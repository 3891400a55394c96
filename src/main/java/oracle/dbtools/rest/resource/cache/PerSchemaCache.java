/*
 * Groups the privilege, resource-module and principal caches that belong to one schema, all built
 * from the shared cache configurations when the object is constructed.
 */
package oracle.dbtools.rest.resource.cache;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;
import oracle.dbtools.rest.resource.privileges.cache.PrivilegeCache;

public class PerSchemaCache {

  private final PrivilegeCache privileges;

  private final ResourceCache resources;

  private final PrincipalsCache principals;

  PerSchemaCache(Log log, CacheConfigurations confs) {
    // Two separate caches are built from the same privileges configuration.
    this.privileges = new PrivilegeCache(confs.privileges().cacheBuilder().build(), confs.privileges().cacheBuilder().build());
    this.resources = new ResourceCache(log, confs.resourceModules().cacheBuilder().build());
    this.principals = new PrincipalsCache(log, confs);
  }

  public PrivilegeCache privileges() {
    return this.privileges;
  }

  public ResourceCache resources() {
    return this.resources;
  }

  public PrincipalsCache principals() {
    return this.principals;
  }

}
