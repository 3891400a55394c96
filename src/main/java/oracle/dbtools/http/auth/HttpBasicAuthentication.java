package oracle.dbtools.http.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.http.HttpHeader;

/**
 * Supplies the credentials of a request's {@code Authorization: Basic} header (RFC 7617): the
 * user name and password. Headers, the request itself and its identity domain are answered from the
 * request. A request without Basic credentials answers no name and no password.
 */
public class HttpBasicAuthentication implements CallbackHandler {

	/**
	 * @param request the request
	 * @throws IllegalArgumentException if the Basic credentials of the request are malformed
	 */
	public HttpBasicAuthentication(HttpServletRequest request) {
		this.request = request;
		String name = null;
		char[] password = null;
		String authorization = request.getHeader(HttpHeader.AUTHORIZATION.text());
		// The scheme is matched case-insensitively and includes the space, so "basic xyz" matches
		// and "Bearer ..." leaves name and password null.
		if (authorization != null && authorization.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			String encoded = authorization.substring(BASIC.length()).trim();
			// The decoder throws IllegalArgumentException on invalid Base64, as the constructor
			// documents.
			String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
			// The split is at the first colon, so a name cannot contain one but a password can.
			// For example, "u:p:w" gives name "u" and password "p:w".
			int colon = decoded.indexOf(':');
			if (colon == -1) {
				throw new IllegalArgumentException("The Basic credentials have no password");
			}
			name = decoded.substring(0, colon);
			password = decoded.substring(colon + 1).toCharArray();
		}
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.clone());
			} else if (callback instanceof HeaderCallback) {
				HeaderCallback header = (HeaderCallback) callback;
				header.setValue(request.getHeader(header.getName()));
			} else if (callback instanceof HttpServletRequestCallback) {
				((HttpServletRequestCallback) callback).setRequest(request);
			} else if (callback instanceof IdentityDomainCallback) {
				((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomains.instance().identityDomain(request));
			} else {
				// Any other callback fails the whole call, including callbacks later in the array.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	private final String name;
	private final char[] password;
	private final HttpServletRequest request;

	private static final String BASIC = "Basic ";
}
