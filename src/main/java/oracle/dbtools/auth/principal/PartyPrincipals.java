package oracle.dbtools.auth.principal;

import oracle.dbtools.auth.AuthenticationResult;

/**
 * Creates the {@link PartyPrincipal} of an authenticated party.
 */
public interface PartyPrincipals {

    /**
     * The principal of a valid authentication.
     *
     * @param result the result.
     * @return the principal, null if the result is not valid.
     */
    PartyPrincipal principal(AuthenticationResult result);
}
