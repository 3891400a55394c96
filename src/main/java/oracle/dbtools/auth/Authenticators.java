package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Checks the credentials of a request with every {@link Authenticator} available.
 */
public interface Authenticators {

    /**
     * Checks the credentials.
     *
     * @param callbackHandler supplies the credentials.
     * @return the first valid result; else the first invalid one; else
     *         {@link AuthenticationResult#unknown()}.
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
