package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts sessions for authenticated users and finds the session a token proves. A session lives
 * in its token alone (the user, identity domain, CSRF token and expiry are sealed in it), so no
 * state is kept on the server.
 */
@Provides
public class Sessions {

    @Inject
    public Sessions(final SecurityTokens tokens, final RoleBasedPrincipals principals) {
        this.tokens = tokens;
        this.principals = principals;
    }

    /**
     * Starts a session.
     *
     * @param kind           the kind of token.
     * @param identityDomain the identity domain the user was authenticated in.
     * @param result         the authentication.
     * @param lifetime       how long the session lasts, null for the default of
     *                       {@value #DEFAULT_LIFETIME_HOURS} hours.
     * @return the token of the session, null if the authentication is not valid.
     */
    public SecurityToken create(final SecurityToken.Kind kind, final IdentityDomain identityDomain,
            final AuthenticationResult result, final TimeDuration lifetime) {
        // A missing or invalid authentication starts no session and yields no token.
        if (result == null || !result.isValid()) {
            return null;
        }
        // The principal is stored as text by principals.toString and rebuilt by
        // principals.fromString in session(), so the two must round-trip.
        final RoleBasedPrincipal principal = principals.principal(result);
        final MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
        values.add(PRINCIPAL, principals.toString(principal));
        // Domain and service are written only when present; otherwise session() reads them back as
        // null.
        if (identityDomain != null && identityDomain.hasIdentityDomain()) {
            values.add(DOMAIN, identityDomain.domain());
            if (identityDomain.service() != null) {
                values.add(SERVICE, identityDomain.service());
            }
        }
        // Each session gets its own random CSRF identifier, sealed in the token together with the
        // user.
        values.add(CSRF, Identifiers.randomIdentifier());
        // A null or disabled lifetime falls back to eight hours.
        final TimeDuration duration = lifetime == null || !lifetime.enabled() ? DEFAULT_LIFETIME : lifetime;
        return tokens.create(kind, duration, values.build());
    }

    /**
     * The session a token proves.
     *
     * @param kind the kind of token.
     * @param text the text of the token.
     * @return the session, null if the token is not genuine or has expired.
     */
    public Session session(final SecurityToken.Kind kind, final String text) {
        final MultiAssociativeArray<String, String> values = tokens.verify(kind, text);
        // A genuine token that has no principal entry is not treated as a session.
        if (values == null || values.get(PRINCIPAL) == null) {
            return null;
        }
        final RoleBasedPrincipal principal = principals.fromString(values.get(PRINCIPAL));
        final IdentityDomain identityDomain = IdentityDomain.identityDomain(values.get(DOMAIN), values.get(SERVICE));
        // The expiry is read back from the token, so it is the one create computed; looking a
        // session up never extends it.
        return new Session(principal, identityDomain, values.get(CSRF), tokens.expires(values));
    }

    /**
     * The hours a session lasts when no lifetime is given.
     */
    public static final int DEFAULT_LIFETIME_HOURS = 8;

    private static final String CSRF = "c";
    private static final TimeDuration DEFAULT_LIFETIME = new TimeDuration(DEFAULT_LIFETIME_HOURS, TimeUnit.HOURS);
    private static final String DOMAIN = "d";
    private static final String PRINCIPAL = "p";
    private static final String SERVICE = "s";

    private final RoleBasedPrincipals principals;
    private final SecurityTokens tokens;
}
