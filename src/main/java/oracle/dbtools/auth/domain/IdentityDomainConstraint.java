/*
 * Authorizes a principal only when it is a PartyPrincipal whose identity domain equals the one
 * given, or any PartyPrincipal when that domain is none, and it asks for no challenges of its own.
 * Equality and hash follow the domain alone, so two constraints built on equal domains are
 * interchangeable.
 */
package oracle.dbtools.auth.domain;

import java.security.Principal;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorizes only principals authenticated in an identity domain.
 */
public class IdentityDomainConstraint implements AuthorizationConstraint {

    public IdentityDomainConstraint(final IdentityDomain identityDomain) {
        this.identityDomain = identityDomain;
    }

    @Override
    public boolean authorized(final Principal principal) {
        // A principal of another type, or null, fails the instanceof test and is refused even when
        // the domain is none.
        return principal instanceof PartyPrincipal && identityDomain.contains((PartyPrincipal) principal);
    }

    @Override
    public AuthenticationChallenge<?>[] challenges() {
        return new AuthenticationChallenge<?>[0];
    }

    @Override
    public boolean equals(final AuthorizationConstraint constraint) {
        return constraint instanceof IdentityDomainConstraint
                && identityDomain.equals(((IdentityDomainConstraint) constraint).identityDomain);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof AuthorizationConstraint && equals((AuthorizationConstraint) obj);
    }

    @Override
    public int hashCode() {
        return identityDomain.hashCode();
    }

    @Override
    public String name() {
        // Example: domain d with service s gives identity-domain:d/s; with no domain, the name is
        // just identity-domain:.
        return "identity-domain:" + identityDomain;
    }

    @Override
    public String toString() {
        return name();
    }

    private final IdentityDomain identityDomain;
}
