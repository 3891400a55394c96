package oracle.dbtools.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The outcome of an {@link Authenticator}: whether the credentials are right, and for right ones
 * who was authenticated, with what roles, and what the authenticator learnt of the request
 * ({@link #context()}); for wrong ones, the challenges to answer the client with.
 */
public final class AuthenticationResult {

    /**
     * Collections are wrapped read-only, not copied. Builder.build passes fresh copies, so later
     * builder calls never reach a built result.
     */
    private AuthenticationResult(final AuthenticationStatus status, final PartyPrincipal principal, final String name,
            final PartyType partyType, final IdentityDomain identityDomain, final Set<String> roles,
            final List<AuthenticationChallenge<?>> challenges, final Map<String, Object> context) {
        this.status = status;
        this.principal = principal;
        this.name = name;
        this.partyType = partyType;
        // A null domain becomes IdentityDomain.none(), so identityDomain() and toString never see
        // null.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
        this.roles = Collections.unmodifiableSet(roles);
        this.challenges = Collections.unmodifiableList(challenges);
        this.context = Collections.unmodifiableMap(context);
    }

    /**
     * Wrong credentials.
     *
     * @param challenges the challenges to answer the client with.
     * @return the result.
     */
    public static AuthenticationResult invalid(final AuthenticationChallenge<?>... challenges) {
        // No principal, name, party type or roles; only the challenges.
        return new AuthenticationResult(AuthenticationStatus.INVALID, null, null, null, null,
                Collections.emptySet(), Arrays.asList(challenges), Collections.emptyMap());
    }

    /**
     * Credentials not of a kind the authenticator checks.
     *
     * @return the result.
     */
    public static AuthenticationResult unknown() {
        // One shared instance: it holds nothing of a request, and its collections are read-only.
        return UNKNOWN;
    }

    /**
     * Right credentials, of the principal given.
     *
     * @param principal the principal authenticated.
     * @return the result.
     */
    public static AuthenticationResult valid(final PartyPrincipal principal) {
        // Roles come only from a HasRolesPrincipal; any other principal gives an empty set.
        // principal must not be null, since its name is read.
        final Set<String> roles = new LinkedHashSet<>();
        if (principal instanceof HasRolesPrincipal) {
            roles.addAll(((HasRolesPrincipal) principal).roles());
        }
        return new AuthenticationResult(AuthenticationStatus.VALID, principal, principal.getName(),
                principal.partyType(), principal.identityDomain(), roles, Collections.emptyList(),
                Collections.emptyMap());
    }

    /**
     * Starts a result for right credentials of a user.
     *
     * @param name the name of the user.
     * @return the {@link Builder}.
     */
    public static Builder valid(final String name) {
        // The builder starts with party type USER, no identity domain, no roles and no context.
        return new Builder(name);
    }

    /**
     * The challenges to answer the client with.
     *
     * @return the challenges.
     */
    public List<AuthenticationChallenge<?>> challenges() {
        return challenges;
    }

    /**
     * What the authenticator learnt of the request, to be kept as its attributes.
     *
     * @return the attributes, by name.
     */
    public Map<String, Object> context() {
        return context;
    }

    /**
     * The kind of party authenticated.
     *
     * @return the party type, null if the credentials were not right.
     */
    public PartyType getAuthenticationPartyType() {
        return partyType;
    }

    /**
     * The name of the party authenticated.
     *
     * @return the name, null if the credentials were not right.
     */
    public String getName() {
        return name;
    }

    /**
     * The identity domain that authenticated the party.
     *
     * @return the identity domain.
     */
    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    public boolean isInvalid() {
        return status == AuthenticationStatus.INVALID;
    }

    public boolean isUnknown() {
        return status == AuthenticationStatus.UNKNOWN;
    }

    public boolean isValid() {
        return status == AuthenticationStatus.VALID;
    }

    /**
     * The principal authenticated, if the authenticator made one.
     *
     * @return the principal, null if none.
     */
    public PartyPrincipal principal() {
        return principal;
    }

    /**
     * The roles of the party authenticated.
     *
     * @return the roles.
     */
    public Set<String> roles() {
        return roles;
    }

    public AuthenticationStatus status() {
        return status;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("AuthenticationResult [").append(status);
        // Name, type and roles are shown only when there is a name, as there is for valid results.
        if (name != null) {
            b.append(", name=").append(name).append(", type=").append(partyType).append(", roles=").append(roles);
        }
        if (identityDomain.hasIdentityDomain()) {
            b.append(", identityDomain=").append(identityDomain);
        }
        return b.append(']').toString();
    }

    /**
     * Builds a result for right credentials.
     */
    public static final class Builder {
        private Builder(final String name) {
            this.name = name;
        }

        /**
         * Adds roles of the party.
         *
         * @param roles the roles.
         * @return this builder.
         */
        public Builder add(final Iterable<String> roles) {
            // A role already added is not added twice; roles keep the order they were first added
            // in.
            for (final String role : roles) {
                this.roles.add(role);
            }
            return this;
        }

        /**
         * Adds roles of the party.
         *
         * @param roles the roles.
         * @return this builder.
         */
        public Builder add(final String... roles) {
            return add(Arrays.asList(roles));
        }

        public AuthenticationResult build() {
            // Roles and context are copied, so the builder can be changed or built again without
            // touching this result. Builder results carry no principal.
            return new AuthenticationResult(AuthenticationStatus.VALID, null, name, partyType, identityDomain,
                    new LinkedHashSet<>(roles), Collections.emptyList(), new LinkedHashMap<>(context));
        }

        /**
         * Records something learnt of the request.
         *
         * @param name  the name of the request attribute.
         * @param value the value.
         * @return this builder.
         */
        public Builder context(final String name, final Object value) {
            // A later value under the same name replaces the earlier one.
            context.put(name, value);
            return this;
        }

        public Builder identityDomain(final IdentityDomain identityDomain) {
            // null leaves the result with IdentityDomain.none().
            this.identityDomain = identityDomain;
            return this;
        }

        public Builder partyType(final PartyType partyType) {
            this.partyType = partyType;
            return this;
        }

        /**
         * Removes a role of the party.
         *
         * @param role the role.
         * @return this builder.
         */
        public Builder remove(final String role) {
            // Removing a role that was never added does nothing.
            roles.remove(role);
            return this;
        }

        private final Map<String, Object> context = new LinkedHashMap<>();
        private IdentityDomain identityDomain;
        private final String name;
        private PartyType partyType = PartyType.USER;
        private final Set<String> roles = new LinkedHashSet<>();
    }

    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(AuthenticationStatus.UNKNOWN, null,
            null, null, null, Collections.emptySet(), Collections.emptyList(), Collections.emptyMap());

    private final List<AuthenticationChallenge<?>> challenges;
    private final Map<String, Object> context;
    private final IdentityDomain identityDomain;
    private final String name;
    private final PartyType partyType;
    private final PartyPrincipal principal;
    private final Set<String> roles;
    private final AuthenticationStatus status;
}
