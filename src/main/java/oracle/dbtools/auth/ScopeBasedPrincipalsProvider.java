/*
 * Builds ScopeBasedPrincipals, whose party type is always SCOPE, either from a name and scopes or
 * from a valid authentication result. Builder-made principals take the provider's identity domain.
 * Those made from a result take the result's domain and use its roles as their scopes.
 */
package oracle.dbtools.auth;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates {@link ScopeBasedPrincipal}s in an identity domain.
 */
@Provides(ScopeBasedPrincipals.class)
public class ScopeBasedPrincipalsProvider implements ScopeBasedPrincipals {

    @Inject
    public ScopeBasedPrincipalsProvider(@Optional final IdentityDomain identityDomain) {
        // Without an injected domain, IdentityDomain.none() is used, so builder-made principals
        // never hold a null domain.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }

    @Override
    public ScopeBasedPrincipal.Builder builder(final String name) {
        return new PrincipalBuilder(name);
    }

    @Override
    public ScopeBasedPrincipal principal(final AuthenticationResult result) {
        // Only a valid result yields a principal; otherwise the answer is null.
        if (result == null || !result.isValid()) {
            return null;
        }
        // A result that already carries a ScopeBasedPrincipal is returned unchanged.
        if (result.principal() instanceof ScopeBasedPrincipal) {
            return (ScopeBasedPrincipal) result.principal();
        }
        // The result's roles become the scopes, and its domain is used without the provider's
        // fallback.
        return new Impl(result.getName(), result.roles(), result.identityDomain());
    }

    /**
     * Gathers scopes in insertion order; a null iterable and null entries are ignored, and
     * duplicates collapse. It offers no setter for domain or party type.
     */
    private final class PrincipalBuilder implements ScopeBasedPrincipal.Builder {
        private PrincipalBuilder(final String name) {
            this.name = Objects.requireNonNull(name);
        }

        @Override
        public ScopeBasedPrincipal.Builder add(final Iterable<String> scopes) {
            if (scopes != null) {
                for (final String scope : scopes) {
                    if (scope != null) {
                        this.scopes.add(scope);
                    }
                }
            }
            return this;
        }

        @Override
        public ScopeBasedPrincipal.Builder add(final String... scopes) {
            return add(Arrays.asList(scopes));
        }

        @Override
        public ScopeBasedPrincipal build() {
            // Impl copies the set, so later adds don't change a principal already built.
            return new Impl(name, scopes, identityDomain);
        }

        private final String name;
        private final Set<String> scopes = new LinkedHashSet<>();
    }

    /**
     * The {@link ScopeBasedPrincipal}s made by the provider.
     */
    private static final class Impl implements ScopeBasedPrincipal {
        private Impl(final String name, final Set<String> scopes, final IdentityDomain identityDomain) {
            this.name = name;
            this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
            this.identityDomain = identityDomain;
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality and the hash cover name, scopes and domain; the party type is the same for
            // every Impl.
            return obj instanceof Impl && name.equals(((Impl) obj).name) && scopes.equals(((Impl) obj).scopes)
                    && identityDomain.equals(((Impl) obj).identityDomain);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, scopes, identityDomain);
        }

        @Override
        public IdentityDomain identityDomain() {
            return identityDomain;
        }

        @Override
        public PartyType partyType() {
            return PartyType.SCOPE;
        }

        @Override
        public Set<String> scopes() {
            return scopes;
        }

        @Override
        public String toString() {
            return name + ' ' + scopes;
        }

        private final IdentityDomain identityDomain;
        private final String name;
        private final Set<String> scopes;
    }

    private final IdentityDomain identityDomain;
}
