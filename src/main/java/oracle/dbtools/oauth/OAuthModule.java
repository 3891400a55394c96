/*
 * Registers the OAuth feature with the dependency-injection container under the name held in NAME.
 * dependencies() declares the modules this one requires, and types() lists the authenticators,
 * servlets, endpoints, settings and JWT key-handling classes it contributes.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClientAuthenticator;
import oracle.dbtools.oauth.crypto.tokens.OAuthCryptoTokenAuthenticator;
import oracle.dbtools.oauth.crypto.tokens.OAuthTokenServlet;
import oracle.dbtools.oauth.jwt.JWKStateCache;
import oracle.dbtools.oauth.jwt.JWKStateLoader;
import oracle.dbtools.oauth.jwt.JWTAuthenticator;
import oracle.dbtools.oauth.jwt.profile.JWTProfileJWKStateProvider;
import oracle.dbtools.oauth.jwt.profile.JWTProfileParser;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Provides
@Named(OAuthModule.NAME)
public class OAuthModule implements DependencyInjectionModule {
  public static final String NAME = "oracle.dbtools.oauth";

  @Override
  public ModuleDependencies dependencies() {
    // Modules this one declares it requires; an OAuth class that injects a service from a module
    // not named here would need that module added to this list.
    return DependencyInjectionModule.requires(
      CommonModule.class,
      HttpModule.class,
      ConfModule.class,
      JDBCCommonModule.class,
      RESTfulServicesModule.class,
      EntryPointModule.class,
      AuthModule.class);
  }

  @Override
  public TypeReflections types() {
    // Types contributed by this module, pairing the provider implementation OAuthProviderImpl with
    // classes such as OAuthResourceAuthenticator that inject the OAuthProvider interface.
    return DependencyInjectionModule.types(
      OAuthBuiltInClientAuthenticator.class, 
      OAuthCryptoTokenAuthenticator.class,
      OAuthTokenServlet.class,//
      AccessTokensFactory.class,
      OAuthApprovalRequest.class,
      OAuthApprovalResponse.class, 
      OAuthBuiltInPrivilegesProvider.class,
      OAuthClientAuthenticator.class, 
      OAuthProviderImpl.class, 
      OAuthResourceAuthenticator.class,
      OAuthResources.class,//
      OAuthSettings.class,
      OAuthTokenEndpoint.class,//
      OAuthTokenResetEndpoint.class,//
      Scopes.class,
      JWTAuthenticator.class,
      JWKStateCache.class,
      JWKStateLoader.class,
      JWTProfileJWKStateProvider.class,
      JWTProfileParser.class
    );
  }
}
