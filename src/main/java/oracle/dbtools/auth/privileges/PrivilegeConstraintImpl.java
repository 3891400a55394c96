/*
 * Decides access for a named privilege from the principal's scopes first and its roles second. The
 * constructor copies the roles into an unmodifiable insertion-ordered set and the challenges into
 * a private array, so later changes to the caller's collection or array do not reach it. Equality
 * and hash use the name and role set only, not the challenges.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.auth.HasScopesPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A {@link PrivilegeConstraint} of a privilege named and its roles. A principal is authorized if
 * it holds one of the roles, or if it was granted the privilege's name as a scope; a privilege
 * without roles authorizes any authenticated principal.
 */
public class PrivilegeConstraintImpl implements PrivilegeConstraint {

    public PrivilegeConstraintImpl(final String name, final Collection<String> roles,
            final AuthenticationChallenge<?>[] challenges) {
        this.name = name;
        // Duplicate roles collapse, and the order of first appearance is kept, which toString
        // shows; a null collection throws NullPointerException here.
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
        // Null becomes an empty array; otherwise the array is cloned here, and challenges() clones
        // again on the way out.
        this.challenges = challenges == null ? new AuthenticationChallenge<?>[0] : challenges.clone();
    }

    @Override
    public boolean authorized(final Principal principal) {
        if (principal == null) {
            return false;
        }
        // A scope matching the privilege name grants access even when the principal holds none of
        // the roles.
        if (principal instanceof HasScopesPrincipal && ((HasScopesPrincipal) principal).scopes().contains(name)) {
            return true;
        }
        // With no roles, any non-null principal passes, whatever its type.
        if (roles.isEmpty()) {
            return true;
        }
        for (final String role : roles) {
            // RoleBasedPrincipal is tested first: when a principal is one, its roles() collection
            // is never consulted, even if it is also a HasRolesPrincipal.
            if (principal instanceof RoleBasedPrincipal) {
                if (((RoleBasedPrincipal) principal).isUserInRole(role)) {
                    return true;
                }
            } else if (principal instanceof HasRolesPrincipal && ((HasRolesPrincipal) principal).roles().contains(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AuthenticationChallenge<?>[] challenges() {
        return challenges.clone();
    }

    @Override
    public boolean equals(final AuthorizationConstraint constraint) {
        // A subclass instance with the same name and roles equals its base-class counterpart,
        // since challenges and subclass fields are ignored.
        if (!(constraint instanceof PrivilegeConstraintImpl)) {
            return false;
        }
        final PrivilegeConstraintImpl other = (PrivilegeConstraintImpl) constraint;
        return Objects.equals(name, other.name) && roles.equals(other.roles);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof AuthorizationConstraint && equals((AuthorizationConstraint) obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, roles);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Set<String> roles() {
        return roles;
    }

    @Override
    public String toString() {
        // Example: name admin, roles a and b, no challenges gives admin [a, b].
        return name + ' ' + roles + (challenges.length == 0 ? "" : ' ' + Arrays.toString(challenges));
    }

    private final AuthenticationChallenge<?>[] challenges;
    private final String name;
    private final Set<String> roles;
}
