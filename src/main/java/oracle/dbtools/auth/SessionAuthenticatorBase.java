package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Base class of {@link Authenticator}s that check a session that the request refers to.
 */
public abstract class SessionAuthenticatorBase extends AuthenticatorBase {

    protected SessionAuthenticatorBase() {
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        // A null from verify becomes unknown(), so callers of authenticate never get null.
        final AuthenticationResult result = verify(callbackHandler);
        return result == null ? AuthenticationResult.unknown() : result;
    }

    /**
     * Checks the session.
     *
     * @param callbackHandler supplies what identifies the session.
     * @return the result.
     */
    protected abstract AuthenticationResult verify(CallbackHandler callbackHandler);
}
