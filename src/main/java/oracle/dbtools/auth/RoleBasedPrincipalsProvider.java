/*
 * Builds RoleBasedPrincipals from a name, another principal, a valid authentication result, the
 * principals another container gave, or text. Every path goes through PrincipalBuilder, which
 * gathers roles in insertion order. At build it passes them through RoleMappings and falls back to
 * the provider's identity domain when none was set. toString and fromString form a pair: name,
 * party type, domain, service and roles are written under one-letter keys with the shared string
 * serializer and read back the same way.
 */
package oracle.dbtools.auth;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates {@link RoleBasedPrincipal}s in an identity domain, mapping their roles with the
 * {@link RoleMappings}.
 */
@Provides(RoleBasedPrincipals.class)
public class RoleBasedPrincipalsProvider implements RoleBasedPrincipals {

    @Inject
    public RoleBasedPrincipalsProvider(final RoleMappings mappings, @Optional final IdentityDomain identityDomain) {
        this.mappings = mappings;
        // Without an injected domain, IdentityDomain.none() is used, so a principal built without
        // a domain still gets a non-null one, which Impl.equals dereferences.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }

    @Override
    public RoleBasedPrincipal.Builder builder(final Principal existing) {
        // The name must not be null, because PrincipalBuilder rejects it. Roles are copied only
        // from a HasRolesPrincipal, and they pass through RoleMappings again when the copy is
        // built.
        final PrincipalBuilder b = new PrincipalBuilder(existing.getName());
        if (existing instanceof HasRolesPrincipal) {
            b.add(((HasRolesPrincipal) existing).roles());
        }
        if (existing instanceof PartyPrincipal) {
            b.partyType(((PartyPrincipal) existing).partyType());
            // Set straight on the field, as the public builder has no domain setter; a null domain
            // here falls back to the provider's at build.
            b.identityDomain = ((PartyPrincipal) existing).identityDomain();
        }
        return b;
    }

    @Override
    public RoleBasedPrincipal.Builder builder(final String name) {
        return new PrincipalBuilder(name);
    }

    @Override
    public RoleBasedPrincipal fromString(final String text) {
        final MultiAssociativeArray<String, String> values;
        try {
            // The text is read as UTF-8, the charset toString writes; an IOException from the
            // serializer surfaces unchecked.
            values = SERIALIZER.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final String name = values.get(NAME);
        // Only the name is required; a text without it is rejected with the text itself as the
        // message.
        if (name == null) {
            throw new IllegalArgumentException(text);
        }
        final PrincipalBuilder b = new PrincipalBuilder(name);
        b.identityDomain = IdentityDomain.identityDomain(values.get(DOMAIN), values.get(SERVICE));
        final String type = values.get(TYPE);
        // Without a type entry the party type stays USER.
        if (type != null) {
            b.partyType(PartyType.valueOf(type));
        }
        // Every role entry becomes a role, and there may be none.
        b.add(values.values(ROLE));
        return b.build();
    }

    @Override
    public RoleBasedPrincipal principal(final AuthenticationResult result) {
        // Only a valid result yields a principal; null or non-valid results give null.
        if (result == null || !result.isValid()) {
            return null;
        }
        // A result that already carries a RoleBasedPrincipal is returned as is, so its roles are
        // not mapped again.
        if (result.principal() instanceof RoleBasedPrincipal) {
            return (RoleBasedPrincipal) result.principal();
        }
        final PrincipalBuilder b = new PrincipalBuilder(result.getName());
        // A null domain from the result falls back to the provider's at build; a null party type
        // leaves USER.
        b.identityDomain = result.identityDomain();
        if (result.getAuthenticationPartyType() != null) {
            b.partyType(result.getAuthenticationPartyType());
        }
        b.add(result.roles());
        return b.build();
    }

    @Override
    public RoleBasedPrincipal principal(final Iterable<? extends Principal> principals) {
        // The first non-null principal names the party and adds its own roles if it has any; each
        // later one adds its name as a role. For example, alice, then admin, then dev gives alice
        // with roles admin and dev. Nulls are skipped, and an empty or all-null list gives null.
        PrincipalBuilder b = null;
        for (final Principal principal : principals) {
            if (principal == null) {
                continue;
            }
            if (b == null) {
                b = new PrincipalBuilder(principal.getName());
                if (principal instanceof HasRolesPrincipal) {
                    b.add(((HasRolesPrincipal) principal).roles());
                }
            } else {
                b.add(principal.getName());
            }
        }
        return b == null ? null : b.build();
    }

    @Override
    public String toString(final RoleBasedPrincipal principal) {
        // The type is always written. The domain is written only when hasIdentityDomain is true,
        // and the service only together with it. Roles follow in set order.
        final MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
        values.add(NAME, principal.getName());
        values.add(TYPE, principal.partyType().name());
        final IdentityDomain domain = principal.identityDomain();
        if (domain != null && domain.hasIdentityDomain()) {
            values.add(DOMAIN, domain.domain());
            if (domain.service() != null) {
                values.add(SERVICE, domain.service());
            }
        }
        for (final String role : principal.roles()) {
            values.add(ROLE, role);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SERIALIZER.write(values.build(), out);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An inner class, so build can reach the provider's mappings and domain; build does not clear
     * the gathered state.
     */
    private final class PrincipalBuilder implements RoleBasedPrincipal.Builder {
        private PrincipalBuilder(final String name) {
            this.name = Objects.requireNonNull(name);
        }

        @Override
        public RoleBasedPrincipal.Builder add(final Iterable<String> roles) {
            // A null iterable and null entries are ignored; duplicates collapse, keeping the
            // position of the first.
            if (roles != null) {
                for (final String role : roles) {
                    if (role != null) {
                        this.roles.add(role);
                    }
                }
            }
            return this;
        }

        @Override
        public RoleBasedPrincipal.Builder add(final String... roles) {
            return add(Arrays.asList(roles));
        }

        @Override
        public RoleBasedPrincipal build() {
            // Roles are mapped only here, after every add and remove. Impl copies the mapped set,
            // so later changes to this builder don't reach a principal already built.
            return new Impl(name, mappings.map(roles), partyType,
                    identityDomain == null ? RoleBasedPrincipalsProvider.this.identityDomain : identityDomain, resolver,
                    RoleBasedPrincipalsProvider.this);
        }

        @Override
        public RoleBasedPrincipal.Builder partyType(final PartyType partyType) {
            // A null party type resets to USER rather than leaving the field null.
            this.partyType = partyType == null ? PartyType.USER : partyType;
            return this;
        }

        @Override
        public RoleBasedPrincipal.Builder remove(final String role) {
            // Acts on the roles gathered so far, before they are mapped.
            roles.remove(role);
            return this;
        }

        @Override
        public RoleBasedPrincipal.Builder resolver(final RoleBasedPrincipal.RolesResolver resolver) {
            this.resolver = resolver;
            return this;
        }

        private IdentityDomain identityDomain;
        private final String name;
        private PartyType partyType = PartyType.USER;
        private RoleBasedPrincipal.RolesResolver resolver;
        private final Set<String> roles = new LinkedHashSet<>();
    }

    /**
     * The {@link RoleBasedPrincipal}s made by the provider.
     */
    private static final class Impl implements RoleBasedPrincipal {
        private Impl(final String name, final Set<String> roles, final PartyType partyType,
                final IdentityDomain identityDomain, final RoleBasedPrincipal.RolesResolver resolver,
                final RoleBasedPrincipalsProvider provider) {
            this.name = name;
            this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
            this.partyType = partyType;
            this.identityDomain = identityDomain;
            this.resolver = resolver;
            this.provider = provider;
        }

        /**
         * Equality and the hash cover name, roles, party type and domain. The resolver and
         * provider are ignored, so principals that differ only in resolver are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Impl)) {
                return false;
            }
            final Impl other = (Impl) obj;
            return name.equals(other.name) && roles.equals(other.roles) && partyType == other.partyType
                    && identityDomain.equals(other.identityDomain);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, roles, partyType, identityDomain);
        }

        @Override
        public IdentityDomain identityDomain() {
            return identityDomain;
        }

        @Override
        public boolean isUserInRole(final String role) {
            // Listed roles are checked first, and the resolver is asked only for roles not listed;
            // without a resolver the answer is false.
            return roles.contains(role) || (resolver != null && resolver.isUserInRole(role));
        }

        @Override
        public RoleBasedPrincipal.Builder modify() {
            // The copy keeps this principal's name, roles, party type, domain and resolver; its
            // roles are mapped again when it is built.
            final RoleBasedPrincipal.Builder b = provider.builder(this);
            return b.resolver(resolver);
        }

        @Override
        public PartyType partyType() {
            return partyType;
        }

        @Override
        public Set<String> roles() {
            return roles;
        }

        @Override
        public String toString() {
            // For display only; the text that fromString reads comes from the provider's toString.
            return name + ' ' + roles;
        }

        private final IdentityDomain identityDomain;
        private final String name;
        private final PartyType partyType;
        private final transient RoleBasedPrincipalsProvider provider;
        private final transient RoleBasedPrincipal.RolesResolver resolver;
        private final Set<String> roles;
    }

    /**
     * The keys of the text form; texts already written with other keys would no longer be read.
     */
    private static final String DOMAIN = "d";
    private static final String NAME = "n";
    private static final String ROLE = "r";
    private static final MultiAssociativeArrays.Serializer<String, String> SERIALIZER = MultiAssociativeArrays
            .stringSerializer();
    private static final String SERVICE = "s";
    private static final String TYPE = "t";

    private final IdentityDomain identityDomain;
    private final RoleMappings mappings;
}
