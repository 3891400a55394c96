package oracle.dbtools.auth;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;

/**
 * A {@link PartyPrincipal} whose privileges follow from its roles.
 */
public interface RoleBasedPrincipal extends PartyPrincipal, HasRolesPrincipal {

    /**
     * Whether the principal holds a role: one of its {@link #roles()}, or one its
     * {@link RolesResolver} grants.
     *
     * @param role the role.
     * @return true if held.
     */
    boolean isUserInRole(String role);

    /**
     * Starts a copy of this principal.
     *
     * @return the {@link Builder}.
     */
    Builder modify();

    /**
     * Decides roles of a principal that can't be listed, such as those a servlet container
     * grants.
     */
    interface RolesResolver {
        /**
         * Whether the role is held.
         *
         * @param role the role.
         * @return true if held.
         */
        boolean isUserInRole(String role);
    }

    /**
     * Builds a {@link RoleBasedPrincipal}.
     */
    interface Builder {
        /**
         * In the provider's builder, null roles are skipped and a role added twice is kept once.
         */
        Builder add(Iterable<String> roles);

        Builder add(String... roles);

        RoleBasedPrincipal build();

        /**
         * Null means USER in the provider's builder.
         */
        Builder partyType(PartyType partyType);

        Builder remove(String role);

        /**
         * Asked by isUserInRole only for roles the principal doesn't list.
         */
        Builder resolver(RolesResolver resolver);
    }
}
