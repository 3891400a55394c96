/*
 * A single shared instance authorizes every principal, including null, asks for no challenges and
 * names no roles.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Collections;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint of a resource that no privilege protects: it authorizes everyone.
 */
public final class NullPrivilegeConstraint implements PrivilegeConstraint {

    /**
     * Private so that instance() is the only way to get one, which the identity test in
     * equals(AuthorizationConstraint) relies on.
     */
    private NullPrivilegeConstraint() {
    }

    public static NullPrivilegeConstraint instance() {
        return INSTANCE;
    }

    @Override
    public boolean authorized(final Principal principal) {
        return true;
    }

    @Override
    public AuthenticationChallenge<?>[] challenges() {
        return new AuthenticationChallenge<?>[0];
    }

    @Override
    public boolean equals(final AuthorizationConstraint constraint) {
        // Only the shared instance is equal; any other constraint, even another that authorizes
        // everyone, is not.
        return constraint == INSTANCE;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Iterable<String> roles() {
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        return NAME;
    }

    private static final NullPrivilegeConstraint INSTANCE = new NullPrivilegeConstraint();
    private static final String NAME = "null";
}
