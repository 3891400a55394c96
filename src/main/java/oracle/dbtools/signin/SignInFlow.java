/*
 * Builds a SignInState for each sign-in request from the status cookie read through CryptoCookies,
 * combined with request parameters. On POST the cookie is mandatory, its stored CSRF value "c"
 * must equal the csrf_token parameter, and the user id comes from j_username. On GET the redirect
 * comes from the r parameter and a status message is read. Every non-POST request gets a freshly
 * generated CSRF identifier. The redirect is always defaulted, stripped of _auth_ and checked by
 * RedirectScope, and a null outcome rejects the request.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.cookies.messages.StatusMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides access to the current status of the sign-in with whatever redirection or messages needed to move the user along the custom flow. 
 */
@Provides
class SignInFlow {

	@Inject
	SignInFlow(
			final StatusMessages messages, 
			final CryptoCookies cookies, 
			final SignInSessionAuthenticator sessions, 
			final Configuration conf) {
		
		this.messages = messages;
		this.cookies = cookies;
		this.sessions = sessions;
		// The redirect scope is derived from configuration once here and shared by every state
		// this object builds.
		this.redirectScope = RedirectScope.redirectScope(conf);
	}
	
	SignInState state(final HttpServletRequest request) {
		
		StatusMessage message = null;
		// The cookie holds keys "r" (redirect), "c" (CSRF token) and "u" (user id); it is null
		// when absent.
		final MultiAssociativeArray<String, String> state = this.cookies.<String>get(request, SIGN_ON_STATUS);
		
		final HttpMethod method = HttpMethod.method(request);
		if (HttpMethod.POST == method && state == null) {
			throw new BadRequestException(Reason.reason(SIGN_ON_STATUS, 
					new TranslatableMessage(
							SignInMessages.class, 
							SignInMessages.MISSING_STATE_COOKIE, 
							"The request was rejected because the sign on status cookie was not present")));
		}
		
		String redirect = null;
		final String lang = request.getParameter("ords_lang");
		if (state != null) {
			redirect = state.get("r");
		} 
		
		// On GET the r parameter replaces the cookie value even when the parameter is missing; the
		// default path then applies.
		if (HttpMethod.GET == method) {
			redirect = request.getParameter("r"); 
			message = this.messages.message(request, SIGN_ON_MSG);
		}
		
		// A null return from RedirectScope means the location is not permitted.
		redirect = validateRedirect(request, redirect);
		if (redirect == null) {
			throw new BadRequestException(Reason.reason(SIGN_ON_STATUS, 
					new TranslatableMessage(
							SignInMessages.class, 
							SignInMessages.INVALID_REDIRECT, 
							"The request was rejected because the supplied redirect location is not permitted")));
		}
		
		String csrf = null;
		if (state != null) {
			csrf = state.get("c");
		}

		if (HttpMethod.POST == method) {
			String actualCsrf = request.getParameter("csrf_token"); 
			// A missing cookie token never matches, so a POST without a stored token always fails
			// here.
			if (csrf == null || !csrf.equals(actualCsrf)) {
				throw new BadRequestException(Reason.reason(SIGN_ON_STATUS, 
						new TranslatableMessage(
								SignInMessages.class, 
								SignInMessages.INVALID_CSRF_TOKEN, 
								"The request was rejected because of an invalid CSRF token")));
			}
		} else {
			// Any non-POST method, not just GET, gets a new random token, discarding the one from
			// the cookie.
			csrf = Identifiers.randomIdentifier();
		}
		
		String userId = null;
		if (state != null) {
			userId = state.get("u");
		}
		
		if (HttpMethod.POST == method) {
			userId = request.getParameter("j_username");
		}
		
		return new SignInState(
				this.redirectScope, 
				this.cookies, 
				this.messages, 
				this.sessions, 
				request, 
				userId, 
				redirect, 
				csrf, 
				message,
				lang);
	}
	
	/**
	 * Example: null becomes "sign-in/success" before scope checking. A path whose query has an
	 * _auth_ parameter is rebuilt without that parameter; other paths pass through unchanged.
	 */
	String validateRedirect(final HttpServletRequest request, String path) {
		if (path == null) {
			// Fall back to the default location if the state does not indicate anything. 
			path = DEFAULT_REDIRECT_PATH;
		}
		// Remove any force authentication flags from the location to redirect to. 
		path = removeForceAuth(path);
		return this.redirectScope.redirectPath(request, path);
	}
		
	/**
	 * Only rebuilds through QueryString when _auth_ is present, so paths without it keep their
	 * exact original text.
	 */
	private static String removeForceAuth(String path) {
		QueryString qs = QueryString.parse(path);
		if (qs.get("_auth_") != null) {
			qs = qs.remove("_auth_");
			return qs.toString();
		}
		return path;
	}
	
	private final CryptoCookies cookies;
	private final StatusMessages messages;
	private final RedirectScope redirectScope;	
	private final SignInSessionAuthenticator sessions;
	
	static final String SIGN_ON_MSG = "__sign_on_msg__";	
	static final String SIGN_ON_STATUS = "__sign_on_status__";

	private static final String DEFAULT_REDIRECT_PATH = "sign-in/success";
}
