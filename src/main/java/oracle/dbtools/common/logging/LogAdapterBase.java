package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.util.CallStacks;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Base class for all {@link Log}. ADTs.
 */
public abstract class LogAdapterBase implements Log {

    /**
     * This matches the four frames inside this class below the caller: the public level method,
     * the private log, logRecord and inferCaller. Adding or removing a frame on that path means
     * changing this number.
     */
    private static final int CALLER_STACK_DEPTH = 4;

    /**
     * Added to CALLER_STACK_DEPTH for subclasses whose own frames sit between the real caller and
     * this class.
     */
    private final int callerStackDepth;

    /**
     * Creates a new instance with the given caller stack depth.
     * 
     * @param callerStackDepth the extra depth to search for the caller.
     */
    protected LogAdapterBase(int callerStackDepth) {
        this.callerStackDepth = callerStackDepth;
    }

    @Override
    public void fine(String msg) {
        log(FINE, msg);
    }

    @Override
    public void fine(Throwable t) {
        log(FINE, t);
    }

    public void finer(String msg) {
        log(FINER, msg);
    }

    public void finer(Throwable t) {
        log(FINER, t);
    }

    @Override
    public void finest(String msg) {
        log(FINEST, msg);
    }

    @Override
    public void finest(Throwable t) {
        log(FINEST, t);
    }

    @Override
    public void info(String msg) {
        log(INFO, msg);
    }

    @Override
    public void info(Throwable t) {
        log(INFO, t);
    }

    /**
     * A record with an empty message is built so that subclasses decide through the single
     * isLoggable(LogRecord) hook. This also pays for caller inference on every check.
     */
    @Override
    public final boolean isLoggable(Level level) {
        LogRecord lr = logRecord(level, "");
        return isLoggable(lr);
    }

    @Override
    public void severe(String msg) {
        log(SEVERE, msg);
    }

    @Override
    public void severe(Throwable t) {
        log(SEVERE, t);
    }

    @Override
    public void warning(String msg) {
        log(WARNING, msg);
    }

    @Override
    public void warning(Throwable t) {
        log(WARNING, t);
    }

    /**
     * Sub-classes can tailor this message to suppress certain messages.
     * 
     * @param lr the record.
     * @return true if loggable.
     */
    protected boolean isLoggable(LogRecord lr) {
        return true;
    }

    /**
     * Only called if {@link #isLoggable(LogRecord)} returns true.
     * 
     * @param lr the record.
     */
    protected abstract void log(LogRecord lr);

    private void inferCaller(LogRecord lr) {
        int stackDepth = callerStackDepth + CALLER_STACK_DEPTH;
        StackTraceElement methodCaller = CallStacks.caller(stackDepth);
        lr.setSourceClassName(methodCaller.getClassName());
        lr.setSourceMethodName(methodCaller.getMethodName());
    }

    /**
     * The check runs before the message is set. A subclass's isLoggable(LogRecord) sees only the
     * level and source, never the message text.
     */
    private void log(Level level, String msg) {
        LogRecord lr = logRecord(level, "");
        if (isLoggable(lr)) {
            lr.setMessage(msg);
            log(filter(lr));
        }
    }

    /**
     * Apply any filters to the record.
     * 
     * @param lr the record.
     * @return the possibly modified record.
     */
    @SuppressWarnings ("unused")
    protected LogRecord filter(LogRecord lr) {
        // Whatever is returned is what log(LogRecord) receives, so it must not be null.
        return lr;
    }

    private void log(Level level, Throwable t) {
        LogRecord lr = logRecord(level, "");
        if (isLoggable(lr)) {
            // A null throwable logs an empty message with no thrown value.
            lr.setMessage(t == null ? "" : t.getMessage());
            lr.setThrown(t);
            log(filter(lr));
        }
    }

    private LogRecord logRecord(Level level, String msg) {
        LogRecord lr = new LogRecord(level, msg);
        inferCaller(lr);
        return lr;
    }
}
