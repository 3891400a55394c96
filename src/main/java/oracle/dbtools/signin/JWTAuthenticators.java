package oracle.dbtools.signin;

/**
 * <p>
 * Tells the operation which JWT Authenticator to use.
 * </p>
 */
public enum JWTAuthenticators {
    /**
     * Use Database Token (JWT) Authenticator {@link DatabaseApplicationSignInExchangeTokenAuthenticator}.
     */
    DATABASE,
    /**
     * Use no JWT Authenticator. Verification always returns an invalid result.
     */
    NONE;
}
