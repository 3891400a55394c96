package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.servlet.HttpRequests;

/**
 * Records on a request for which requests authentication is attempted: the request attribute
 * {@value #ATTRIBUTE} holds the {@link AuthenticationScope}. A scope recorded earlier is kept.
 */
public class HttpAuthenticationScope {

	public HttpAuthenticationScope(AuthenticationScope scope) {
		this.scope = scope;
	}

	/**
	 * @param requests the requests of the program
	 * @param request  the request
	 * @return the request, with the authentication scope recorded
	 */
	public HttpServletRequest checkAuthenticationScope(HttpRequests requests, HttpServletRequest request) {
		// A scope recorded earlier wins. Under this name, only an AuthenticationScope counts; any
		// other value is replaced.
		if (request.getAttribute(ATTRIBUTE) instanceof AuthenticationScope) {
			return request;
		}
		// Callers must go on with the returned request, since it is the one built with the
		// attribute.
		return requests.modify(request).addAttribute(ATTRIBUTE, scope).build();
	}

	private final AuthenticationScope scope;

	/**
	 * The request attribute that holds the authentication scope of a request.
	 */
	public static final String ATTRIBUTE = AuthenticationScope.class.getName();
}
