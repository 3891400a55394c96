package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;

import java.time.Clock;
import java.time.Instant;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessageException;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes and checks {@link SecurityToken}s: sealed {@link CryptoMessage}s holding the kind of the
 * token, when it expires, and what it carries.
 */
@Provides
public class SecurityTokens {

    @Inject
    public SecurityTokens(final CryptoMessages crypto, @Optional final Clock clock) {
        this.crypto = crypto;
        // Without an injected clock the system UTC clock is used; passing a fixed Clock makes the
        // expiry checks repeatable.
        this.clock = clock == null ? Clock.systemUTC() : clock;
    }

    /**
     * Makes a token.
     *
     * @param kind     what the token proves.
     * @param lifetime how long it is valid for.
     * @param values   what it carries.
     * @return the token.
     */
    public SecurityToken create(final SecurityToken.Kind kind, final TimeDuration lifetime,
            final MultiAssociativeArray<String, String> values) {
        // Expiry is sealed as epoch milliseconds. For example, a clock at 1,000,000 ms and an
        // 8-hour lifetime give 1,000,000 + 28,800,000 = 29,800,000.
        final Instant expires = clock.instant().plusMillis(lifetime.toMillis());
        final CryptoMessage.Builder message = crypto.builder()
                .add(KIND, kind.name())
                .add(EXPIRES, Long.toString(expires.toEpochMilli()));
        if (values != null) {
            message.add(values);
        }
        return new SecurityToken(kind, message.build().toString());
    }

    /**
     * When a token made by {@link #create(SecurityToken.Kind, TimeDuration, MultiAssociativeArray)}
     * expires.
     *
     * @param values what the token carries.
     * @return the instant.
     */
    public Instant expires(final MultiAssociativeArray<String, String> values) {
        // Long.parseLong throws NumberFormatException when the entry is missing or is not a
        // number; verify turns that into null.
        return Instant.ofEpochMilli(Long.parseLong(values.get(EXPIRES)));
    }

    /**
     * What a token carries, if it is genuine, of the kind expected and not expired.
     *
     * @param kind the kind expected.
     * @param text the text of the token.
     * @return what it carries, null if it is not valid.
     */
    public MultiAssociativeArray<String, String> verify(final SecurityToken.Kind kind, final String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        final CryptoMessage message;
        try {
            message = crypto.decode(text);
        } catch (final CryptoMessageException | IllegalArgumentException e) {
            return null;
        }
        if (message == null) {
            return null;
        }
        final MultiAssociativeArray<String, String> values = message.payload();
        // The sealed kind must match, so a CSRF token is refused where a session token is
        // expected, and the other way round.
        if (!kind.name().equals(values.get(KIND))) {
            return null;
        }
        try {
            // A token is already expired at its exact expiry instant, not only after it.
            if (!clock.instant().isBefore(expires(values))) {
                return null;
            }
        } catch (final RuntimeException e) {
            return null;
        }
        return values;
    }

    private static final String EXPIRES = "x";
    private static final String KIND = "k";

    private final Clock clock;
    private final CryptoMessages crypto;
}
