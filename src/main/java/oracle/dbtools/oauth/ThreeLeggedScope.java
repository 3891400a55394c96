package oracle.dbtools.oauth;

import java.math.BigDecimal;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A scope the end user is asked to approve, shown with its label and description.
 */
class ThreeLeggedScope extends EndUserAuthorizationConstraintImpl implements Scope {
    private final BigDecimal id;

    ThreeLeggedScope(BigDecimal id, String name, Iterable<String> roles, Translatable label, Translatable description) {
        // The empty challenge array attaches no authentication challenge. The label and
        // description go to the parent for showing to the end user.
        super(name, Iterables.asList(roles), label, description, new AuthenticationChallenge<?>[0]);
        this.id = id;
    }

    @Override
    public BigDecimal id() {
        return id;
    }
}
