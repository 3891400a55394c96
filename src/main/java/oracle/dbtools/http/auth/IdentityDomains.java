/*
 * Resolution and validation are separate steps. identityDomain reads the domain and service from
 * internal headers, and validateAndAddIdentityDomain acts only on a domain for which
 * hasIdentityDomain is true. The class can be injected, and a static INSTANCE is also reachable
 * through instance().
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.security.Principal;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides support for identity domains.
 * 
 * Resolves the identity domain of a request from its internal headers and,
 * when one is present, verifies the request's role based principal against it.
 */
@Provides  
public class IdentityDomains {
    
    @Inject
    public IdentityDomains() {
    	
    }
    
    public IdentityDomain identityDomain(ServletRequest request) {
        // The cast means a non-HTTP ServletRequest raises ClassCastException.
        HttpServletRequest req = (HttpServletRequest)request;
        IdentityDomain identityDomain = IdentityDomain.identityDomain(InternalHeaders.IDENTITY_DOMAIN.get(req), InternalHeaders.IDENTITY_SERVICE.get(req));
        return identityDomain;
    }
    
    public HttpServletRequest validateAndAddIdentityDomain(ServletRequest request, IdentityDomain identityDomain) {
        // A null domain, or one without an identity domain, returns the original request
        // unchanged.
        if (identityDomain != null && identityDomain.hasIdentityDomain()) {
            HttpServletRequestBuilder modified = HttpRequests.getInstance().modify(request);
            Principal principal = ((HttpServletRequest)request).getUserPrincipal();
            // If the principal is not role based, including when there is none, it is left as is,
            // but the domain headers are still added.
            if (principal instanceof RoleBasedPrincipal) {
            	RoleBasedPrincipal roleBasedPrincipal = (RoleBasedPrincipal) principal;
                // The principal returned by verify replaces the request's principal on the rebuilt
                // request.
                RoleBasedPrincipal filteredPrincipal = identityDomain.verify(roleBasedPrincipal);
                modified.principal(filteredPrincipal);
            }
            modified.addHeaders(
                InternalHeaders.IDENTITY_DOMAIN.toString(), identityDomain.domain(),
                InternalHeaders.IDENTITY_SERVICE.toString(), identityDomain.service());
            return modified.build();
        }
        return (HttpServletRequest)request;
    }
    
    public static IdentityDomains instance() {
    	return INSTANCE;
    }
    
    /**
     * Created during class initialisation, independently of any instance the injector creates.
     */
    private static final IdentityDomains INSTANCE = new IdentityDomains();
}
