package oracle.dbtools.common.timing;

import jakarta.inject.Inject;

import java.time.Clock;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default timing provider, also the {@link Clock} of the program.
 *
 */
@Provides({ TimingClock.class, Clock.class })
public class SystemTimingClock extends Clocks.ClockAdaptor implements TimingClock {

    /**
     * Adapts Clocks.defaultClock() as the TimingClock. It has no arguments so the injector can
     * build it.
     */
    @Inject
    public SystemTimingClock() {
        super(Clocks.defaultClock());
    }

}
