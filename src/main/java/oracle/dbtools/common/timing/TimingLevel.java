package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * The logging levels of timing events: {@link #TIMING} for the main points of a request,
 * {@link #FINE_TIMING} for the detail within them. Both lie between {@link Level#INFO} and
 * {@link Level#FINE}, so timings can be logged without fine tracing.
 */
public final class TimingLevel extends Level {
    /**
     * FINE is 500, CONFIG 700 and INFO 800. TIMING shares CONFIG's value, so a logger at CONFIG
     * logs TIMING, and one at FINE_TIMING (600) logs both.
     */
    private TimingLevel(final String name, final int value) {
        super(name, value);
    }

    /**
     * Timing of the detail within a request.
     */
    public static final Level FINE_TIMING = new TimingLevel("FINE_TIMING", 600);

    /**
     * Timing of the main points of a request.
     */
    public static final Level TIMING = new TimingLevel("TIMING", 700);

    private static final long serialVersionUID = 1L;
}
