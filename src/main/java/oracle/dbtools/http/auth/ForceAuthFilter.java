/*
 * A ring 0 filter, with priority value Integer.MAX_VALUE, that passes each request to an
 * HttpAuthenticationScope built for AuthenticationScope.ALL. Whatever request
 * checkAuthenticationScope returns is forwarded down the chain.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(ring=0, value = 2147483647 /* Integer.MAX_VALUE */)
/**
 * Platform filter that applies the authentication scope check to every request.
 */
public class ForceAuthFilter extends HttpFilter implements Filter {
    
	private final HttpAuthenticationScope authScope;
	private final HttpRequests requests;
	
	@Inject
	public ForceAuthFilter(HttpRequests requests) {
		super();
		this.requests = requests;
		// One scope instance is built per filter and reused for every request.
		authScope = new HttpAuthenticationScope(AuthenticationScope.ALL);
	}
	

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The parameter is reassigned so that the chain receives the request returned by the
        // check, which may be a replacement.
        request = authScope.checkAuthenticationScope(requests, request);
		chain.doFilter(request, response);
    }
    
}
