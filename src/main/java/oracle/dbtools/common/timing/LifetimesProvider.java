/*
 * Creates Lifetime objects that all share one injected Clock. The duration is either passed in
 * directly or read from a configuration property. When the property is absent, the supplied
 * default is used.
 */
package oracle.dbtools.common.timing;

import jakarta.inject.Inject;

import java.time.Clock;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Resolves lifetimes.
 *
 */
@Provides
public class LifetimesProvider implements Lifetimes {

    @Inject
    LifetimesProvider(Clock clock, Configuration conf) {
        this.clock = clock;
        this.conf = conf;
    }

    @Override
    public Lifetime lifetime(String propName, TimeDuration defaultDuration) {
        TimeDuration duration = duration(propName, defaultDuration);
        return lifetime(duration);
    }

    @Override
    public Lifetime lifetime(TimeDuration duration) {
        return new LifetimeImpl(clock, duration);
    }

    private TimeDuration duration(String propName, TimeDuration defaultDuration) {
        String text = conf.get(propName);
        if (text == null) {
            return defaultDuration;
        }
        // A property that is present is always handed to TimeDuration.parse, so the default is
        // never used for a value that is set but badly formed.
        return TimeDuration.parse(text);
    }

    private final Clock clock;

    private final Configuration conf;
}
