package oracle.dbtools.auth;

import oracle.dbtools.auth.principal.PartyPrincipal;

/**
 * A {@link PartyPrincipal} whose privileges follow from the scopes granted to it.
 */
public interface ScopeBasedPrincipal extends PartyPrincipal, HasScopesPrincipal {

    /**
     * Builds a {@link ScopeBasedPrincipal}.
     */
    interface Builder {
        /**
         * The provider's builder skips null scopes and keeps each scope once.
         */
        Builder add(Iterable<String> scopes);

        Builder add(String... scopes);

        ScopeBasedPrincipal build();
    }
}
