package oracle.spatial.georaster.tools.etl.utilities;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of a batch run: one time-stamped line for each message, appended to a file.
 */
public class BatchLogger {

    private final String logFileName;

    /**
     * @param logFileName the file the messages are appended to
     */
    public BatchLogger(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    /**
     * Appends a message; a log that can not be written is reported on standard error.
     */
    public synchronized void writeLog(String message) {
        // The file is opened in append mode on every call, so earlier lines are kept and no handle
        // stays open between messages. synchronized keeps lines from two threads from mixing.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFileName, true))) {
            // trim drops the trailing newline that callers put in their format strings, so each
            // message takes exactly one line.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message.trim());
        } catch (IOException e) {
            System.err.println("Can not write the batch log " + logFileName + ": " + e.getMessage());
            System.err.println(message);
        }
    }
}
