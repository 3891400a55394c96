package oracle.dbtools.common.util;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.common.logging.LogAdapterBase;

/**
 * A log for code that has no injected {@link oracle.dbtools.plugin.api.logging.Log}: it writes to
 * the Java logging framework's logger named after a class.
 */
public class Log extends LogAdapterBase {
    private Log(final Logger logger) {
        super(0);
        this.logger = logger;
    }

    /**
     * Shows the message to the user of the command line, on standard output.
     */
    public void console(final String msg) {
        System.out.println(msg);
    }

    /**
     * @return a log writing to the logger named after the class.
     */
    public static Log get(final Class<?> type) {
        // A new Log is made on each call, but Logger.getLogger returns the same logger for the
        // same name.
        return new Log(Logger.getLogger(type.getName()));
    }

    @Override
    protected boolean isLoggable(final LogRecord lr) {
        // The level check uses the named logger's configured level.
        return logger.isLoggable(lr.getLevel());
    }

    @Override
    protected void log(final LogRecord lr) {
        // Stamp the record with this logger's name, so output names the class passed to get.
        lr.setLoggerName(logger.getName());
        logger.log(lr);
    }

    private final Logger logger;
}
