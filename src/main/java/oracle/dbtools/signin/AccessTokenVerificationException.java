package oracle.dbtools.signin;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * "Unauthorized" (401): the access token presented to sign-in/token is missing, malformed,
 * not sealed by this server or expired.
 */
class AccessTokenVerificationException extends UnauthorizedException {

    AccessTokenVerificationException() {
        // Every token failure, whether the token is missing, malformed, not sealed here or
        // expired, gets the same 27004 message. This exception cannot tell the causes apart.
        super(null, new AuthenticationChallenge<?>[0], Reason.reason(null, SignInErrors.from(SignInErrors.ORDS_27004_MESSAGE)));
    }

    private static final long serialVersionUID = 1L;
}
