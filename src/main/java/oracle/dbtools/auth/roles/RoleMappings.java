package oracle.dbtools.auth.roles;

import java.util.Set;

/**
 * Maps the roles a party was authenticated with to the roles it holds.
 */
public interface RoleMappings {

    /**
     * The roles held for the roles authenticated.
     *
     * @param roles the roles authenticated.
     * @return the roles held.
     */
    Set<String> map(Iterable<String> roles);
}
