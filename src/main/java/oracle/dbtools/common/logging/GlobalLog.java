package oracle.dbtools.common.logging;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The {@link Log} for code that is not given one by dependency injection: it logs to the
 * program's {@link java.util.logging.Logger}.
 */
public final class GlobalLog {

    private GlobalLog() {
    }

    /**
     * The shared {@link Log}.
     *
     * @return the log.
     */
    public static Log getInstance() {
        return INSTANCE;
    }

    /**
     * The null clock makes the sink time messages by the system UTC clock.
     */
    private static final Log INSTANCE = new LogPipe(null, new JDKLogSink(null));
}
