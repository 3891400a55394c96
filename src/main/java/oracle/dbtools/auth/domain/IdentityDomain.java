package oracle.dbtools.auth.domain;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipal;

/**
 * The identity domain that users are authenticated in: a domain name and the service within it.
 * Principals authenticated in one domain are not accepted in another.
 */
public final class IdentityDomain {

    /**
     * Only the factories create instances, so an empty domain always becomes NONE and an empty
     * service always null.
     */
    private IdentityDomain(final String domain, final String service) {
        this.domain = domain;
        this.service = service;
    }

    /**
     * An identity domain.
     *
     * @param domain  the domain, may be null.
     * @param service the service, may be null.
     * @return the identity domain, {@link #none()} if the domain is null or empty.
     */
    public static IdentityDomain identityDomain(final String domain, final String service) {
        // Null and empty domains both give the shared NONE, which hasIdentityDomain reports as
        // false.
        if (nullOrEmpty(domain)) {
            return NONE;
        }
        // An empty service is stored as null, so it compares and prints the same as no service.
        return new IdentityDomain(domain, nullOrEmpty(service) ? null : service);
    }

    /**
     * No identity domain.
     *
     * @return the identity domain.
     */
    public static IdentityDomain none() {
        return NONE;
    }

    /**
     * Whether a principal was authenticated in this identity domain.
     *
     * @param principal the principal.
     * @return true if it was, or if this is no identity domain.
     */
    public boolean contains(final PartyPrincipal principal) {
        // No identity domain accepts every principal, null included.
        if (!hasIdentityDomain()) {
            return true;
        }
        return principal != null && equals(principal.identityDomain());
    }

    public String domain() {
        return domain;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdentityDomain)) {
            return false;
        }
        final IdentityDomain other = (IdentityDomain) obj;
        return Objects.equals(domain, other.domain) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, service);
    }

    /**
     * Whether this is an identity domain, rather than {@link #none()}.
     *
     * @return true if it is.
     */
    public boolean hasIdentityDomain() {
        return domain != null;
    }

    public String service() {
        return service;
    }

    @Override
    public String toString() {
        if (!hasIdentityDomain()) {
            return "";
        }
        // For domain d and service s this gives "d/s"; without a service just "d".
        return service == null ? domain : domain + '/' + service;
    }

    /**
     * The principal if it was authenticated in this identity domain.
     *
     * @param principal the principal.
     * @return the principal, null if it was authenticated elsewhere.
     */
    public RoleBasedPrincipal verify(final RoleBasedPrincipal principal) {
        // A null principal gives null unless this is no identity domain.
        return contains(principal) ? principal : null;
    }

    private static final IdentityDomain NONE = new IdentityDomain(null, null);

    private final String domain;
    private final String service;
}
