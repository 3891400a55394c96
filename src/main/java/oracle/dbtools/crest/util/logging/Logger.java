package oracle.dbtools.crest.util.logging;

import java.util.logging.Level;

/**
 * Logging for the modeler. An instance logs under the name of the class it was made for; the
 * static methods log under this class's name. Messages go to java.util.logging.
 */
public class Logger {

    private static final java.util.logging.Logger SHARED = java.util.logging.Logger.getLogger(Logger.class.getName());

    private final java.util.logging.Logger logger;

    public Logger(Class<?> cls) {
        // A null class logs under this class's name, the same logger the static methods use.
        logger = java.util.logging.Logger.getLogger(cls == null ? Logger.class.getName() : cls.getName());
    }

    public static void error(Throwable t) {
        // With a null throwable the record carries neither a message nor an exception.
        SHARED.log(Level.SEVERE, t == null ? null : t.getMessage(), t);
    }

    /**
     * Logs a message with the exception that caused it, under this class's name.
     */
    public static void error_(String msg, Throwable t) {
        SHARED.log(Level.SEVERE, msg, t);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }
}
