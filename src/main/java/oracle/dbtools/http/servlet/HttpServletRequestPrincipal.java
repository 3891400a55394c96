package oracle.dbtools.http.servlet;

import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.IdentityDomains;

/**
 * Converts a request's principal into the role-aware forms used here. When wrapping is needed, it
 * attaches a roles resolver backed by the same request.
 */
public class HttpServletRequestPrincipal {
    
    /**
     * Obtain the user principal associated with the specified servlet request.
     * <p>All of these methods return the
     * first non-null value they obtain from their eligible sources:
     * getUserPrincipal() on the servlet request, getRemoteUser()
     * from the servlet request, or null.</p>
     * @param servletRequest Servlet request from which to obtain principal
     * information. May not be null.
     * @return User principal associated with this servlet request. If the
     * user principal associated with the servlet request does not implement
     * the {@link PartyPrincipal} interface then the initially-available
     * user principal will be used to construct a appropriate
     * {@code PartyPrincipal}. If no user or user principal is associated with
     * the specified servlet request, then this method returns null.
     */
    public static PartyPrincipal principal(HttpServletRequest servletRequest) {
        // The lookup order is getUserPrincipal first, then getRemoteUser. A remote user name is
        // used only when no principal object exists.
        Objects.requireNonNull(servletRequest);
        Principal existing = servletRequest.getUserPrincipal();
        if(existing == null ) {
        	String remoteUser = servletRequest.getRemoteUser();
        	if(remoteUser == null) {
        		return null;
        	}
        	PartyPrincipal partyPrincipal = principals(servletRequest).builder(remoteUser)
        			.resolver(new HttpServletRequestRolesResolver(servletRequest))
    	            .build();
        	return partyPrincipal;
        }
        // An existing PartyPrincipal is returned as is, without the request roles resolver.
        if(existing instanceof PartyPrincipal) { 
        	return (PartyPrincipal) existing;
        }
        RoleBasedPrincipal roleBasedPrincipal = principals(servletRequest).builder(existing)
            .resolver(new HttpServletRequestRolesResolver(servletRequest))
            .build();
        return roleBasedPrincipal;
    }
    
    /**
     * Obtain the role-based user principal associated with the specified servlet request.
     * <p>All of these methods return the
     * first non-null value they obtain from their eligible sources:
     * getUserPrincipal() on the servlet request, getRemoteUser()
     * from the servlet request, or null.</p>
     * @param servletRequest Servlet request from which to obtain principal
     * information. May not be null.
     * @return Role-based user principal associated with this servlet request. If the
     * user principal associated with the servlet request does not implement
     * the {@link RoleBasedPrincipal} interface then the initially-available
     * user principal will be used to construct a appropriate
     * {@code RoleBasedPrincipal}. If no user or user principal is associated with
     * the specified servlet request, then this method returns null.
     */
    public static RoleBasedPrincipal roleBasedPrincipal(HttpServletRequest servletRequest) {
        Objects.requireNonNull(servletRequest);
        Principal existing = servletRequest.getUserPrincipal();
        if(existing == null ) {
        	String remoteUser = servletRequest.getRemoteUser();
        	if(remoteUser == null) {
        		return null;
        	}
        	RoleBasedPrincipal partyPrincipal = principals(servletRequest).builder(remoteUser)
        			.resolver(new HttpServletRequestRolesResolver(servletRequest))
    	            .build();
        	return partyPrincipal;
        }
        // An already role-based principal is returned unchanged, so no roles resolver is attached.
        if(existing instanceof RoleBasedPrincipal) { 
        	return (RoleBasedPrincipal) existing;
        }
        RoleBasedPrincipal roleBasedPrincipal = principals(servletRequest).builder(existing)
            .resolver(new HttpServletRequestRolesResolver(servletRequest))
            .build();
        return roleBasedPrincipal;
    }
    
    static RoleBasedPrincipals principals(HttpServletRequest servletRequest) {
        // The shared defaults serve requests that have no Services attribute and no identity
        // domain.
        RoleMappings roleMappings = MAPPINGS;
        RoleBasedPrincipals source = PRINCIPALS;
        Object services = servletRequest.getAttribute(Services.SERVICES_ATTRIBUTE);
        if(services != null) {
            roleMappings = ((Services) services).acquire(RoleMappings.class);
        }
        IdentityDomain identityDomain = IdentityDomains.instance().identityDomain(servletRequest);
        // This is a reference comparison. The shared provider is reused unless the request has an
        // identity domain or its Services supplied a mappings instance other than the shared one.
        if( identityDomain.hasIdentityDomain() || roleMappings != MAPPINGS) {
            source = new RoleBasedPrincipalsProvider(roleMappings, identityDomain);
        }
        return source;
    }
    
    /**
     * MAPPINGS must stay declared before PRINCIPALS. Static fields initialize in textual order, so
     * swapping them would hand null mappings to the shared provider.
     */
    private static final IdentityRoleMappings MAPPINGS = new IdentityRoleMappings();
    private static final RoleBasedPrincipals PRINCIPALS = new RoleBasedPrincipalsProvider(MAPPINGS, IdentityDomain.none());
}
