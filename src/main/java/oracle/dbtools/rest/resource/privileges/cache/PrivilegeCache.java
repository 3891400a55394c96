/*
 * Caches authorization constraints in two Guava caches supplied by the caller. One is keyed by
 * request path info and serves per-request lookups; the other is keyed by a route pattern built
 * from a privilege name and serves name lookups. Both lookups check the cache first, and on a miss
 * load from the given source and store the result; the request path only stores constraints that
 * are CacheableAuthorizationConstraint. A cached NullPrivilegeConstraint is turned into null on
 * the request path, so callers see "no constraint" either way.
 */
package oracle.dbtools.rest.resource.privileges.cache;

import com.google.common.cache.Cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.http.auth.CacheableAuthorizationConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;

public class PrivilegeCache {

    /**
     * The key is the request's path info alone, so requests that differ only in method or query
     * string share an entry.
     */
    private final Cache<String, AuthorizationConstraint> privilegesByPath;
    /**
     * The key is built from CACHED_BY_NAME_PREFIX plus the privilege name. Reads ignore the key
     * and scan the values by name().
     */
    private final Cache<RoutePattern, AuthorizationConstraint> privilegesByRoutePattern;

    private static final String CACHED_BY_NAME_PREFIX = "CachedPrivilegeAuthorizationConstraint.";

    public PrivilegeCache(Cache<RoutePattern, AuthorizationConstraint> cacheByRoutePattern, Cache<String, AuthorizationConstraint> cacheByPath){
        privilegesByRoutePattern = cacheByRoutePattern;
        privilegesByPath = cacheByPath;
    }

    /**
     * @param loader Loads resource to be cached
     * @param request Current servlet request.
     * @param routes Route patterns
     * @return AuthorizationConstraint for the request, or null
     */
    public AuthorizationConstraint authorizationConstraint(final HasAuthorizationMappings loader, final ServletRequest request, RoutePatterns routes) {
        final HttpServletRequest req = (HttpServletRequest) request;
        //Cheaper Lookup
        final Map<String, AuthorizationConstraint> cached = privilegesByPath.asMap();
        // A miss on the live map view yields null and triggers loading.
        AuthorizationConstraint chosen = choose(cached, req);
        if (chosen == null) {
            //Lazy Loading
            chosen = loader.authorizationConstraint(req);
            // Constraints that are not cacheable are fetched from the loader on every request.
            if(chosen != null && chosen instanceof CacheableAuthorizationConstraint) {
                //Only cache the constraint when it is cacheable
                final CacheableAuthorizationConstraint cacheable = (CacheableAuthorizationConstraint) chosen;
                final String key = getRequestKey(req);
                try {
                    // Cache.get stores the callable's value only when the key is absent. If
                    // another thread stored first, that entry stays, but this call still returns
                    // its own freshly loaded constraint.
                    privilegesByPath.get(key, new Callable<AuthorizationConstraint>() {
                        @Override
                        public AuthorizationConstraint call() throws Exception {
                            return (AuthorizationConstraint) cacheable;
                        }
                    });
                } catch (ExecutionException e) {
                    //Handle actual cause
                    Throwable cause = e.getCause();
                    // Unchecked causes are rethrown as they are, and anything else is wrapped as a
                    // server error.
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new InternalServerException(e);
                }
            }
        }

        // A cached NullPrivilegeConstraint and an absent constraint both come back as null.
        return !NullPrivilegeConstraint.instance().equals(chosen) ? chosen : null;
    }

    /**
     * Access an AuthorizationConstraint to implement a role or privilege check
     *
     * @param privilegeConstraints Role or privilege specification from configuration, cannot be null
     * @param privilegeName Privilege name to lookup in <code>privilegeConstraints</code>
     * @return AuthorizationConstraint or null
     */
    public AuthorizationConstraint authorizationConstraint(JDBCPrivilegeConstraints privilegeConstraints, String privilegeName) {
        // This guard is required because choose(String) calls name.equals.
        if (privilegeName == null) {
            return null;
        }
        AuthorizationConstraint found = choose(privilegeName);

        if (found == null) {
            //Lazy Loading
            AuthorizationConstraint loaded = privilegeConstraints.privilege(privilegeName);
            if(loaded != null) {
                found = loaded;
                // Example: privilege "admin" is stored under the pattern for
                // "CachedPrivilegeAuthorizationConstraint.admin".
                final RoutePattern pattern = RoutePatternsProvider.getInstance().routePattern(CACHED_BY_NAME_PREFIX + privilegeName);

                try {
                    privilegesByRoutePattern.get(pattern, new Callable<AuthorizationConstraint>() {
                        @Override
                        public AuthorizationConstraint call() throws Exception {
                            return loaded;
                        }
                    });
                } catch (ExecutionException e) {
                    //Handle actual cause
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new InternalServerException(e);
                }
            }
        }

        return found;
    }

    public AuthorizationConstraint choose(Map<String, AuthorizationConstraint> cached, HttpServletRequest req) {
        final String key = getRequestKey(req);
        // The lookup key is getRequestKey, which is the path info only.
        return cached.get(key);
    }

    private AuthorizationConstraint choose(String name) {
        AuthorizationConstraint chosen = null;

        // Lookup is a linear scan over the cached values, and the first constraint whose name()
        // equals the argument wins.
        final Collection<AuthorizationConstraint> cachedConstraints = privilegesByRoutePattern.asMap().values();
        for (final AuthorizationConstraint candidate : cachedConstraints) {
            if (candidate != null && name.equals(candidate.name())) {
                chosen = candidate;
                break;
            }
        }

        return chosen;

    }

    private String getRequestKey(HttpServletRequest req) {
        return req.getPathInfo();
    }

    public Cache<String, AuthorizationConstraint> getPrivilegesByPathForTesting() {
        return this.privilegesByPath;
    }
}
