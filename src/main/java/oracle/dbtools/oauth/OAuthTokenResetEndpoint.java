/*
 * Handles POST requests to /oauth/reset, where an authenticated client application asks for one
 * token to be revoked. doPost resolves the calling client from the request's remote user, reads
 * the token and an optional type hint from the form, and passes them to the provider with the
 * TOKEN revoke policy. A missing token field becomes an OAuth invalid-request error, and a failure
 * to flush the response becomes an internal server error.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(value = "/oauth/reset", methods = "POST", requiresPrivilege = OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE))
/**
 * Allows the OAuth client application to remove specified access token.
 */
public class OAuthTokenResetEndpoint extends HttpServlet {

	private final Log LOG;
	private final OAuthProvider provider;
	private static final long serialVersionUID = -6009428653141458449L;

	@Inject
	public OAuthTokenResetEndpoint(Log log, Authenticators authenticators, RoleBasedPrincipals principals,
			OAuthProvider provider) {
		this.LOG = log;
		this.provider = provider;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		// Checked first, ahead of any client lookup, form parsing or revocation.
		this.provider.checkORDSAvailable();
		// The remote user set by authentication is the client identifier, which the provider
		// resolves to the OAuthClient placed on the token request.
		String clientIdentifier = request.getRemoteUser();
		try {
			TokenRequest tokenRequest = new TokenRequest();
			tokenRequest.client = this.provider.getClientFromIdentifier(clientIdentifier, request);
			FormFields formFields = new FormFields(request);
			// Extract the token to revoke and make sure we have valid data
			String tokenToInvalidate = formFields.getRequiredField("token");
			String tokenHint = formFields.get("token_type_hint");
			TokenHint hint = null;
			if (NullOrEmpty.nullOrEmpty(tokenHint)) {
				hint = TokenHint.UNKNOWN;
			} else {
				// A supplied hint is upper-cased to match the enum constant names, so
				// "refresh_token" maps to REFRESH_TOKEN and "access_token" to ACCESS_TOKEN.
				hint = TokenHint.valueOf(tokenHint.toUpperCase());
			}
			invalidateToken(tokenRequest, tokenToInvalidate, hint);

			try {
				// Flushing commits the response after revocation without writing any body here.
				response.flushBuffer();
			} catch (IOException e) {
				this.LOG.warning(e);
				throw new InternalServerException(e);
			}

		} catch (MissingFormFieldException e) {
			// Only the token field is read as required, so this reports that field by name in the
			// invalid-request error.
			throw OAuthException.invalidRequest(e, e.missingField());
		}
	}
	private void invalidateToken(TokenRequest tokenRequest, String tokenToInvalidate, TokenHint tokenHint)
			throws OAuthException {
		this.provider.revokeToken(tokenRequest, tokenToInvalidate, tokenHint, RevokePolicy.TOKEN);
	}

	/**
	 * The hint to the revoke mechanism on what kind of token is expected to be
	 * revoked. UNKNOWN is used when no hint is supplied.
	 */
	public enum TokenHint {
		ACCESS_TOKEN, REFRESH_TOKEN, UNKNOWN
	}

	public enum RevokePolicy {
		TOKEN, CASCADE
	}

	/**
	 * Carries the client into revokeToken; this endpoint fills in only the client field.
	 */
	class TokenRequest {
		OAuthClient client;
		String code;
		OAuthTokenEndpoint.GrantType grantType;
		public List<String> scopes;
		char[] password;
		String redirectUri;
		String refreshToken;
		String username;

		private TokenRequest() {
		}
	}

}
