/*
 * Serves a JSON endpoint where an authenticated client can read its session cookie with GET or
 * reissue it with a new lifetime with PUT. Both methods first check that the session cookie is
 * present and that it validates to a session through the request-scoped Sessions, and they answer
 * unauthorized otherwise. PUT reads a duration from the JSON body and mints a new first-party
 * token for the same principal. It sets that token as a strict SameSite cookie and returns the new
 * cookie's decoded values. GET returns the values decoded from the incoming cookie and leaves the
 * session unchanged.
 */
package oracle.dbtools.http.cookies.refresh;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionValidator;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(SessionCookieServlet.SESSION_COOKIE_PATH))
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@DisabledBy("security.cookie.extend.disable")
@Accepts("application/json")
public class SessionCookieServlet extends HttpServlet {
	
	private final Log log;
	private final JSONStreams json;
	private final JSONObjects jsonObjects;
	private final HttpCookies httpCookies;
	private final CryptoCookies cryptoCookies;
	private final IdentityDomain identityDomain;
	/**
	 * Used only to mint the replacement token on PUT; validation uses the Sessions taken from the
	 * request scope instead.
	 */
	private final Sessions sessions;
	private final SecurityTokens tokens;

	public static final String SESSION_COOKIE_PATH = "sign-in/session";

	public static final String SESSION_COOKIE_MISSING_MESSAGE =
		"Unable to describe or extend session cookie session as " +
		"a session cookie was not present in the request";
	
	public static final String INVALID_SESSION_MESSAGE =
		"Unable to describe or extend the session cookie as " +
		"the provided session is not valid";
	
	private static final long serialVersionUID = 3391155948019942871L;

	@Inject
	public SessionCookieServlet(
		Log log,
		JSONStreams json,
		JSONObjects jsonObjects,
		HttpCookies httpCookies,
		CryptoCookies cryptoCookies,
		Sessions sessions,
		IdentityDomain identityDomain,
		SecurityTokens tokens
		) 
	{
		this.log = log;
		this.json = json;
		this.jsonObjects = jsonObjects;
		this.cryptoCookies = cryptoCookies;
		this.httpCookies = httpCookies;
		this.sessions = sessions;
		this.identityDomain = identityDomain;
		this.tokens = tokens;
	}

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response
		) 
		throws IOException 
	{
		// Presence is checked before validation so that the two failures log different warnings,
		// although both give the same unauthorized response.
		Cookie sessionCookie = getSessionCookie(request);
		if( sessionCookie == null ) {
			log.warning(SESSION_COOKIE_MISSING_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		Session session = getSessionFromSessionCookie(request);
		if( session == null ) {
			log.warning(INVALID_SESSION_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		// Values are decoded from the cookie the request carried, so GET describes the current
		// session without issuing anything.
		MultiAssociativeArray<String, String> values = cryptoCookies.get(request, "__ords_sid__");
		SessionCookieResponse sessionCookieResponse = new SessionCookieResponse(json, values, request, response);
		sessionCookieResponse.write();
	}
	
	@Override
	protected void doPut(
		HttpServletRequest request,
		HttpServletResponse response
		) 
		throws IOException 
	{
		Cookie sessionCookie = getSessionCookie(request);
		if( sessionCookie == null ) {
			log.warning(SESSION_COOKIE_MISSING_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		Session session = getSessionFromSessionCookie(request);
		if( session == null ) {
			log.warning(INVALID_SESSION_MESSAGE);
			throw new UnauthorizedException(null, null);
		}
		// The body parser gets the session's CSRF token and the token service along with the
		// request, and it supplies the requested duration used below.
		SessionCookieRequest payload = new SessionCookieRequest(
			log,
			request,
			jsonObjects,
			tokens,
			session.csrfToken()
			);
		// The principal and its roles are carried over from the validated session; only the
		// lifetime comes from the body.
		HttpResponseCookie extendedSessionCookie =
			setSessionCookie(request, response, session.principal(), payload.getDuration());
		// Content-Location is set to this endpoint's own request URI, in ASCII form.
		response.setHeader(HttpHeader.CONTENT_LOCATION.text(), URIs.uri(request).toASCIIString());
		// Values are decoded from the freshly built response cookie, so the reply describes the
		// new token rather than the one the request sent.
		MultiAssociativeArray<String, String> values = cryptoCookies.get(extendedSessionCookie);
		SessionCookieResponse sessionCookieResponse = new SessionCookieResponse(json, values, request, response);
		sessionCookieResponse.write();
	}
	
	/**
	 * Wraps the principal as a valid authentication result, asks Sessions for a first-party token
	 * with the given duration in this identity domain, and adds it to the response under the same
	 * cookie name. Secure mirrors request.isSecure(), so a plain HTTP request still receives a
	 * usable cookie. The cookie is returned so the caller can decode its values.
	 */
	private HttpResponseCookie setSessionCookie(
		HttpServletRequest request,
		HttpServletResponse response,
		RoleBasedPrincipal roleBasedPrincipal,
		TimeDuration duration
		)
	{
		AuthenticationResult result = AuthenticationResult.valid(roleBasedPrincipal);
		SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, duration);
		HttpResponseCookie cookie = 
			httpCookies.cookie("__ords_sid__")
				.forRequest(request)
					.value(firstPartyToken.toString())
					.sameSite(HttpResponseCookie.SameSite.STRICT)
					.secure(request.isSecure())
				.build();
		cookie.add(response);
		return cookie;
	}

	/**
	 * getCookies returns null when the request has no cookies, which is treated as missing;
	 * otherwise the first cookie with a matching name wins.
	 */
	private Cookie getSessionCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if( cookies == null ) return null;
		for(Cookie cookie : cookies) {
			if( "__ords_sid__".equals(cookie.getName()) ) return cookie;
		}
		return null;
	}
	
	/**
	 * Requires the Services attribute to be set on the request. Callers treat a null result from
	 * the validator as an invalid session.
	 */
	private Session getSessionFromSessionCookie(HttpServletRequest request) {
		Services requestScope = (Services)request.getAttribute(Services.SERVICES_ATTRIBUTE);
		Sessions sessions = requestScope.acquire(Sessions.class);
		CookieSessionValidator validator = new CookieSessionValidator("__ords_sid__", httpCookies, sessions);
		Session session = validator.validateRequest(request);
		return session;
	}
}
