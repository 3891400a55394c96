package oracle.dbtools.jdbc.pools;

import oracle.dbtools.http.auth.HasAuthorizationMappings;

/**
 * The privileges that protect the resources of a pool besides those defined in its database.
 */
public interface JDBCPoolPrivileges extends HasAuthorizationMappings {
}
