package oracle.dbtools.auth.sessions;

import java.time.Instant;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * A session of a user, as its {@link SecurityToken} proves it.
 */
public final class Session {

    /**
     * Package-private: sessions are built by Sessions.session from a verified token, and each
     * value here is what that token sealed.
     */
    Session(final RoleBasedPrincipal principal, final IdentityDomain identityDomain, final String csrfToken,
            final Instant expires) {
        this.principal = principal;
        this.identityDomain = identityDomain;
        this.csrfToken = csrfToken;
        this.expires = expires;
    }

    /**
     * The token that requests made by the pages of the session carry, to prove that they are.
     *
     * @return the token.
     */
    public String csrfToken() {
        return csrfToken;
    }

    public Instant expires() {
        return expires;
    }

    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    /**
     * The user of the session.
     *
     * @return the principal.
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }

    @Override
    public String toString() {
        // Leaves out the CSRF token and the identity domain, so neither appears wherever a session
        // is printed.
        return "Session [principal=" + principal + ", expires=" + expires + "]";
    }

    private final String csrfToken;
    private final Instant expires;
    private final IdentityDomain identityDomain;
    private final RoleBasedPrincipal principal;
}
