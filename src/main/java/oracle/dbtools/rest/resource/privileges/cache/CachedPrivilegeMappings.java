package oracle.dbtools.rest.resource.privileges.cache;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Alternative JDBCPrivilegeMappings that caches information.
 */
@Provides
public class CachedPrivilegeMappings implements HasAuthorizationMappings {
    /**
     * Without a schema, cache and target are null and empty holds an empty mappings set. Both
     * authorizationConstraint methods then return null, and mappings() returns that set. With a
     * schema, cache is the privilege cache obtained from SchemaCaches for it.
     */
    private final PrivilegeCache cache;
    private AuthorizationMappings empty;
    private final JDBCPrivilegeMappings target;
    private final RoutePatterns routes;

    @Inject
    public CachedPrivilegeMappings(RoutePatterns routes, @Optional URLMappingTargetIdentifier schema, SchemaCaches schemas, @Optional JDBCPrivilegeMappings target,
                                   AuthorizationConstraints constraints) {
        if (schema == null) {
            this.cache = null;
            this.target = null;
            this.empty = constraints.mappingsBuilder().build();
        } else {
            this.cache = schemas.schemaCache(schema).privileges();
            this.target = target;
            this.empty = null;
        }
        this.routes = routes;
    }

    /**
     * Access an AuthorizationConstraint to implement a role or privilege check
     *
     * @param privileges Role or privilege specification from configuration, cannot be null
     * @param privilegeName Privilege name to lookup in <code>privileges</code>
     * @return AuthorizationConstraint or null
     */
    public AuthorizationConstraint authorizationConstraint(JDBCPrivilegeConstraints privileges, String privilegeName) {
        if (this.cache == null) {
            return null;
        }
        return this.cache.authorizationConstraint(privileges, privilegeName);
    }

    /**
     * Get the AuthorizationConstraint that applies to a request.
     *
     * @param request Current servlet request.
     * @return The <code>AuthorizationConstraint</code>
     */
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        if (this.cache == null) {
            return null;
        }
        // target is the loader called on a cache miss. Its result is cached only when it is
        // cacheable.
        return this.cache.authorizationConstraint(this.target, request, routes);
    }

    /**
     * Return mapping structure that controls access to resource modules, handlers and roles.
     *
     * @return Mappings
     */
    public AuthorizationMappings mappings() {
        // empty is non-null only when there is no schema.
        if (this.target == null) {
            return this.empty;
        }
        return this.target.mappings();
    }

    /**
     * Returns null when constructed without a schema.
     */
    public PrivilegeCache getCachedValuesForTesting() {
        return this.cache;
    }
}
