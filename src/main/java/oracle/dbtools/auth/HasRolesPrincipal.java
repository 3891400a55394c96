package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

/**
 * A principal that holds roles.
 */
public interface HasRolesPrincipal extends Principal {

    /**
     * The roles held.
     *
     * @return the roles.
     */
    Set<String> roles();
}
