/*
 * Loads privilege definitions from the ORDS metadata tables over an optional JDBC connection and
 * turns them into authorization mappings from route patterns to constraints. The per-request path,
 * authorizationConstraint, skips built-in resources. For other requests it queries only the
 * privileges whose patterns prefix the request path, builds mappings from them, and asks those
 * mappings for the constraint that matches the request. mappings() reads every privilege with all
 * its patterns instead. Both readers build an end-user constraint only when label and description
 * are both non-empty. Both turn a missing-table error into ORDSMetadataNotFoundException.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.CacheablePrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.BuiltInResources;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;

@Provides(JDBCPrivilegeMappings.class)
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {

    private final AuthorizationConstraints auth;
    private final Connection conn;
    private final RoutePatterns patterns;
    private final Log log;
    private final BuiltInResources staticResources;

    /**
     * Each row is one privilege, ordered by name, and its roles and patterns come back as nested
     * cursors. So one query returns the privilege together with all its roles and patterns.
     */
    private final static String PRIVILEGE_MAPPINGS_QUERY =
            "select p.name,\n" +
            "p.label,\n" +
            "p.description,\n" +
            "cursor(select r.name from ords_metadata.user_ords_privilege_roles pr,\n" +
            "                          ords_metadata.user_ords_roles r\n" +
            "                     where pr.privilege_id = p.id\n" +
            "                           and pr.role_id = r.id) roles,\n" +
            "cursor(select pm.pattern from ords_metadata.user_ords_privilege_mappings pm\n" +
            "                     where pm.privilege_id = p.id) patterns\n" +
            "from ords_metadata.user_ords_privileges p\n" +
            "order by p.name";

    private static final String PRIVILEGES_FOR_PATH =
            "select\n" +
            "p.name,\n" +
            "p.label,\n" +
            "p.description,\n" +
            "pm.pattern,\n" +
            "cursor(select r.name from ords_metadata.user_ords_privilege_roles pr,\n" +
            "                          ords_metadata.user_ords_roles r\n" +
            "                     where pr.privilege_id = p.id\n" +
            "                           and pr.role_id = r.id) roles\n" +
            "from ords_metadata.user_ords_privileges p,\n" +
            "     ords_metadata.user_ords_privilege_mappings pm\n" +
            "where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n" +
            "order by pm.pattern desc\n";

    /**
     * Oracle error ORA-00942, raised here when the ORDS metadata tables or views cannot be seen
     * from this connection.
     */
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;


    /**
     * The connection is optional and may be null; both public methods check for null before any
     * query is run.
     */
    @Inject
    public JDBCPrivilegeMappings(@Optional @Named("ords") Connection conn, AuthorizationConstraints auth, RoutePatterns patterns, Log log, BuiltInResources staticResources) {
        this.conn = conn;
        this.auth = auth;
        this.patterns = patterns;
        this.log = log;
        this.staticResources = staticResources;  
    }

    /**
     * Returns null when there is no connection, when the request is for a built-in resource, or
     * when the mappings yield no match. The mappings are rebuilt from the database on every call;
     * this object keeps nothing between requests.
     */
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        if (conn != null && !staticResources.isBuiltInResource(request)) {
            AuthorizationMappings mappings = mappings(conn, request);
            return cacheable(mappings.authorizationConstraint(request));
        }
        return null;
    }

    /**
     * Without a connection this returns an empty mapping set from a fresh builder rather than
     * null.
     */
    public AuthorizationMappings mappings() {
        if (conn == null) {
            return auth.mappingsBuilder().build();
        }
        return mappings(conn);
    }

    /**
     * Unwraps the matched target to the constraint it carries, passing a null match through as
     * null.
     */
    private AuthorizationConstraint cacheable(MatchedTarget<AuthorizationConstraint> authorizationConstraint) {
        if (authorizationConstraint == null) {
            return null;
        }
        return authorizationConstraint.target();
    }

    /**
     * Reads every privilege, however many there are, and adds one mapping per pattern into a
     * single builder.
     */
    private AuthorizationMappings mappings(Connection conn) {
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_QUERY);
            ResultSet rs = ps.executeQuery()){
            while (rs.next()) {
                String name = rs.getString("name");
                String label = rs.getString("label");
                String description = rs.getString("description");
                List<String> roles = new ArrayList<>();
                // The nested cursor is itself a ResultSet and is closed before the next privilege
                // row is read. A privilege with no roles gets an empty list.
                try (ResultSet rolesCursor = (ResultSet)rs.getObject("roles")) {
                    while (rolesCursor.next()) {
                        String roleName = rolesCursor.getString("name");
                        roles.add(roleName);
                    }
                }
                List<String> patterns = new ArrayList<>();
                try (ResultSet patternsCursor = (ResultSet)rs.getObject("patterns")) {
                    while (patternsCursor.next()) {
                        String pattern = patternsCursor.getString("pattern");
                        patterns.add(pattern);
                    } 
                } 
                AuthorizationConstraint constraint = null;
                // Example: label "HR" with a null description fails this test, so a plain
                // PrivilegeConstraintImpl with no display text is built.
                if (!NullOrEmpty.nullOrEmpty(label) && !NullOrEmpty.nullOrEmpty(description)) {
                    constraint = new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label), Translatables.notTranslatable(description), new AuthenticationChallenge[0]);
                } else {
                    constraint = new PrivilegeConstraintImpl(name, roles, new AuthenticationChallenge[0]);
                }
                // Every pattern of the privilege shares this one constraint object; a privilege
                // with no patterns adds no mapping.
                for (String pattern: patterns) {
                    mappings.add(this.patterns.routePattern(pattern), constraint);
                }
            } 
        } catch (SQLException e) {
            // Only error 942 becomes a metadata-not-found error; any other SQL error is passed to
            // JDBCServletResponseExceptions.handle, and the exception it returns is thrown.
            switch (SQLExceptions.getErrorCode(e)) {
                case TABLE_OR_VIEW_DOES_NOT_EXIST:
                    throw new ORDSMetadataNotFoundException(e);
                default:
                    throw JDBCServletResponseExceptions.handle(e);
            }
        }
        return mappings.build();
    }

    /**
     * Loads only the privileges whose patterns prefix this request's path, and wraps each one with
     * its own pattern in a CacheablePrivilegeConstraint.
     */
    private AuthorizationMappings mappings(Connection conn, HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        String path = uri.getPathInfo();
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_FOR_PATH)){
            ps.setString(1, path);
            try (ResultSet rs = ps.executeQuery()) {
                boolean privilegeDefined = false;
                while (rs.next()) {
                    String name = rs.getString("name");
                    String label = rs.getString("label");
                    String description = rs.getString("description");
                    RoutePattern pattern = patterns.routePattern(rs.getString("pattern"));
                    List<String> roles = new ArrayList<>();
                    try (ResultSet rolesCursor = (ResultSet)rs.getObject("roles")) {
                        while (rolesCursor.next()) {
                            String roleName = rolesCursor.getString("name");
                            roles.add(roleName);
                        }
                    }
                    AuthorizationConstraint constraint = null;
                    if (!NullOrEmpty.nullOrEmpty(label) && !NullOrEmpty.nullOrEmpty(description)) {
                        constraint = new CacheablePrivilegeConstraint(pattern,
                                new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label), Translatables.notTranslatable(description), 
                                        new AuthenticationChallenge[0]));
                    } else {
                        constraint = new CacheablePrivilegeConstraint(pattern,
                                new PrivilegeConstraintImpl(name, roles, new AuthenticationChallenge[0]));
                    }
                    // Set for any matching row, so the fallback below runs only when the query
                    // returned nothing.
                    privilegeDefined = true;
                    mappings.add(pattern, constraint);
                }
                // No privilege protects this path: map it to a cacheable null constraint
                if (!privilegeDefined) {
                    try {
                        // Builds the fallback pattern from getRawPathInfo, not from the
                        // getPathInfo value bound to the query. If that value cannot become a
                        // route pattern, the failure is only logged at finest and the mappings
                        // stay empty.
                        RoutePattern pattern = patterns.routePattern(uri.getRawPathInfo());
                        AuthorizationConstraint constraint = new CacheablePrivilegeConstraint(pattern, NullPrivilegeConstraint.instance());
                        mappings.add(pattern, constraint);
                    } catch (Exception e) {
                        log.finest(new CachingPrivilegeException(e));
                    }
                }
            }
        } catch (SQLException e) {
            switch (SQLExceptions.getErrorCode(e)) {
                case TABLE_OR_VIEW_DOES_NOT_EXIST:
                    throw new ORDSMetadataNotFoundException(e);
                default:
                    throw JDBCServletResponseExceptions.handle(e);
            }
        }

        return mappings.build();
    }

    /**
     * Wraps a failure in building the fallback pattern so that it is logged with a fixed message
     * and its cause; it is never thrown.
     */
    private class CachingPrivilegeException extends Exception {
        public CachingPrivilegeException(Exception cause) {
            super("Issue caching Privilege", cause);
        }
    }   
}
