/*
 * Sends each request either to a tenant mapping picked by a local path mapping or to the behaviour
 * inherited from JDBCTenantMapping. Both doFilter and resolve call mapUrlPath, which matches the
 * request against the optional LocalPathMappings using this mapping's locator. On a match, it gets
 * a JDBCTenantMapping from the shared JDBCTenantMappings for the matched mapper and pool locator.
 */
package oracle.dbtools.jdbc.pools;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.jdbc.pools.local.LocalPathMapping;
import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

public class JDBCLocalTenantMapping extends JDBCTenantMapping {

    private final JDBCPoolLocator locator;
    private final Optional<LocalPathMappings> pathMappings;
    private final JDBCTenantMappings tenantMappings;

    JDBCLocalTenantMapping(final Log log, JDBCPoolURLMapping mapping, boolean root, TenantMappingCacheFactory cacheFactory,
                           final LocalPathMappings pathMappings, final JDBCTenantMappings tenantMappings,
                           final JDBCPoolLocator locator) {
        // The tenant comes from the locator, so a locator without a tenant gives the superclass
        // null; the locator itself must be non-null here.
        super(log, locator.tenant().orElse(null), mapping, root, cacheFactory);

        this.locator = locator;
        // Null path mappings are accepted, and then mapUrlPath always returns null, so every
        // request takes the inherited path.
        this.pathMappings = Optional.ofNullable(pathMappings);
        this.tenantMappings = tenantMappings;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            pathMapping.doFilter(request, response, chain);
        } else {
            super.doFilter(request, response, chain);
        }
    }

    /**
     * Returns null when there are no path mappings or none matches, and callers read null as
     * "handle it here". The match runs again on every call and is not stored.
     */
    private JDBCTenantMapping mapUrlPath(final HttpServletRequest request) {
        if (pathMappings.isPresent()) {
            final Optional<LocalPathMapping> match = pathMappings.get().map(request, locator);
            if (match.isPresent()) {
                return tenantMappings.mapping(match.get().getMapper(), match.get().getPoolLocator());
            }
        }

        return null;
    }

    @Override
    public DatabaseURLMapping resolve(final HttpServletRequest request) throws IOException {
        // When the superclass resolves nothing, null is returned and the path lookup is skipped,
        // even if a path mapping would have matched.
        final DatabaseURLMapping resolved = super.resolve(request);
        if (resolved != null) {
            final JDBCTenantMapping pathMapping = mapUrlPath(request);
            if (pathMapping != null) {
                return pathMapping.databaseMapping();
            } else {
                return resolved;
            }
        } else {
            return null;
        }
    }

}
