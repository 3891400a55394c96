package oracle.dbtools.common.timing;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default timing provider.
 *
 */
@Provides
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
