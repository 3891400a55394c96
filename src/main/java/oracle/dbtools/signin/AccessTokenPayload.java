package oracle.dbtools.signin;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * What an access token carries: the database it signs in to, the user and roles it signs in as,
 * and the path the user is sent to once signed in.
 */
class AccessTokenPayload {

    /**
     * Stores the arguments as given. None is checked for null.
     */
    AccessTokenPayload(final DataSourceIdentifier id, final RoleBasedPrincipal principal, final String redirectPath) {
        this.id = id;
        this.principal = principal;
        this.redirectPath = redirectPath;
    }

    @Override
    public String toString() {
        return "AccessTokenPayload [id=" + id + ", principal=" + principal + ", redirectPath=" + redirectPath + "]";
    }

    /**
     * Package-private and final: classes in this package read them directly, and they are never
     * reassigned after construction.
     */
    final DataSourceIdentifier id;
    final RoleBasedPrincipal principal;
    final String redirectPath;
}
