package oracle.ml.jetty;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes the access log entries to rotating files, each entry as it is (one JSON line).
 */
public class MongoAccessLogFileHandler extends FileHandler {

    public MongoAccessLogFileHandler(String pattern, int limit, int count) throws IOException {
        // true appends to an existing log file instead of truncating it.
        super(pattern, limit, count, true);
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // No level, time or line end is added to the message.
                return record.getMessage();
            }
        });
    }
}
