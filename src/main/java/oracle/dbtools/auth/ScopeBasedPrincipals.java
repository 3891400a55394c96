package oracle.dbtools.auth;

import oracle.dbtools.auth.principal.PartyPrincipals;

/**
 * Creates {@link ScopeBasedPrincipal}s.
 */
public interface ScopeBasedPrincipals extends PartyPrincipals {

    /**
     * Starts a principal.
     *
     * @param name the name.
     * @return the {@link ScopeBasedPrincipal.Builder}.
     */
    ScopeBasedPrincipal.Builder builder(String name);

    /**
     * Null for a null or invalid result; an existing ScopeBasedPrincipal comes back unchanged.
     */
    @Override
    ScopeBasedPrincipal principal(AuthenticationResult result);
}
