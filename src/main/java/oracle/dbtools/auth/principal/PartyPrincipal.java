package oracle.dbtools.auth.principal;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * An authenticated party.
 */
public interface PartyPrincipal extends Principal {

    /**
     * The identity domain that authenticated the party.
     *
     * @return the identity domain, {@link IdentityDomain#none()} if none.
     */
    IdentityDomain identityDomain();

    /**
     * The kind of party.
     *
     * @return the party type.
     */
    PartyType partyType();
}
