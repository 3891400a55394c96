/*
 * Looks a privilege name up in each injected HasPrivileges source in iteration order and wraps the
 * first definition found as an AnnotationPrivilegeConstraint with no challenges. A name that no
 * source defines yields null.
 */
package oracle.dbtools.auth.privileges;

import jakarta.inject.Inject;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The constraints of the privileges that the {@link HasPrivileges} sources define, the first
 * source defining a name winning.
 */
@Provides
public class PrivilegeConstraintsProvider implements PrivilegeConstraints {

    @Inject
    public PrivilegeConstraintsProvider(final Iterable<HasPrivileges> sources) {
        this.sources = sources;
    }

    /**
     * @throws IllegalArgumentException if the name is null or empty
     */
    @Override
    public AuthorizationConstraint constraint(final String privilege) {
        if (NullOrEmpty.nullOrEmpty(privilege)) {
            throw new IllegalArgumentException("privilege: " + privilege);
        }
        // Sources are walked again on every call and nothing is cached, so each call builds a new
        // constraint object, equal by name and roles to earlier ones for the same definition.
        for (final HasPrivileges source : sources) {
            final Privilege defined = source.privilege(privilege);
            if (defined != null) {
                return new AnnotationPrivilegeConstraint(defined, new AuthenticationChallenge<?>[0]);
            }
        }
        // Null rather than an exception marks a privilege no source knows.
        return null;
    }

    private final Iterable<HasPrivileges> sources;
}
