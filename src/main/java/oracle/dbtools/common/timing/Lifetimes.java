package oracle.dbtools.common.timing;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Creates lifetimes, whose durations may be configured.
 */
public interface Lifetimes {
    /**
     * @return a lifetime starting now, of the duration configured by the named setting, or of the
     *         default duration when the setting is not configured.
     */
    Lifetime lifetime(String propName, TimeDuration defaultDuration);

    /**
     * @return a lifetime starting now, of the duration.
     */
    Lifetime lifetime(TimeDuration duration);
}
