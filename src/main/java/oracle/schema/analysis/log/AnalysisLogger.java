package oracle.schema.analysis.log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the analysis. The static methods write to the analysis log; a line started with
 * logNoLF is ended by the next log call of the same thread. An instance made by createLogger logs
 * under its class name and reads user messages from the AnalysisMessages bundle.
 */
public class AnalysisLogger {

    /**
     * The logger name is shared, so a level or handler set on it applies to all static logging
     * calls.
     */
    private static final Logger ANALYSIS_LOG = Logger.getLogger("oracle.schema.analysis");
    private static final String BUNDLE = "oracle.schema.analysis.log.AnalysisMessages";
    /**
     * Each thread has its own pending line, so text passed to logNoLF by one thread is never
     * joined to a line ended by another thread.
     */
    private static final ThreadLocal<StringBuilder> openLine = ThreadLocal.withInitial(StringBuilder::new);

    private final Logger logger;

    private AnalysisLogger(Logger logger) {
        this.logger = logger;
    }

    public static AnalysisLogger createLogger(Class<?> type) {
        return new AnalysisLogger(Logger.getLogger(type.getName()));
    }

    public static void log(String message) {
        write(Level.INFO, message);
    }

    public static void log() {
        write(Level.INFO, "");
    }

    /**
     * Appends to the current line of this thread without ending it.
     */
    public static void logNoLF(String message) {
        // Nothing is written here; the text stays pending until this thread's next log, logInfo,
        // logDebug, logWarn or logError call.
        openLine.get().append(message);
    }

    public static void logInfo(String message) {
        write(Level.INFO, message);
    }

    public static void logDebug(String message) {
        write(Level.FINE, message);
    }

    public static void logWarn(String message) {
        write(Level.WARNING, message);
    }

    public static void logError(String message) {
        write(Level.SEVERE, message);
    }

    private static void write(Level level, String message) {
        StringBuilder line = openLine.get();
        if (line.length() > 0) {
            // The pending text comes first and the message is appended, with null read as empty;
            // clearing the builder makes the next call start a new line.
            message = line.append(message == null ? "" : message).toString();
            line.setLength(0);
        }
        ANALYSIS_LOG.log(level, message);
    }

    public void debug(String message) {
        // Instance methods go straight to their own logger, so they neither end nor include text
        // pending from logNoLF.
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    /**
     * The text of a message key of the bundle, or the key itself when the bundle has no such key.
     */
    public String getMessage(String key) {
        try {
            // A bundle that cannot be found also raises MissingResourceException, so the key is
            // returned then too.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getFormattedMessage(String key, String[] arguments) {
        // Arguments fill {0}, {1} and so on in order; a key missing from the bundle is used as the
        // pattern itself.
        return MessageFormat.format(getMessage(key), (Object[]) arguments);
    }
}
