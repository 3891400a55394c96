package oracle.dbtools.crest.model;

/**
 * Progress of a long import or generation: the current step, how much is done, and whether the
 * user asked to stop.
 */
public class UpdatableStatus {

    private String message = "";
    private long processed;
    private long total;
    /**
     * Volatile, so a cancel from another thread is seen by the worker polling isCancelled.
     */
    private volatile boolean cancelled;

    public void updateStatus(String message) {
        this.message = message;
    }

    public void updateStatus(long processed, long total, String message) {
        this.processed = processed;
        this.total = total;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Cancelling is one way; nothing here clears the flag.
        cancelled = true;
    }
}
