/*
 * Adapts the plugin Log interface to the common util Log by forwarding each call, message or
 * Throwable, unchanged to one target at the same level, including isLoggable.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Pipes {@link Log} messages {@link oracle.dbtools.common.util.Log}.
 */
public class LegacyLoggingAdaptor implements Log {

    /**
     * Must be non-null: every method dereferences it without a check.
     */
    private final oracle.dbtools.common.util.Log target;

    /**
     * Creates a new instance.
     * 
     * @param target the target.
     */
    public LegacyLoggingAdaptor(oracle.dbtools.common.util.Log target) {
        this.target = target;
    }

    @Override
    public void fine(String msg) {
        target.fine(msg);
    }

    @Override
    public void fine(Throwable t) {
        target.fine(t);
    }

    /**
     * Forwards FINER-level calls the same way as the overridden levels.
     */
    public void finer(String msg) {
        target.finer(msg);
    }

    public void finer(Throwable t) {
        target.finer(t);
    }

    @Override
    public void finest(String msg) {
        target.finest(msg);
    }

    @Override
    public void finest(Throwable t) {
        target.finest(t);
    }

    @Override
    public void info(String msg) {
        target.info(msg);
    }

    @Override
    public void info(Throwable t) {
        target.info(t);
    }

    /**
     * Answers from the target alone; this adaptor keeps no level of its own.
     */
    @Override
    public boolean isLoggable(Level level) {
        return target.isLoggable(level);
    }

    @Override
    public void severe(String msg) {
        target.severe(msg);
    }

    @Override
    public void severe(Throwable t) {
        target.severe(t);
    }

    @Override
    public void warning(String msg) {
        target.warning(msg);
    }

    @Override
    public void warning(Throwable t) {
        target.warning(t);
    }

}
