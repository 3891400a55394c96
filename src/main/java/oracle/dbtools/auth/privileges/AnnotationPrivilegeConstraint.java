/*
 * Builds a privilege constraint from a Privilege annotation's name and roles, and keeps the
 * annotation so privilege() can hand it back.
 */
package oracle.dbtools.auth.privileges;

import java.util.Arrays;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The {@link PrivilegeConstraint} of a {@link Privilege} annotation.
 */
public class AnnotationPrivilegeConstraint extends PrivilegeConstraintImpl {

    public AnnotationPrivilegeConstraint(final Privilege privilege, final AuthenticationChallenge<?>[] challenges) {
        // The roles array is wrapped as a list, which the superclass copies into its own ordered
        // set, dropping duplicates.
        super(privilege.name(), Arrays.asList(privilege.roles()), challenges);
        this.privilege = privilege;
    }

    /**
     * The annotation.
     *
     * @return the privilege.
     */
    public Privilege privilege() {
        return privilege;
    }

    private final Privilege privilege;
}
