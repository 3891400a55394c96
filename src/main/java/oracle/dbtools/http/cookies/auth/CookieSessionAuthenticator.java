package oracle.dbtools.http.cookies.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authenticates the requests that carry a session cookie: the user of the session is the user of
 * the request, and the session's CSRF token is kept with the request (see
 * {@link CrossSiteRequestForgery}).
 */
public class CookieSessionAuthenticator implements Authenticator {

	protected CookieSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies) {
		this.log = log;
		this.sessions = sessions;
		this.cookies = cookies;
	}

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
		try {
			// Only the request is asked for. A handler that cannot give it yields unknown, not
			// invalid.
			callbackHandler.handle(new Callback[] { requestCallback });
		} catch (IOException | UnsupportedCallbackException e) {
			log.finest(e);
			return AuthenticationResult.unknown();
		}
		HttpServletRequest request = requestCallback.getRequest();
		if (request == null) {
			return AuthenticationResult.unknown();
		}
		// A request with no session cookie gives unknown. Only a cookie naming no valid session
		// gives invalid.
		if (cookies.value(request, cookieName()) == null) {
			return AuthenticationResult.unknown();
		}
		// Uses cookieName() again, so a subclass renaming the cookie changes both the presence
		// check and the lookup.
		Session session = new CookieSessionValidator(cookieName(), cookies, sessions).validateRequest(request);
		if (session == null) {
			log.fine("The session cookie of the request is not valid");
			return AuthenticationResult.invalid();
		}
		RoleBasedPrincipal principal = session.principal();
		// The session's CSRF token goes into the context under SESSION_CSRF_TOKEN.
		// DefaultSessionCSRFFilter checks requests against it.
		return AuthenticationResult.valid(principal.getName())
				.add(principal.roles())
				.identityDomain(session.identityDomain())
				.context(CrossSiteRequestForgery.SESSION_CSRF_TOKEN, session.csrfToken())
				.build();
	}

	/**
	 * @return the name of the session cookie
	 */
	protected String cookieName() {
		// Subclasses override this to authenticate by another cookie.
		return SESSION_COOKIE;
	}

	protected HttpCookies cookies() {
		return cookies;
	}

	/**
	 * The {@code SameSite} attribute of session cookies: they are sent with requests of this site
	 * only.
	 */
	protected static final HttpResponseCookie.SameSite DEFAULT_SAME_SITE_VALUE = HttpResponseCookie.SameSite.STRICT;

	private static final String SESSION_COOKIE = "__ords_sid__";

	private final HttpCookies cookies;
	private final Log log;
	private final Sessions sessions;
}
