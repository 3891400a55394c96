package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks for the identity domain that the request is to be authenticated in.
 */
public class IdentityDomainCallback implements Callback {

    public IdentityDomainCallback() {
    }

    /**
     * The identity domain.
     *
     * @return the identity domain, {@link IdentityDomain#none()} if none was given.
     */
    public IdentityDomain getIdentityDomain() {
        // Never returns null; an unset or null domain reads as none, so callers need not check.
        return identityDomain == null ? IdentityDomain.none() : identityDomain;
    }

    public void setIdentityDomain(final IdentityDomain identityDomain) {
        this.identityDomain = identityDomain;
    }

    private IdentityDomain identityDomain;
}
