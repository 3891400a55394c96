package oracle.dbtools.crest.servlets;

import java.sql.Connection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.crest.model.UpdatableStatus;

/**
 * Long running modeler tasks whose progress a client reads at a status URL while they run.
 */
public class StatusLogger {

    /**
     * Every registered task by id. Entries stay after the task ends, so its result can still be
     * read. The map is concurrent because tasks register and are looked up while others run.
     */
    private static final Map<String, DMWTask> TASKS = new ConcurrentHashMap<String, DMWTask>();

    private StatusLogger() {
    }

    /**
     * A task: its title, the content type of its result and the progress it reports while
     * doProcessing runs. The result stays readable after the task ends.
     */
    public abstract static class DMWTask extends UpdatableStatus implements Callable<String> {

        protected final Connection conn;
        protected final String title;
        protected final String contentType;
        protected final String url;
        protected String result;
        /**
         * A random UUID. It is the task's key in TASKS and the last part of its status URL.
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * Volatile because call() sets it on the thread running the task, while status reads may
         * come from other threads.
         */
        private volatile boolean done;

        public DMWTask(Connection conn, String title, String contentType, String url) {
            this.conn = conn;
            this.title = title;
            this.contentType = contentType;
            this.url = url;
        }

        /**
         * Does the work, setting result; returns the final status text.
         */
        protected abstract String doProcessing();

        public void registerTheTask() {
            TASKS.put(id, this);
        }

        /**
         * The URL of this task's status: the request URL with the task's id.
         */
        public String getStatusURL() {
            // Adds the id as one more query parameter: "p" becomes "p?status=<id>" and "p?a=1"
            // becomes "p&status=<id>".
            return url + (url.indexOf('?') < 0 ? "?" : "&") + "status=" + id;
        }

        public String getId() {
            return id;
        }

        public String getContentType() {
            return contentType;
        }

        public String getResult() {
            return result;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public String call() throws Exception {
            try {
                updateStatus(title);
                String status = doProcessing();
                updateStatus(status);
                return status;
            } finally {
                // In finally, so a task that throws is still reported as done; result then stays
                // as doProcessing left it.
                done = true;
            }
        }
    }
}
