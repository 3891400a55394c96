package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * A point in the processing of a request whose duration is timed.
 */
public interface TimingPoint {
    /**
     * @return the level at which timings of this point are logged, see {@link TimingLevel}.
     */
    Level level();

    /**
     * @return the name of this point, as it appears in the log.
     */
    String name();
}
