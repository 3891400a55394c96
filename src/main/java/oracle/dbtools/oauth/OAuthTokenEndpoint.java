/*
 * Issues OAuth 2 access tokens from a servlet that answers POST requests to /oauth/token. The
 * caller is an OAuth client already authenticated with HTTP Basic. doPost resolves that client,
 * copies the form fields into a TokenRequest and sends it to one handler per grant type. The
 * password grant authenticates a resource owner; the code and refresh grants look up the session
 * behind a presented token; the client-credentials grant uses the client's own roles. Every
 * handler finishes in generateTokens, which opens a new user session through the provider and
 * renders the JSON body that doPost writes.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Dispatch accepts only POST with Basic authentication and requires CLIENT_APP_PRIVILEGE, so by
 * the time doPost runs, getRemoteUser names the authenticated client.
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth/token", methods = "POST", requiresPrivilege = OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE, authSchemes = { HTTPAuthenticationScheme.BASIC }))
public class OAuthTokenEndpoint extends HttpServlet {

	// Makes the access and refresh token pair that each new user session is bound to.
	private final AccessTokensFactory accessTokensFactory;
	private final Authenticators authenticators;
	private final Log LOG;
	private final RoleBasedPrincipals principals;
	private final OAuthProvider provider;
	private final HttpRequests requests;
	// Sent as Cache-Control on every successful response, so issued tokens are not cached by the
	// client or intermediaries.
	private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";
	public static final String CLIENT_APP_PRIVILEGE = "oracle.dbtools.oauth.client.application";

	@Inject
	public OAuthTokenEndpoint(Log log, HttpRequests requests, Authenticators authenticators,
			RoleBasedPrincipals principals, AccessTokensFactory accessTokensFactory, OAuthProvider provider) {
		this.LOG = log;
		this.requests = requests;
		this.authenticators = authenticators;
		this.principals = principals;
		this.provider = provider;
		this.accessTokensFactory = accessTokensFactory;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		// The Basic-authenticated user is the client, not the resource owner; the resource owner,
		// if any, comes from the form fields.
		String clientIdentifier = request.getRemoteUser();
		try {
			TokenRequest tokenRequest = new TokenRequest();
			tokenRequest.client = this.provider.getClientFromIdentifier(clientIdentifier, request);
			FormFields formFields = new FormFields(request);
			// Extract grantType and make sure we have valid data
			String text = formFields.getRequiredField("grant_type");
			// The form value is upper-cased to match a constant, e.g. "refresh_token" becomes
			// REFRESH_TOKEN. A value that matches no constant makes valueOf throw
			// IllegalArgumentException, which this method does not catch.
			tokenRequest.grantType = GrantType.valueOf(text.toUpperCase());

			// Extract code if we have it.
			text = formFields.get("code");
			tokenRequest.code = text;

			text = formFields.get("redirect_uri");
			tokenRequest.redirectUri = text;

			text = formFields.get("username");
			tokenRequest.username = text;

			text = formFields.get("password");
			// The password is kept as a char array and only set when the field is present.
			if (text != null) {
				tokenRequest.password = text.toCharArray();
			}

			text = formFields.get("scope");
			if (text!=null) {
				tokenRequest.scopes=Arrays.asList(Text.spaceDelimited(text));
			}
			
			text = formFields.get("refresh_token");
			tokenRequest.refreshToken = text;
			String jsonResponse = null;
			switch (tokenRequest.grantType) {
			case PASSWORD:
				jsonResponse = resourceOwnerCredentials(tokenRequest, request);
				break;
			case REFRESH_TOKEN:
				jsonResponse = refreshToken(tokenRequest);
				break;
			case AUTHORIZATION_CODE:
				jsonResponse = authorizationCode(tokenRequest);
				break;
			case CLIENT_CREDENTIALS:
				jsonResponse = clientCredentials(tokenRequest, request);
				break;
			default:
				throw new ServiceUnavailableException();
			}
			try {
				// The content type is set before getWriter so the writer is created for it.
				// Cache-Control is added before flushBuffer because flushing commits the response,
				// and later headers would be dropped.
				response.setContentType("application/json");
				response.getWriter().print(jsonResponse);
				response.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
				response.flushBuffer();

			} catch (IOException e) {
				throw new InternalServerException(e);
			}
		} catch (MissingFormFieldException e) {
			// A missing grant_type surfaces as an OAuth invalid_request error that names the
			// missing field.
			throw OAuthException.invalidRequest(e, e.missingField());
		}
	}

	/**
	 * Creates a user session for the given approval and principal and returns
	 * the access tokens bound to it.
	 * 
	 * @param approval  The approval to use for this assignment.
	 * @param principal The active principal that is assigned this session.
	 * @param client    The client associated with this session.
	 * @return The corresponding access tokens.
	 */
	private AccessTokens assignTokens(OAuthApproval approval, RoleBasedPrincipal principal, OAuthClient client) {
		AccessTokens accessTokens = this.accessTokensFactory.accessAndRefreshTokens(client);
		// The session is stored only after the tokens exist, so the provider can bind them to the
		// approval and principal in one step.
		BigDecimal sessionId = this.provider.createUserSession(approval, accessTokens, principal);
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request with id : " + approval.getId());
		}
		return accessTokens;
	}

	private String authorizationCode(TokenRequest tokenRequest) {
		// The code is resolved to the session it was issued under and the approval that session
		// belongs to; null means the code is unknown.
		Pair<Session, OAuthApproval> sessionAndApproval = this.provider.sessionAndApprovalByToken(tokenRequest.code, AccessTokens.TokenType.AUTH_CODE);
		if (sessionAndApproval == null) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("No session found for specified token");
			}
			throw OAuthException.invalidGrant();
		}
		Session session = sessionAndApproval.first();
		OAuthApproval approval = sessionAndApproval.second();
		try {
			// The approval must be the current approval for the same user and this client, so a
			// code issued to another client is refused.
			if (approval == null || !issuedTo(approval, tokenRequest.client)) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("No session found for specified token");
				}
				throw OAuthException.invalidGrant();
			}
			// The principal is rebuilt from the state saved in the session, so the new tokens
			// carry the same roles the user had when the code was issued.
			return generateTokens(approval, this.principals.fromString(session.getState()), tokenRequest.grantType,
					tokenRequest.client);

		} finally {
			// Runs whether tokens were issued or invalid_grant was thrown, so the session found
			// for the code is deleted in either case and the same code cannot find it again. Only
			// a positive id triggers deletion.
			if (session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
				this.provider.deleteUserSession(session.getId());
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
				}
			}
		}
	}

	/**
	 * Whether the approval a code or refresh token was issued under is the requesting client's
	 * approval for the same user.
	 */
	private boolean issuedTo(OAuthApproval approval, OAuthClient client) {
		// The two ids are compared with compareTo rather than equals, so values that differ only
		// in scale, such as 5 and 5.0, still match. A null id means the client has no approval for
		// that user.
		BigDecimal clientApproval = this.provider.checkForExistingApproval(approval.getUsername(), client).getId();
		return clientApproval != null && clientApproval.compareTo(approval.getId()) == 0;
	}

	private boolean authorizeScope(RoleBasedPrincipal principal, Scope scope) {
		boolean authorized = scope.authorized(principal);
		return authorized;
	}
	
	// Starts as true, so an empty scope collection is authorized. The loop stops at the first
	// scope the principal fails.
	private boolean authorizeScopes(RoleBasedPrincipal principal,Collection<Scope> scopes) {
		boolean authorized = true;
		for(Scope scope:scopes) {
			authorized = authorizeScope(principal,scope);
			if (!authorized) {
				break;
			}
		}
		return authorized;
	}
	
	
	private String clientCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
		OAuthClient client = tokenRequest.client;
		// Only clients registered for the client-credentials flow may use this grant; any other
		// client gets invalid_grant.
		if (!client.authFlow.equals(OAuthProviderImpl.AuthFlow.CLIENT_CRED))
			throw OAuthException.invalidGrant();
		// The roles come from the Basic-authenticated client itself, and every scope the client is
		// registered for must be granted to those roles.
		RoleBasedPrincipal clientRoles = HttpServletRequestPrincipal.roleBasedPrincipal(request);
		verifyClientAccess(clientRoles,client.scopes);
		// The client id stands in for the username, so the approval ties the client to itself. A
		// null status means no approval exists yet, and one is created already approved.
		OAuthApproval approval = provider.checkForExistingApproval(client.clientId, client);
		if (approval.status==null) {
			approval = provider.createApproval(null, client.clientId, client, OAuthProviderImpl.Status.APPROVED);
		}
		return generateTokens(approval, clientRoles, tokenRequest.grantType, tokenRequest.client);		
	}

	// Takes alternating name and value arguments and skips pairs whose value is null. For example,
	// ("access_token", "abc", "refresh_token", null) renders only access_token. The array must
	// have an even length with String names; an odd length makes the index step past the end.
	private String generateTokenResponse(Object... parameters) {
		JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
		for (int i = 0; i < parameters.length; i++) {
			String name = (String) parameters[i];
			Object value = parameters[++i];
			if (value != null) {
				json.p(name, value);
			}
		}
		StringWriter text = new StringWriter();
		JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
		return text.toString();
	}

	private String generateTokens(OAuthApproval approval, RoleBasedPrincipal principal, GrantType grantType,
			OAuthClient client) {
		AccessTokens accessTokens = assignTokens(approval, principal, client);
		String bearerToken = accessTokens.accessToken();
		String refreshToken = accessTokens.refreshToken();
		Object[] parameters;
		// assignTokens still creates a refresh token for this grant, but it is left out of the
		// response.
		if (grantType.equals(GrantType.CLIENT_CREDENTIALS)) {
			// With this authflow we don't want to have a refresh_token.
			parameters = new Object[] { "access_token", bearerToken, "token_type", "bearer", "expires_in",
					accessTokens.accessDurationInSeconds() };
		} else {
			parameters = new Object[] { "access_token", bearerToken, "token_type", "bearer", "expires_in",
					accessTokens.accessDurationInSeconds(), "refresh_token", refreshToken };
		}
		String jsonResponse = generateTokenResponse(parameters);
		return jsonResponse;
	}

	private RoleBasedPrincipal getPrincipal(HttpServletRequest request) {
		// Builds a copy of the request without its Cookie and Authorization headers. The
		// authenticators therefore cannot reuse the client's Basic credentials or a session cookie
		// as the resource owner's identity.
		@SuppressWarnings("resource")
		HttpServletRequest noCredentials = this.requests.modify(request)
				.removeHeaders(HttpHeader.COOKIE, new CharSequence[] { HttpHeader.AUTHORIZATION }).build();
		CallbackHandler handler = new ResourceOwnerAuthentication(noCredentials);
		AuthenticationResult result = this.authenticators.authenticate(handler);
		if (result.isValid()) {
			RoleBasedPrincipal principal = this.principals.principal(result);
			return principal;
		} else {
			// A failed authentication is reported as invalid_request naming the username and
			// password fields.
			throw OAuthException.invalidRequest("username, password");
		}
	}

	private String refreshToken(TokenRequest tokenRequest) {
		// Mirrors authorizationCode but looks the token up as a refresh token; the new token pair
		// lives in a new session.
		Pair<Session, OAuthApproval> sessionAndApproval = this.provider.sessionAndApprovalByToken(tokenRequest.refreshToken, AccessTokens.TokenType.REFRESH);
		if (sessionAndApproval == null) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("No session found for specified token");
			}
			throw OAuthException.invalidGrant();
		}
		Session session = sessionAndApproval.first();
		OAuthApproval approval = sessionAndApproval.second();
		try {
			if (approval == null || !issuedTo(approval, tokenRequest.client)) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("No session found for specified token");
				}
				throw OAuthException.invalidGrant();
			}
			return generateTokens(approval, this.principals.fromString(session.getState()), tokenRequest.grantType,
					tokenRequest.client);

		} finally {
			// The session found for the refresh token is deleted here whether or not new tokens
			// were issued.
			if (session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
				this.provider.deleteUserSession(session.getId());
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
				}
			}
		}

	}

	private String resourceOwnerCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
		OAuthClient client = tokenRequest.client;
		// principal is valid (or an exception is thrown)
		RoleBasedPrincipal principal = getPrincipal(request);

		// The authenticated user must hold every scope the client is registered for, not just the
		// scopes named in the request.
		if (authorizeScopes(principal,client.scopes)) {
			// The identity has access to all scopes the client requires.
			// Is there an existing approval corresponding to the provided client data and
			// resource owner?
			OAuthApproval approval = this.provider.checkForExistingApproval(tokenRequest.username, client);
			// A null status means no approval is on record, so one is created in the approved
			// state and tokens are issued at once.
			if (approval.getStatus() == null) {
				// no approval scheduled, auto-approve
				approval = this.provider.createApproval(null, tokenRequest.username, client, OAuthProviderImpl.Status.APPROVED);
			}
			// An approval with any other status, such as one still pending, leads to
			// access_denied.
			if (approval.getStatus() == OAuthProviderImpl.Status.APPROVED) {
				return generateTokens(approval, principal, tokenRequest.grantType, tokenRequest.client);
			}
			// An approval exists but is not in the approved state.
			throw OAuthException.accessDenied();
		} else {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Principal is not authorized to access the scopes the client requires");
			}
			throw OAuthException.accessDenied();
		}
	}

	// Unlike the password grant, which fails with access_denied, a failed check here is reported
	// as invalid_scope.
	private void verifyClientAccess(RoleBasedPrincipal principal, Set<Scope> scopes) {
		boolean authorized = authorizeScopes(principal,scopes);
		if (!authorized) {
			throw OAuthException.invalidScope();
		}
	}

	// Holds the parsed form fields for one token request; each field stays null when its form
	// field was absent.
	class TokenRequest {
		OAuthClient client;
		String code;
		GrantType grantType;
		public List<String> scopes;
		char[] password;
		String redirectUri;
		String refreshToken;
		String username;

		private TokenRequest() {
		}
	}

	public enum GrantType {
		AUTHORIZATION_CODE, CLIENT_CREDENTIALS, PASSWORD, REFRESH_TOKEN
	}

	private static final long serialVersionUID = -7988539076470015219L;

}
