package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Base class of {@link Authenticator}s that check the bearer token of a request (RFC 6750): the
 * value of its {@code Authorization: Bearer} header.
 */
public abstract class AccessTokenAuthenticatorBase extends AuthenticatorBase {

    protected AccessTokenAuthenticatorBase(final Challenges challenges) {
        this.challenges = challenges;
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        final HeaderCallback authorization = new HeaderCallback(AUTHORIZATION);
        callback(callbackHandler, new Callback[] { authorization });
        // No header, another scheme or an empty token all mean the credentials are not ours:
        // UNKNOWN lets other authenticators try.
        final String token = bearerToken(authorization.getValue());
        if (token == null) {
            return AuthenticationResult.unknown();
        }
        final AuthenticationResult result = verify(token);
        // A null from verify reads as UNKNOWN, so authenticate never returns null.
        return result == null ? AuthenticationResult.unknown() : result;
    }

    /**
     * The challenge answered when the client's privileges changed since the token was issued.
     *
     * @return the challenge.
     */
    protected AuthenticationChallenge<?> clientPrivilegesChangedChallenge() {
        return challenges.clientPrivilegesChanged();
    }

    /**
     * The challenge answered for a token that is expired, revoked or malformed.
     *
     * @return the challenge.
     */
    protected AuthenticationChallenge<?> invalidTokenChallenge() {
        return challenges.invalidToken();
    }

    /**
     * Checks a bearer token.
     *
     * @param token the token.
     * @return the result.
     */
    protected abstract AuthenticationResult verify(String token);

    private static String bearerToken(final String authorization) {
        if (authorization == null) {
            return null;
        }
        final String value = authorization.trim();
        // The scheme matches in any case and must be followed by whitespace: "Bearer abc" and
        // "bearer\tabc" pass, while "Bearerabc" and a bare "Bearer" do not.
        if (value.length() <= BEARER.length() || !value.regionMatches(true, 0, BEARER, 0, BEARER.length())
                || !Character.isWhitespace(value.charAt(BEARER.length()))) {
            return null;
        }
        final String token = value.substring(BEARER.length()).trim();
        // Only whitespace after the scheme leaves no token.
        return token.isEmpty() ? null : token;
    }

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";

    private final Challenges challenges;
}
