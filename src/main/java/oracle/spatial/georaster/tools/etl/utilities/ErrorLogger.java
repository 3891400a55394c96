package oracle.spatial.georaster.tools.etl.utilities;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The log of the errors of one operation, in a file of its own in the temporary folder, named
 * after the operation and the time it was made.
 */
public class ErrorLogger {

    private final Logger logger;
    private final String logFileName;

    /**
     * @param name the operation, such as the class and method that failed
     */
    public ErrorLogger(String name) {
        // The millisecond stamp gives each logger a file of its own, named such as
        // name.<millis>.log in the temporary folder.
        this.logFileName = new File(System.getProperty("java.io.tmpdir"), name + "." + System.currentTimeMillis() + ".log")
                .getAbsolutePath();
        this.logger = Logger.getLogger(name);
        // Logger.getLogger returns the same logger for the same name, so the file handler of an
        // earlier ErrorLogger is closed and removed. Otherwise its messages would also reach the
        // older file.
        for (Handler old : logger.getHandlers()) {
            if (old instanceof FileHandler) {
                logger.removeHandler(old);
                old.close();
            }
        }
        try {
            // FileHandler reads % as a pattern character, so a literal % in the path is doubled.
            FileHandler handler = new FileHandler(logFileName.replace("%", "%%"), true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch (IOException e) {
            // the messages still reach the logger's parent handlers
            logger.log(Level.WARNING, "Can not write the error log " + logFileName, e);
        }
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void writeLog(String message) {
        logger.severe(message);
    }
}
