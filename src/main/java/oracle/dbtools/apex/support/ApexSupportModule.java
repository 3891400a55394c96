/*
 * Registers the APEX support features with the dependency injection framework under the name held
 * in NAME. `dependencies` lists the modules that must be present, such as the common,
 * configuration, auth, PL/SQL gateway, HTTP, JDBC and RESTful services modules. `types` lists the
 * classes this module adds: the authentication helper, the authenticator, the session query
 * filter, the session verifier, the static resources servlet and the role settings.
 */
package oracle.dbtools.apex.support;

import jakarta.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.apex.support.auth.ApexAuthentication;
import oracle.dbtools.apex.support.auth.ApexAuthenticator;
import oracle.dbtools.apex.support.auth.ApexSessionQueryRewriteFilter;
import oracle.dbtools.apex.support.auth.ApexSessionVerifier;
import oracle.dbtools.apex.support.resources.ApexStaticResourcesServlet;
import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Provides
@Named(ApexSupportModule.NAME)
public class ApexSupportModule implements DependencyInjectionModule
{
  public static final String NAME = "oracle.dbtools.apex.support";

  @Override
  public ModuleDependencies dependencies()
  {
    // These modules must be available before the types below can have their injected dependencies,
    // such as Log, HttpRequests and the named "apex" connection, supplied.
    return DependencyInjectionModule.requires(
      CommonModule.class,
      ConfModule.class,
      EntryPointModule.class,
      AuthModule.class,
      PLSQLGatewayModule.class,
      HttpModule.class,
      JDBCCommonModule.class,
      RESTfulServicesModule.class);
  }

  @Override
  public TypeReflections types()
  {
    // Only the classes listed here are provided by this module, so a new provider class must be
    // added to this list.
    return DependencyInjectionModule.types(
      ApexAuthentication.class,
      ApexAuthenticator.class,
      ApexSessionQueryRewriteFilter.class,
      ApexSessionVerifier.class,
      ApexStaticResourcesServlet.class,
      ApexSupportSettings.class);
  }
}
