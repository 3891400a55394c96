package oracle.dbtools.http.cookies.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;

/**
 * Finds the session a request's session cookie proves.
 */
public class CookieSessionValidator {

	/**
	 * @param cookieName the name of the session cookie
	 * @param cookies    the program's cookies
	 * @param sessions   the program's sessions
	 */
	public CookieSessionValidator(String cookieName, HttpCookies cookies, Sessions sessions) {
		this.cookieName = cookieName;
		this.cookies = cookies;
		this.sessions = sessions;
	}

	/**
	 * @param request the request
	 * @return the session of the request's session cookie, null if it carries none, or one that is
	 *         not genuine or has expired
	 */
	public Session validateRequest(HttpServletRequest request) {
		String token = cookies.value(request, cookieName);
		// With no cookie, the sessions are not consulted.
		if (token == null) {
			return null;
		}
		// The token is looked up only as a first-party token.
		return sessions.session(SecurityToken.Kind.FIRST_PARTY, token);
	}

	private final String cookieName;
	private final HttpCookies cookies;
	private final Sessions sessions;
}
