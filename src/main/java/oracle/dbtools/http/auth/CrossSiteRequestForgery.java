package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

/**
 * Guards the requests of a cookie session against cross-site request forgery: the pages of a
 * session send its CSRF token with the requests that change something, in the {@value #HEADER}
 * header or the {@value #PARAMETER} parameter, and other sites can't know it.
 */
public final class CrossSiteRequestForgery {

	private CrossSiteRequestForgery() {
	}

	/**
	 * @param request the request
	 * @return the CSRF token of the cookie session the request was authenticated by, null if it was
	 *         not authenticated by a cookie session
	 */
	public static String sessionCSRFToken(HttpServletRequest request) {
		Object token = request.getAttribute(SESSION_CSRF_TOKEN);
		// A value of any other type under the attribute counts as no cookie session.
		return token instanceof String ? (String) token : null;
	}

	/**
	 * @param request the request of a cookie session
	 * @return whether the request carries the CSRF token of its session
	 */
	public static boolean carriesSessionCSRFToken(HttpServletRequest request) {
		String expected = sessionCSRFToken(request);
		// Without a session token nothing can match, so a request outside a cookie session never
		// carries one, whatever it sends.
		if (expected == null) {
			return false;
		}
		// The header wins. The form parameter is read only when the header is absent, so an empty
		// header does not fall back to it.
		String token = request.getHeader(HEADER);
		if (token == null) {
			token = request.getParameter(PARAMETER);
		}
		// Exact, case-sensitive match of the whole token.
		return expected.equals(token);
	}

	/**
	 * The request attribute, and the authentication context entry, holding the CSRF token of the
	 * cookie session a request was authenticated by.
	 */
	public static final String SESSION_CSRF_TOKEN = CrossSiteRequestForgery.class.getName() + ".sessionCSRFToken";

	/**
	 * The header that carries the CSRF token of the session.
	 */
	public static final String HEADER = "CSRF-Token";

	/**
	 * The parameter that carries the CSRF token of the session, for forms.
	 */
	public static final String PARAMETER = "csrf_token";
}
