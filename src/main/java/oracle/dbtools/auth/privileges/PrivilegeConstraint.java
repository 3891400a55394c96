package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An {@link AuthorizationConstraint} that a privilege sets: it authorizes principals that hold
 * one of the privilege's roles, or that were granted the privilege as a scope.
 */
public interface PrivilegeConstraint extends AuthorizationConstraint {

    /**
     * The roles that hold the privilege.
     *
     * @return the roles.
     */
    Iterable<String> roles();
}
