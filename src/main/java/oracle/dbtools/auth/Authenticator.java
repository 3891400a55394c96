package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Checks the credentials of a request. The credentials are asked for through callbacks
 * ({@link javax.security.auth.callback.NameCallback},
 * {@link javax.security.auth.callback.PasswordCallback}, {@link HeaderCallback},
 * {@link HttpServletRequestCallback}, ...) that the handler answers from the request.
 */
public interface Authenticator {

    /**
     * Checks the credentials.
     *
     * @param callbackHandler supplies the credentials.
     * @return the result, never null: {@link AuthenticationResult#unknown()} if the credentials
     *         are not of a kind this authenticator checks.
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
