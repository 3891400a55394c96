/*
 * Each test builds a Services container from the same nine types, labelled by the name passed to
 * build, and closes it with try-with-resources. Single services are fetched with acquire, and
 * every Authenticator is fetched with acquireAll and counted by authenticators. The BEARER handler
 * answers every header callback with a bearer value that is no valid token, so authentication runs
 * without real credentials. The second test swaps in a CryptoKeys without keys to see how one
 * failed construction affects single and iterable lookups.
 */
package oracle.dbtools.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.AuthenticatorsProvider;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.crypto.CryptoMessagesProvider;
import oracle.dbtools.auth.crypto.CryptoProvider;
import oracle.dbtools.auth.crypto.FallbackCryptoKeys;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.oauth.crypto.tokens.OAuthCryptoTokenAuthenticator;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The injector over a service set of the program's own classes: the authenticators, one of them
 * reached through a chain of crypto services.
 */
class InjectorTest {

    private static final ServiceSet AUTHENTICATION = ServiceSet.types(AuthenticatorsProvider.class,
        OAuthCryptoTokenAuthenticator.class, Challenges.class, RoleBasedPrincipalsProvider.class, IdentityRoleMappings.class,
        CryptoMessagesProvider.class, CryptoProvider.class, CryptoKeys.class, FallbackCryptoKeys.class);

    /**
     * Casts every callback to HeaderCallback, so any other kind of callback would throw
     * ClassCastException.
     */
    private static final CallbackHandler BEARER = callbacks -> {
        for (Callback callback : callbacks) {
            ((HeaderCallback) callback).setValue("Bearer ~not-a-token");
        }
    };

    private static int authenticators(Services services) {
        int count = 0;
        // The result is only iterated to count it; the element itself is unused.
        for (Object authenticator : services.acquireAll(TypeQualifier.provides(Authenticator.class), false)) {
            count++;
        }
        return count;
    }

    @Test
    void dependencyChainIsResolved() throws Exception {
        try (Services services = Services.builder().services(AUTHENTICATION).build("chain")) {
            CryptoMessages messages = services.acquire(CryptoMessages.class);
            // Seals a payload with one claim and reads it back, showing that the messages service
            // got working crypto through the provider chain.
            String sealed = messages.builder().add("user", "scott").build().toString();
            assertEquals("scott", messages.decode(sealed).payload().get("user"));
            // This set is expected to yield exactly one authenticator.
            assertEquals(1, authenticators(services));
            // The bearer value is no token, so the outcome is unknown instead of a failure.
            assertTrue(services.acquire(Authenticators.class).authenticate(BEARER).isUnknown());
        }
    }

    @Test
    void iterableLeavesOutATypeWhoseConstructorRefuses() throws Exception {
        // keys without key material: CryptoProvider refuses them, so the authenticator needing it can't be built
        try (Services services = Services.builder().services(AUTHENTICATION).set(CryptoKeys.class, new CryptoKeys())
            .build("refused")) {
            // The single lookup surfaces the constructor's refusal as a
            // DependencyInjectionException.
            assertThrows(DependencyInjectionException.class, () -> services.acquire(CryptoMessages.class));
            // The iterable lookup drops the authenticator that cannot be built instead of
            // throwing, so the count is zero and authentication still ends as unknown.
            assertEquals(0, authenticators(services));
            assertTrue(services.acquire(Authenticators.class).authenticate(BEARER).isUnknown());
        }
    }
}
