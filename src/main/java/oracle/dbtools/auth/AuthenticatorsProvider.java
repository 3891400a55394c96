/*
 * Asks each injected Authenticator in turn, in the order the Iterable yields them, and stops at
 * the first valid result. A null or unknown result is skipped. The first invalid result is kept in
 * case nothing later succeeds, and unknown is returned when every authenticator abstains.
 */
package oracle.dbtools.auth;

import jakarta.inject.Inject;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link Authenticators} over the {@link Authenticator}s of the scope, tried in their priority
 * order.
 */
@Provides(Authenticators.class)
public class AuthenticatorsProvider implements Authenticators {

    @Inject
    public AuthenticatorsProvider(final Log log, final Iterable<Authenticator> authenticators) {
        this.log = log;
        this.authenticators = authenticators;
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        // Holds only the first refusal; later refusals are neither logged nor kept.
        AuthenticationResult invalid = null;
        for (final Authenticator authenticator : authenticators) {
            final AuthenticationResult result = authenticator.authenticate(callbackHandler);
            if (result == null || result.isUnknown()) {
                continue;
            }
            if (result.isValid()) {
                log.fine(authenticator.getClass().getName() + " authenticated: " + result);
                return result;
            }
            if (invalid == null) {
                log.fine(authenticator.getClass().getName() + " refused the credentials");
                invalid = result;
            }
        }
        // With no authenticators, or when all of them abstain, the answer is unknown and never
        // null.
        return invalid == null ? AuthenticationResult.unknown() : invalid;
    }

    private final Iterable<Authenticator> authenticators;
    private final Log log;
}
