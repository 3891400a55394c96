package oracle.dbtools.oauth;

import java.math.BigDecimal;

import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A scope that is granted without asking the end user: it has no label or description to show.
 */
class TwoLeggedScope extends PrivilegeConstraintImpl implements Scope {
    private final BigDecimal id;

    TwoLeggedScope(BigDecimal id, String name, Iterable<String> roles) {
        // Takes no label or description, and the empty challenge array attaches no authentication
        // challenge to the constraint.
        super(name, Iterables.asList(roles), new AuthenticationChallenge<?>[0]);
        this.id = id;
    }

    @Override
    public BigDecimal id() {
        return id;
    }
}
