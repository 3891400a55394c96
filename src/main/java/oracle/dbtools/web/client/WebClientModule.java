/*
 * Registers this package with the dependency-injection framework under NAME. It declares that the
 * common and JSON modules must be present and lists the classes the injector may construct: the
 * executor, both credential resolvers, the token-request factory, the resolver chain and the
 * client cache.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(WebClientModule.NAME)
public class WebClientModule implements DependencyInjectionModule {
  
  
  public static final String NAME = "oracle.dbtools.web.client";

  @Override
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(CommonModule.class, JSONModule.class);
  }

  @Override
  public TypeReflections types() {
    return DependencyInjectionModule.types(ExecutorProvider.class, HttpBasicClientCredentialsResolver.class, OAuthClientCredentialsResolver.class, OAuthTokenRequests.class, WebClientCredentialResolvers.class, WebClients.class);
  }

}
