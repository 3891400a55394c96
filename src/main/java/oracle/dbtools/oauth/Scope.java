package oracle.dbtools.oauth;

import java.math.BigDecimal;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;

/**
 * A privilege a client asks for: a principal is authorized for it when it holds one of the
 * privilege's roles. Two scopes are the same when their names and roles are.
 */
interface Scope extends PrivilegeConstraint {
    /**
     * The id of the privilege in the database.
     */
    BigDecimal id();
}
