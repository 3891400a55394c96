/*
 * Describes the HTTP layer to the dependency-injection framework as a named module. dependencies()
 * reports which other modules must be present, and types() reports the classes this module
 * contributes. Both methods only pass fixed class lists to static helpers on
 * DependencyInjectionModule and return the result. The class holds no state, so the two methods
 * can be called in any order and any number of times.
 */
package oracle.dbtools.http;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.auth.AuthenticationFilter;
import oracle.dbtools.http.auth.AuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.auth.AuthorizationConstraintsProvider;
import oracle.dbtools.http.auth.AuthorizationDispatchHook;
import oracle.dbtools.http.auth.AuthorizationMappingsServlet;
import oracle.dbtools.http.auth.CurrentSessionServlet;
import oracle.dbtools.http.auth.ForceAuthFilter;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.auth.RequestAuthorizationProvider;
import oracle.dbtools.http.auth.external.ExternalAccessValidationFilter;
import oracle.dbtools.http.auth.external.ExternalContainerSessions;
import oracle.dbtools.http.auth.external.ExternalSessionFilter;
import oracle.dbtools.http.auth.external.HttpHeaderSession;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.cookies.HttpCookiesProvider;
import oracle.dbtools.http.cookies.auth.DefaultSessionCSRFFilter;
import oracle.dbtools.http.cookies.crypto.CryptoCookiesProvider;
import oracle.dbtools.http.cookies.messages.StatusMessagesProvider;
import oracle.dbtools.http.cookies.refresh.SessionCookieServlet;
import oracle.dbtools.http.cors.CORSDispatchHook;
import oracle.dbtools.http.cors.CORSPreflightFilter;
import oracle.dbtools.http.cors.CORSResponseFilter;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.dispatch.AllServlets;
import oracle.dbtools.http.dispatch.DispatchableServlets;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.MetaDataFactory;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.PrivilegeMappingsProvider;
import oracle.dbtools.http.dispatch.hooks.ContentTypeValidationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.dispatch.hooks.FrameOptionsDispatchHook;
import oracle.dbtools.http.dispatch.hooks.OptionsMethodDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PaginationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PathValidationDispatchHook;
import oracle.dbtools.http.ecid.ECIDsProvider;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.EntryPoint;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.ErrorPageFilter;
import oracle.dbtools.http.etags.EntityTagsProvider;
import oracle.dbtools.http.filters.AbsoluteLocationFilter;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.ForwardedRequestsProvider;
import oracle.dbtools.http.forwarding.ForwardingFailedFilter;
import oracle.dbtools.http.forwarding.ForwardingFilter;
import oracle.dbtools.http.forwarding.QueryFilteringRewrite;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.remote.validate.RemoteAuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.remote.validate.RemoteHostValidationCaches;
import oracle.dbtools.http.remote.validate.RemoteValidationProvider;
import oracle.dbtools.http.resource.pagination.impl.PaginatedRequestsProvider;
import oracle.dbtools.http.resources.CompressionFilterProvider;
import oracle.dbtools.http.resources.HttpResourcesProvider;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.secure.ForceHttpsFilter;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.http.transport.TransportValidationHook;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.FilteringModule;

@Provides @Named("oracle.dbtools.http")
public class HttpModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.http";  
  
  /**
   * Does no work. The module has no fields, so every instance gives the same answers from
   * dependencies() and types().
   */
  public HttpModule() {
  }

  @Override
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(
        CommonModule.class,
        ConfModule.class,
        JSONModule.class,
        AuthModule.class,
        JDBCCommonModule.class,
        FilteringModule.class,
        EntryPointModule.class
        );
  }
  
  @Override
  public TypeReflections types() {
    return DependencyInjectionModule.types(
        ExternalAccessValidationFilter.class,
        ExternalContainerSessions.class,
        ExternalSessionFilter.class,
        HttpHeaderSession.class,
        AuthenticationFilter.class,
        AuthorizationConstraintsDispatchHook.class,
        AuthorizationConstraintsProvider.class,
        AuthorizationDispatchHook.class,
        AuthorizationMappingsServlet.class,
        CurrentSessionServlet.class,
        ForceAuthFilter.class,
        HttpBasicChallengeConstraint.class,
        IdentityDomains.class,
        RequestAuthorizationProvider.class,
        DefaultSessionCSRFFilter.class,
        CryptoCookiesProvider.class,
        StatusMessagesProvider.class,
        SessionCookieServlet.class,
        HttpCookiesProvider.class,
        CORSDispatchHook.class,
        CORSPreflightFilter.class,
        CORSResponseFilter.class,
        CrossOriginRequests.class,
        ContentTypeValidationDispatchHook.class,
        DispatchHooks.class,
        FrameOptionsDispatchHook.class,
        OptionsMethodDispatchHook.class,
        PaginationDispatchHook.class,
        PathValidationDispatchHook.class,
        AllServlets.class,
        DispatchableServlets.class,
        DispatchableServletsChooser.class,
        MetaDataFactory.class,
        PathTemplatesProvider.class,
        PrivilegeMappingsProvider.class,
        ECIDsProvider.class,
        Dispatcher.class,
        EntryPoint.class,
        EntryPointServlet.class,
        ErrorPageFilter.class,
        EntityTagsProvider.class,
        AbsoluteLocationFilter.class,
        Filters.class,
        ForwardedRequestsProvider.class,
        ForwardingFailedFilter.class,
        ForwardingFilter.class,
        QueryFilteringRewrite.class,
        TrailingSlashes.class,
        RemoteAuthorizationConstraintsDispatchHook.class,
        RemoteHostValidationCaches.class,
        RemoteValidationProvider.class,
        PaginatedRequestsProvider.class,
        CompressionFilterProvider.class,
        HttpResourcesProvider.class,
        RoutePatternsProvider.class,
        ForceHttpsFilter.class,
        DispatchableServletDependencies.class,
        HttpRequestsBootstrap.class,
        ServletRequests.class,
        HttpSettings.class,
        TransportValidation.class,
        TransportValidationHook.class,
        DateFormatter.class,
        HttpCookieHeaders.class
        );
  }
}
