package oracle.dbtools.auth;

/**
 * Which requests authentication is attempted for.
 */
public enum AuthenticationScope {
    /**
     * No request.
     */
    NONE,
    /**
     * Every request, whether or not the resource it asks for is protected.
     */
    ALL
}
