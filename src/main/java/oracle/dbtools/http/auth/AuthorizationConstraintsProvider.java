/*
 * Supplies the AuthorizationConstraints service. Every mappingsBuilder call returns a new
 * AuthorizationMappingsImpl.Builder wired with the injected log and route patterns, so separate
 * callers never share a builder.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class AuthorizationConstraintsProvider implements AuthorizationConstraints {
    private final Log log;
    private final RoutePatterns routes;

    @Inject
    public AuthorizationConstraintsProvider(Log log, RoutePatterns routes) {
        this.log = log;
        this.routes = routes;
    }

    @Override
    public AuthorizationMappings.Builder mappingsBuilder() {
        return new AuthorizationMappingsImpl.Builder(log,  routes);
    }
}
