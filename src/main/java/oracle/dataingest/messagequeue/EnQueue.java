package oracle.dataingest.messagequeue;

import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The messages of a data copy: progress messages by key with their parameters, and the SQL it
 * runs for each object (under the message key "sql", which is also what a preview shows). Each is
 * logged; nothing here reads them back.
 */
public class EnQueue {

    /** The message key under which the SQL of a copy is queued. */
    public static final String SQL_MESSAGE_KEY = "sql";

    private final Log log;

    public EnQueue(Log log) {
        this.log = log;
    }

    public void logCopySourceMessage(SourceObject source, String messageKey, NameValuePair[] parameters) {
        // The object name is owner and name joined by a dot; for example, owner HR and name EMP
        // give "HR.EMP".
        logCopySourceMessage(source.getOwner() + "." + source.getName(), messageKey, parameters);
    }

    public void logCopySourceMessage(String objectName, String messageKey, NameValuePair[] parameters) {
        enqueue(new MessagesAndParameters(objectName, messageKey, parameters));
    }

    /**
     * Queues one SQL statement of the copy of an object.
     */
    public void logCopySourceSql(String objectName, String sql) {
        // The SQL is the single parameter, named "sql", so it logs as "HR.EMP: sql sql=SELECT
        // ...".
        enqueue(new MessagesAndParameters(objectName, SQL_MESSAGE_KEY,
            new NameValuePair[] { new NameValuePair(SQL_MESSAGE_KEY, sql) }));
    }

    private void enqueue(MessagesAndParameters message) {
        // A null log is accepted, and then every message is dropped without error.
        if (log != null) {
            log.fine(message.toString());
        }
    }
}
