/*
 * Builds the dependency bundles for privilege and resource-module loading once per injected
 * instance, then hands out pool filters that rewrite a JDBC pool so its privileges and modules
 * come from one local pool folder. Each filter application creates fresh privileges and modules
 * for its folder and returns a copy of the pool with both replaced, and the privileges object is
 * passed into the modules object.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.nio.file.Path;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

@Provides
public class LocalResourceModules {
  private final Log log;

  private final XMLResourceModuleSet.Dependencies moduleDeps;

  private final JSONPrivilegeSet.Dependencies privilegeDeps;

  @Inject
  public LocalResourceModules(Log log,
                              JSONObjects json,
                              AuthorizationConstraints auth,
                              XMLResourceModules modules,
                              PathTemplates uriTemplates,
                              ResourceModulePatterns routes,
                              JDBCDispatchHooks hooks,
                              ResourceGenerators resourceGenerators) {
    this.log = log;

    // Both bundles are built once here and shared by every filter this instance creates and every
    // pool those filters rewrite.
    privilegeDeps = new JSONPrivilegeSet.Dependencies(json, auth, this.log);
    moduleDeps = new XMLResourceModuleSet.Dependencies(modules, uriTemplates, routes, hooks, null, resourceGenerators);
  }

  public JDBCPoolFilter filter(Path poolFolder) {
    return new LocalPoolFilter(poolFolder);
  }

  /**
   * Non-static inner class so it can use the enclosing instance's log and dependency bundles; it
   * holds only its pool folder.
   */
  private class LocalPoolFilter implements JDBCPoolFilter {
    private final Path poolFolder;

    LocalPoolFilter(Path poolFolder) {
      this.poolFolder = poolFolder;
    }

    @Override
    public JDBCPool apply(JDBCPool existing) {
      LocalPoolPrivileges privileges = new LocalPoolPrivileges(log, privilegeDeps, poolFolder);
      // The modules take the privileges built just above, so the privileges must be created first.
      LocalPoolModules modules = new LocalPoolModules(log, moduleDeps, privileges, poolFolder);

      // Only privileges and modules are set on the builder from existing.modify(); all other pool
      // settings are whatever that builder carries over.
      JDBCPool modified = existing.modify()
          .privileges(privileges)
          .modules(modules)
          .build();

      return modified;
    }
  }
}
