/*
 * Authenticates a user named in a configured request header, with roles read from a second,
 * optional header. A user is accepted only when the header value is present and non-empty, differs
 * from the configured unauthenticated-user value, and the request origin passes the trusted-origin
 * check. Any other case returns null, leaving the request to other verifiers. The injected
 * constructor turns the comma-delimited trusted-origin setting into cross-origin constraints and
 * delegates to the constructor that takes them prebuilt.
 */
package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * HTTP header external session http header verifier.
 *
 */
@Provides
public class HttpHeaderSession implements ExternalSessionVerifier {

    /**
     * Takes prebuilt origin constraints directly, without parsing any setting.
     */
    HttpHeaderSession(Log log, 
            RoleBasedPrincipals principals, 
            CrossOriginRequests cors, 
            String userHeader,
            String rolesHeader,
            ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints,
            String unauthenticatedUser) {
        this.log = log;
        this.principals = principals;
        this.cors = cors;
        this.userHeader = userHeader;
        this.rolesHeader = rolesHeader;
        this.crossOriginSharingConstraints = crossOriginSharingConstraints;
        this.unauthenticatedUser = unauthenticatedUser;
    }

    @Inject
    HttpHeaderSession(Log log, 
            RoleBasedPrincipals principals, 
            CrossOriginRequests cors, 
            @Optional @Named("security.externalUserHeader") String userHeader,
            @Optional @Named("security.externalRolesHeader") String rolesHeader,
            @Optional @Named("security.externalSessionTrustedOrigins") String allowedOrigins,
            @Optional @Named("security.externalUnauthenticatedUser") String unauthenticatedUser) {
        this(log, principals, cors, userHeader, rolesHeader, crossOriginSharingConstraints(allowedOrigins), unauthenticatedUser);
    }

    @Override
    public RoleBasedPrincipal externalPrincipal(HttpServletRequest request) {
        // With no user header configured, this verifier always returns null.
        if (!NullOrEmpty.nullOrEmpty(userHeader)) {
            String user = request.getHeader(userHeader);
            // A value equal to unauthenticatedUser is treated as no user; the comparison is
            // case-sensitive.
            if ( !NullOrEmpty.nullOrEmpty(user) && !user.equals(unauthenticatedUser) ) {
                // Roles default to none when no roles header is configured; otherwise the header
                // text is split by Text.commaDelimited.
                String[] roles = new String[0];
                if (!NullOrEmpty.nullOrEmpty(rolesHeader)) {
                        String text = request.getHeader(rolesHeader);
                        roles = Text.commaDelimited(text);
                }                                    
                try {
                    // Origins are validated before the principal is built, so an untrusted origin
                    // yields no principal rather than an error response.
                    cors.validateRequest(crossOriginSharingConstraints, request);
                    RoleBasedPrincipal principal = principals.builder(user).add(roles).build();
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Authenticated external user as: " + principal);
                    }
                    return principal;
                } catch (ForbiddenException e) {
                    log.fine("Not authenticating external user: " + user
                            + " because the request origin is not a member of the trusted origins specified by the security.externalSessionTrustedOrigins setting");
                }
            }
        }
        return null;
    }

    /**
     * Static because the delegating constructor call runs it before the instance exists; the
     * setting is split with Text.commaDelimited.
     */
    private static final ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints(String allowedOrigins) {
        return new ExternalSessionCrossOriginSharingConstraints(Text.commaDelimited(allowedOrigins));
    }

    private final ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints;
    private final CrossOriginRequests cors;
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final String userHeader;
    private final String rolesHeader;
    private final String unauthenticatedUser;
}
