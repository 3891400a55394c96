package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

/**
 * A principal that holds scopes.
 */
public interface HasScopesPrincipal extends Principal {

    /**
     * The scopes held.
     *
     * @return the scopes.
     */
    Set<String> scopes();
}
