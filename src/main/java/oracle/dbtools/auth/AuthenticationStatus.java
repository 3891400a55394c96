package oracle.dbtools.auth;

/**
 * The outcome of an {@link Authenticator}.
 */
public enum AuthenticationStatus {
    /**
     * The credentials were checked and are right.
     */
    VALID,
    /**
     * The credentials were checked and are wrong.
     */
    INVALID,
    /**
     * The authenticator can't tell: the credentials are not of a kind it checks.
     */
    UNKNOWN
}
