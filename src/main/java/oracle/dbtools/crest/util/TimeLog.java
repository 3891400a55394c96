package oracle.dbtools.crest.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timing trace: each message is logged at FINE with the milliseconds passed since the previous
 * message.
 */
public class TimeLog {

    private static final Logger LOGGER = Logger.getLogger(TimeLog.class.getName());
    /**
     * Set when the class loads, so the first message reports the time since TimeLog was first
     * touched.
     */
    private static long last = System.currentTimeMillis();

    private TimeLog() {
    }

    public static synchronized void log(String message) {
        long now = System.currentTimeMillis();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(message + " (" + (now - last) + " ms)"); //NOT !10n
        }
        // last moves on even when FINE is off, so each logged interval covers only the time since
        // the previous call.
        last = now;
    }
}
