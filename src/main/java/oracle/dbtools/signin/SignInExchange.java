/*
 * Trades a sign-in code, sent as a form POST, for an authenticated session cookie and a 303
 * redirect. doPost first runs validate, whose checks throw on the first bad part of the request.
 * It then tries the OCI authenticator, but only when both the public key and that authenticator
 * are configured. It falls back to the database-application authenticator when the OCI
 * authenticator is skipped or rejects the code. exchange turns a valid result into a first-party
 * token, sets the cookie and redirects to the target; an invalid result is sent to the
 * access-denied location. A BadRequestException is rethrown unless error_mode is REDIRECT, in
 * which case it becomes a 303 to the access-denied location carrying the error message.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Endpoint for handling token exchange once identity has been established. 
 */
@Provides
@Dispatches(@PathTemplate(value = "/sign-in/exchange", transport = TransportPolicy.SECURE))
public class SignInExchange extends HttpServlet {
	private final DatabaseApplicationSignInExchangeTokenAuthenticator databaseApplicationTokenAuthenticator;
	private final OCISignInExchangeTokenAuthenticator ociTokenAuthenticator;
	private final SignInSessionAuthenticator cookies;
	private final ECIDs ecidProvider;
	private final IdentityDomain identityDomain;
	private final Log log;
	/**
	 * Optional setting; while it is null the OCI authenticator is never consulted, even if one is
	 * injected.
	 */
	private final String publicKeyB64;
	/**
	 * Fallback destination after a successful exchange, resolved against the request whenever no
	 * target_uri parameter is supplied.
	 */
	private final String redirectURL;
	/**
	 * SameSite attribute applied to the session cookie written in exchange.
	 */
	private final HttpResponseCookie.SameSite samesite;
	private final Sessions sessions;
	
