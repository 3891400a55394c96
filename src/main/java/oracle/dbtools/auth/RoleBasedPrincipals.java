package oracle.dbtools.auth;

import java.security.Principal;

import oracle.dbtools.auth.principal.PartyPrincipals;

/**
 * Creates {@link RoleBasedPrincipal}s.
 */
public interface RoleBasedPrincipals extends PartyPrincipals {

    /**
     * Starts a principal with the name and, if it has any, the roles of another.
     *
     * @param existing the other principal.
     * @return the {@link RoleBasedPrincipal.Builder}.
     */
    RoleBasedPrincipal.Builder builder(Principal existing);

    /**
     * Starts a principal.
     *
     * @param name the name.
     * @return the {@link RoleBasedPrincipal.Builder}.
     */
    RoleBasedPrincipal.Builder builder(String name);

    /**
     * Reads a principal written by {@link #toString(RoleBasedPrincipal)}.
     *
     * @param text the text.
     * @return the principal.
     * @throws IllegalArgumentException if the text is not a principal.
     */
    RoleBasedPrincipal fromString(String text);

    /**
     * Null for a null or invalid result. A result already holding a RoleBasedPrincipal gives it
     * back unchanged; otherwise one is built from the result's name, domain, type and roles.
     */
    @Override
    RoleBasedPrincipal principal(AuthenticationResult result);

    /**
     * The principal of a party that another container authenticated, from the principals it gave:
     * the first names the party, the others its roles (groups).
     *
     * @param principals the principals.
     * @return the principal, null if none was given.
     */
    RoleBasedPrincipal principal(Iterable<? extends Principal> principals);

    /**
     * Writes a principal as text.
     *
     * @param principal the principal.
     * @return the text.
     */
    String toString(RoleBasedPrincipal principal);
}
