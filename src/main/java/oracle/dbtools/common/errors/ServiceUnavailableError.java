/*
 * Lists the reasons a database service can be unavailable, with predicate methods that group the
 * constants into categories for callers to test. Each predicate compares with == against a fixed
 * set of constants, so a new constant belongs to no group until it is added to a predicate.
 */
package oracle.dbtools.common.errors;

public enum ServiceUnavailableError {
    BAD_CONFIGURATION,

    CONFIGURATION_DOES_NOT_EXIST,
    CONFIGURATION_IS_TEMPLATE,

    CONTAINER_DOES_NOT_EXIST,

    INVALID_CREDENTIALS,
    INVALID_ADMIN_CREDENTIALS,
    INVALID_CDB_ADMIN_CREDENTIALS,

    MAX_SESSIONS_EXCEEDED,

    MISSING_PASSWORD,
    MISSING_WALLET_PASSWORD,
    MISSING_ADMIN_CREDENTIALS,
    MISSING_CDB_ADMIN_CREDENTIALS,

    PROXY_FORBIDDEN,
    PROXY_NOT_AUTHORIZED,

    SERVICE_DOES_NOT_EXIST,

    ACCOUNT_LOCKED,
    PASSWORD_EXPIRED,

    SET_CONTAINER_FAILED,

    UNEXPECTED_POOL_ERROR,

    CMAN_REFUSED_BASED_ON_FILTERING_RULES,
    CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING,
    POOL_INVALID_LIFE_CYCLE_STATE,
    ORACLE_NET_NS_NETEXCEPTION,
    TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION,

    HTTP_ENTITY_VERSION_MISMATCH,
    MAX_RETRY_ATTEMPTS_REACHED,
    ALL_CONNECTIONS_IN_USE;


    /**
     * True for the three not-found cases: configuration, container and service.
     */
    public boolean isDoesNotExist() {
        return CONFIGURATION_DOES_NOT_EXIST == this ||
                CONTAINER_DOES_NOT_EXIST == this ||
                SERVICE_DOES_NOT_EXIST == this;
    }

    /**
     * Thirteen of the 27 constants qualify. CONFIGURATION_DOES_NOT_EXIST, the admin credential
     * errors, ACCOUNT_LOCKED, PASSWORD_EXPIRED and MAX_SESSIONS_EXCEEDED do not.
     */
    public boolean mayHaveStaleMetadata() {
        return
                CONTAINER_DOES_NOT_EXIST == this ||
                        SERVICE_DOES_NOT_EXIST == this ||

                        INVALID_CREDENTIALS == this ||
                        MISSING_PASSWORD == this ||
                        MISSING_WALLET_PASSWORD == this ||
                        UNEXPECTED_POOL_ERROR == this ||

                        CMAN_REFUSED_BASED_ON_FILTERING_RULES == this ||
                        CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING == this ||
                        POOL_INVALID_LIFE_CYCLE_STATE == this ||
                        BAD_CONFIGURATION == this ||
                        TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION == this ||
                        ORACLE_NET_NS_NETEXCEPTION == this ||


                        HTTP_ENTITY_VERSION_MISMATCH == this;
    }

    /**
     * Both constants here also satisfy mayHaveStaleMetadata.
     */
    public boolean isNetException() {
        return ORACLE_NET_NS_NETEXCEPTION == this ||
                TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION == this;
    }

    /**
     * Covers ordinary, admin and CDB admin credentials, but not the MISSING_ variants.
     */
    public boolean isInvalidCredentials() {
        return INVALID_ADMIN_CREDENTIALS == this ||
                INVALID_CDB_ADMIN_CREDENTIALS == this ||
                INVALID_CREDENTIALS == this;
    }

    /**
     * Single-constant check, equivalent to comparing with POOL_INVALID_LIFE_CYCLE_STATE.
     */
    public boolean isInvalidLifeCycleState() {
        return POOL_INVALID_LIFE_CYCLE_STATE == this;
    }

}
