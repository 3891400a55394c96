package oracle.dbtools.http.cookies.auth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Refuses the requests of a cookie session that may change something (any method but GET, HEAD
 * and OPTIONS) unless they carry the session's CSRF token. Runs after the
 * {@link oracle.dbtools.http.auth.AuthenticationFilter}, which finds the session.
 */
@Provides
@Priority(ring = 2, value = Integer.MAX_VALUE - 1)
public class DefaultSessionCSRFFilter extends HttpFilter implements Filter {

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// All three must hold to refuse. Requests outside a cookie session pass, since they have
		// no session token. Safe methods pass even without a token.
		if (CrossSiteRequestForgery.sessionCSRFToken(request) != null && !isSafe(request)
				&& !CrossSiteRequestForgery.carriesSessionCSRFToken(request)) {
			// The CSRF header is named as the reason for the refusal.
			throw new ForbiddenException(Reason.reason(CrossSiteRequestForgery.HEADER, HttpMessages.from(HttpMessages.CSRFTokenError)));
		}
		chain.doFilter(request, response);
	}

	private static boolean isSafe(HttpServletRequest request) {
		// OPTIONS is allowed alongside the read methods, so a request with that method passes
		// without a token.
		return HttpMethod.isRead(request.getMethod()) || HttpMethod.OPTIONS.equals(request.getMethod());
	}
}
