/*
 * Fixes the expiry once, at construction, as the clock's current instant plus the duration; a
 * disabled duration gives Instant.MAX.
 */
package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * A lifetime measured by a clock. A {@link TimeDuration#enabled() disabled} duration never ends.
 */
class LifetimeImpl implements Lifetime {
    LifetimeImpl(final Clock clock, final TimeDuration duration) {
        this.clock = clock;
        // With the clock at instant t and an enabled 5000 ms duration, expiry is t plus 5 seconds.
        this.expires = duration.enabled() ? clock.instant().plusMillis(duration.toMillis()) : Instant.MAX;
    }

    @Override
    public Instant expires() {
        return expires;
    }

    @Override
    public String toString() {
        return "Lifetime [expires=" + expires + "]";
    }

    private final Clock clock;
    private final Instant expires;
}