	/**
	 * The public key and the two authenticators are the only optional dependencies, so they are
	 * the only fields whose null value changes behaviour.
	 */
	@Inject
	SignInExchange(
    		final Log log,
			final @Optional @Named("security.jwt.publicKey") String publicKeyB64,
			final @Named("security.token.exchange.redirectUrl") String redirectURL,
			final IdentityDomain identityDomain,
			final Sessions sessions, 
			final SignInSessionAuthenticator cookies,
			final @Optional OCISignInExchangeTokenAuthenticator oauth2SignInExchangeTokenAuthenticator,
			final @Optional DatabaseApplicationSignInExchangeTokenAuthenticator databaseApplicationSignInExchangeTokenAuthenticator,
			final ECIDs ecidProvider,
			final @Named("security.token.exchange.samesite") HttpResponseCookie.SameSite samesite) {
		this.log= log;
		this.publicKeyB64 = publicKeyB64;
		this.redirectURL = redirectURL;
		this.cookies = cookies;
		this.identityDomain = identityDomain;
		this.sessions = sessions;
		this.ociTokenAuthenticator = oauth2SignInExchangeTokenAuthenticator;
		this.databaseApplicationTokenAuthenticator = databaseApplicationSignInExchangeTokenAuthenticator;
		this.ecidProvider = ecidProvider;
		this.samesite = samesite;
	}
	
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// validate must come before code(req), because code() assumes the code parameter is
		// non-null and splits into three parts.
		try {
			
			/*
			 * Check if the error mode is set to "REDIRECT" and if it throws a BadRequestException, redirect to the sign-on error page
			 */
			
			validate(req);

			// Starts invalid, so that when no authenticator is available at all, exchange takes
			// the access-denied branch.
			AuthenticationResult result = AuthenticationResult.invalid();
			boolean tryDatabaseApplication = false;
			// Cases: key and OCI authenticator present and valid means done; present but invalid
			// means try the database application; either missing means go straight to the database
			// application.
			if (publicKeyB64 != null && ociTokenAuthenticator != null) {
				result = ociTokenAuthenticator.verify(code(req));
				if (result.isValid() == false) {
					tryDatabaseApplication = true;
				}
			} else {
				tryDatabaseApplication = true;	
			}
			
			if (tryDatabaseApplication) {
				// If no database-application authenticator exists, result keeps its previous
				// value, either invalid or the failed OCI result.
				if (databaseApplicationTokenAuthenticator != null) {
					//Set authentication result to be the return value
					result = databaseApplicationTokenAuthenticator.verify(code(req));
				}
			}

			exchange(req, resp, result);
			
		} catch (final BadRequestException brex) {
			// Only an explicit error_mode=REDIRECT, in any letter case, turns the failure into a
			// redirect; any other value, or none, rethrows it to the caller.
			if (!ERROR_MODE_REDIRECT.equalsIgnoreCase(req.getParameter(ERROR_MODE_PARAM))) {
				throw brex;
			}
			badRequestRedirect(req, resp, brex);
		}
	}

	/**
	 * Redirect to the sign-on error page. Set the status as '303 See Other' and the location header to be the target URI.
	 * 
	 * @param request Http request
	 * @param response Http response
	 * @param brex Bad Request exception
	 */
	private void badRequestRedirect(final HttpServletRequest request, final HttpServletResponse response, final BadRequestException brex) {
		// 303 makes the browser follow the Location with a GET rather than re-posting the form.
		response.setStatus(HttpServletResponse.SC_SEE_OTHER);
		response.setHeader(HttpHeader.LOCATION.text(), targetURI(false,  request, brex));
	}
	
	/**
	 * Removes the ADB_SUFFIX marker, and everything after it, from the third dot-separated part.
	 * Example: "h.p.s" + ADB_SUFFIX + "tail" splits to ["h", "p", "s" + ADB_SUFFIX + "tail"], the
	 * marker is found at index 1, and "h.p.s" is returned. A code without the marker is returned
	 * unchanged.
	 */
	private String code(final HttpServletRequest req) {
		final String code = req.getParameter(CODE);
		final String[] parts = splitTokenIntoParts(code);
		final int suffixPosition = parts[2].indexOf(ADB_SUFFIX);
		if (suffixPosition > -1) {
			return parts[0] + "." + parts[1] + "." + parts[2].substring(0, suffixPosition);
		}
		return code;
	} 

	/**
	 * An invalid result only logs and redirects, with no message; a valid one creates a token,
	 * writes the cookie and redirects to the granted target.
	 */
	private void exchange(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationResult result) {
		
		if (!result.isValid()) {
			this.log.warning("Unsuccessful attempt to obtain an authenticated login session through sign-in/exchange.");
			// Impossible to know why the code is not valid. Redirect to the access denied page.
			response.setStatus(HttpServletResponse.SC_SEE_OTHER);
			response.setHeader(HttpHeader.LOCATION.text(), targetURI(false, request));
			
		} else {
			// First-party token for user. 
			final SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
			// A null token would leave the user without a session, so it is treated as an internal
			// error rather than a denial.
			if (firstPartyToken == null) {
				throw new IllegalStateException();
			}
			// The finally block invalidates any existing HttpSession whether or not the cookie
			// write or redirect succeeded, so no server-side session outlives the exchange; it
			// uses getSession(false) so that no new session is created just to be destroyed.
			try {
				cookies.sessionCreated(request, response, firstPartyToken, samesite);
				// Cookie is set before the redirect so that both travel in the same 303 response.
				RedirectScope.TENANT.redirect(request, response, 303, targetURI(true, request));
			} catch (final IOException e) {
				throw new InternalServerException(e);
			} finally {
				//Destroy the Session
				final HttpSession session = request.getSession(false);
			    if(session != null) {
			    	session.invalidate();
			    }
			}

		}
	}
	

	
	private String targetURI(final boolean accessGranted, final HttpServletRequest req) {
		return targetURI(accessGranted, req, null);
	}
	
	/**
	 * On success, returns the target_uri parameter (already checked by validateTargetURI) or else
	 * the resolved redirectURL. On denial, returns ACCESS_DENIED_PATH with extra query parameters
	 * only when brex is given. Example: message "m" and ECID "e" append "&message=m&error_ecid=e";
	 * "&" is used because the path already contains a query string.
	 */
	private String targetURI(final boolean accessGranted, final HttpServletRequest req, final BadRequestException brex) {

		final UriRequest uri = UriRequest.uriRequest(req);
		if (accessGranted) {
			return req.getParameter(TARGET_URI) != null ? req.getParameter(TARGET_URI) : uri.resolveLocation(this.redirectURL);
		} else {
			final ECID ecid = this.ecidProvider.ecid(req);		
			final StringBuilder message = new StringBuilder();
			if (brex != null) {
				message.append("&message=");
				message.append(brex.getMessage());
				if (ecid != null) {
					message.append("&error_ecid=");
					message.append(ecid.toString());
				}
			}
			return uri.resolveLocation(ACCESS_DENIED_PATH + message.toString());
		}
	}

	/**
	 * Fixed order: the first failing check decides which parameter the error names. The
	 * code-syntax check comes last, and code() depends on it.
	 */
	private void validate(final HttpServletRequest req) {

		validateContentType(req);
		validateOrigin(req);
		validateGrantType(req);
		validateTargetURI(req);
		validateCodeSyntax(req);
	}
	
	/**
	 * Throughout these validators the first constructor argument is true for an absent value and
	 * false for a present but malformed one. Because split is limited to 3, "a.b.c.d" yields three
	 * parts (the third is "c.d") and passes, while "a.b" yields two and fails.
	 */
	private void validateCodeSyntax(final HttpServletRequest req) {
		final String code = req.getParameter(CODE);
		if (code == null) {
			throw new BadTokenExchangeRequestException(true, CODE);
		} else {
			final String[] parts = splitTokenIntoParts(code);
			if (parts.length != 3) {
				throw new BadTokenExchangeRequestException(false, CODE);
			}
		}
	}

	/**
	 * A missing header is reported as absent. A header that does not match form data, or that
	 * ContentType cannot parse (IllegalArgumentException), is reported as malformed.
	 */
	private void validateContentType(final HttpServletRequest req) {
		
		if (req.getHeader(HttpHeader.CONTENT_TYPE.toString()) == null) {
			throw new BadTokenExchangeRequestException(true, HttpHeader.CONTENT_TYPE.toString());
		} else {

			try {
				if (!ContentType.contentType(req.getHeader(HttpHeader.CONTENT_TYPE.toString())).matches(ContentTypes.FORM_DATA)) {
					throw new BadTokenExchangeRequestException(false, HttpHeader.CONTENT_TYPE.toString());
				}
			} catch (final IllegalArgumentException e) {
				throw new BadTokenExchangeRequestException(false, HttpHeader.CONTENT_TYPE.toString());
			}

		}
	}
	
	private void validateGrantType(final HttpServletRequest req) {
		if (req.getParameter(GRANT_TYPE) == null) {
			throw new BadTokenExchangeRequestException(true, GRANT_TYPE);
		} else {
			// Exact, case-sensitive comparison against the single accepted grant type.
			if (!VALID_GRANT_TYPE.equals(req.getParameter(GRANT_TYPE))) {
				throw new BadTokenExchangeRequestException(false, GRANT_TYPE);
			}
		}
	}

	/**
	 * Origin must be present, and the literal value "null", trimmed and in any case, is rejected;
	 * browsers send that value for opaque origins.
	 */
	private void validateOrigin(final HttpServletRequest req) {
		final String origin = req.getHeader(HttpHeader.ORIGIN.toString());
		if (origin == null) {
			throw new BadTokenExchangeRequestException(true, HttpHeader.ORIGIN.toString());
		} else {
			//Reject an origin set as "null"
			if (origin.trim().equalsIgnoreCase("null")) {
				throw new BadTokenExchangeRequestException(false, HttpHeader.ORIGIN.toString());
			}
		}
	}

	/**
	 * target_uri is optional, but when present it must parse and URIs.within must place it under
	 * the server root. Resolving "/" against the context-path URI keeps the scheme and authority
	 * but drops the path, so the check is against the whole server rather than this context.
	 */
	private void validateTargetURI(final HttpServletRequest req) {
		if (req.getParameter(TARGET_URI) != null) {
			try {
				final URI targetURI = URIs.create(req.getParameter(TARGET_URI));
				final URI serverURI = UriRequest.uriRequest(req).getContextPathURI().resolve("/");
				if (!URIs.within(serverURI, targetURI)) {
					throw new BadTokenExchangeRequestException(false, TARGET_URI);					
				}
				
			} catch (final IllegalArgumentException e) {
				throw new BadTokenExchangeRequestException(false, TARGET_URI);				
			}
		}
	}
	
	private final static String CODE = "code";
	private final static String GRANT_TYPE = "grant_type";
	private final static String TARGET_URI = "target_uri";
	private final static String VALID_GRANT_TYPE = "https://oracle.com/rest/grant-type/session";
    private static final String ACCESS_DENIED_PATH = "/ords/sql-developer?error=sso_access_denied";
	/**
	 * Bracketed because String.split takes a regex, where a bare "." would match any character.
	 */
	private static final String SEPARATOR_REGEX="[.]";
    private static final String ADB_SUFFIX = "<<<<<<<<########>>>>>>>>";
	private static final String ERROR_MODE_PARAM = "error_mode";
    private static final String ERROR_MODE_REDIRECT = "REDIRECT";

	private static final long serialVersionUID = -5013930577617594652L;
	
    /**
     * The limit of 3 keeps any further dots inside the third element, which is what code() and
     * validateCodeSyntax rely on.
     */
    private static String[] splitTokenIntoParts(final String token) {
        return token.split(SEPARATOR_REGEX, 3);
    }
	
}
