/*
 * Lets a request that has no user principal try to authenticate, without ever rejecting it. The
 * request-scoped Authenticators read credentials through an HttpBasicAuthentication callback
 * handler. On success, the filter builds a copy of the request that carries a principal and the
 * result's context as attributes, and forwards that copy down the chain. Requests that already
 * have a principal, or whose authentication fails, continue unchanged, so later authorization
 * decides what an unauthenticated caller may reach.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring = 2, value = 2147483647)
public class AuthenticationFilter extends HttpFilter implements Filter {

	private final Log log;
	private final RoleBasedPrincipals roleBasedPrincipals;
	private final ScopeBasedPrincipals scopeBasedPrincipals;
	private final HttpRequests requests;

	@Inject
	public AuthenticationFilter(
			Log log,
			RoleBasedPrincipals roleBasedPrincipals,
			ScopeBasedPrincipals scopeBasedPrincipals,
			HttpRequests requests) {
		super();
		this.log = log;
		this.roleBasedPrincipals = roleBasedPrincipals;
		this.scopeBasedPrincipals = scopeBasedPrincipals;
		this.requests = requests;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Authenticators are acquired from the services of this request's scope rather than held
		// in a field, so each request uses the set its scope provides.
		Services requestScope = requestScope(request);
		Authenticators authenticators = authenticators(requestScope);
		authenticate(authenticators, request, response, chain);
	}

	private void authenticate(
			Authenticators authenticators, 
			HttpServletRequest request,
			HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// An existing principal short-circuits everything, so authentication is never attempted
		// twice on the same request.
		if (request.getUserPrincipal() == null) {
			CallbackHandler handler = new HttpBasicAuthentication(request); 
			AuthenticationResult result = authenticators.authenticate(handler);
			// An invalid result is not an error here: the request proceeds anonymously and no
			// response is written by this filter.
			if (result.isValid()) {
				HttpServletRequestBuilder modified = requests.modify(request);
				PartyPrincipal principal = null;
				// Only the SCOPE party type uses scope-based principals; every other type,
				// including a null one, goes to role-based principals. Both results are cast to
				// PartyPrincipal, so each factory must return that type.
				if( result.getAuthenticationPartyType() == PartyType.SCOPE){
					principal = (PartyPrincipal) scopeBasedPrincipals.principal(result);
				}else{
					principal = (PartyPrincipal) roleBasedPrincipals.principal(result);					
				}
				modified.principal(principal);

				// Populate the request attributes from the authentication result
				Map<String, Object> context = result.context();
				// Each context entry becomes a request attribute of the same name on the copy, so
				// downstream code can read authentication details without the result object.
				for (Map.Entry<String, Object> entry:  context.entrySet()) {
					modified.addAttribute(entry.getKey(), entry.getValue());
				}
				// The original request is left as it was; only the built copy, with principal and
				// attributes, is passed on.
				HttpServletRequest authenticated = modified.build();
				log.fine("authenticated request as: " +authenticated);
				chain.doFilter(authenticated, response);
			} else {
				log.fine("did not authenticate request");
				chain.doFilter(request, response);
			}
		} else {
			chain.doFilter(request, response);
		}	
	}

	private Authenticators authenticators(Services scope) {
		return scope.acquire(Authenticators.class);	
	}
}
