package oracle.dataingest.messagequeue;

import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The queue of messages a data copy sends its client: progress messages by key with their
 * parameters, and the SQL it runs for each object (kept under the message key "sql", which is
 * also what a preview shows). Every message is logged as it is queued.
 */
public class EnQueue {

    /** The message key under which the SQL of a copy is queued. */
    public static final String SQL_MESSAGE_KEY = "sql";

    private final ConcurrentLinkedQueue<MessagesAndParameters> messages = new ConcurrentLinkedQueue<>();
    private final Log log;

    public EnQueue(Log log) {
        this.log = log;
    }

    public void logCopySourceMessage(SourceObject source, String messageKey, NameValuePair[] parameters) {
        logCopySourceMessage(source.getOwner() + "." + source.getName(), messageKey, parameters);
    }

    public void logCopySourceMessage(String objectName, String messageKey, NameValuePair[] parameters) {
        enqueue(new MessagesAndParameters(objectName, messageKey, parameters));
    }

    /**
     * Queues one SQL statement of the copy of an object.
     */
    public void logCopySourceSql(String objectName, String sql) {
        enqueue(new MessagesAndParameters(objectName, SQL_MESSAGE_KEY,
            new NameValuePair[] { new NameValuePair(SQL_MESSAGE_KEY, sql) }));
    }

    private void enqueue(MessagesAndParameters message) {
        messages.add(message);
        if (log != null) {
            log.fine(message.toString());
        }
    }
}
