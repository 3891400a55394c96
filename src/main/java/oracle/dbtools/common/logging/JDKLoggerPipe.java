/*
 * A java.util.logging Logger whose records go to a LogSink instead of to JDK handlers. isLoggable
 * and log(LogRecord) both delegate to the sink, so JDK convenience methods such as config, which
 * check the level and then call log(LogRecord), end up in the sink. Configuration calls (handlers,
 * filter, level, parent, name, parent-handler flag) throw UnsupportedOperationException, and the
 * parent and resource bundle accessors report none.
 */
package oracle.dbtools.common.logging;

import jakarta.inject.Inject;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A {@link Logger} that bridges down to a {@link LogSink}.
 */
@Provides (Logger.class)
public class JDKLoggerPipe extends Logger {

    // Receives every record and answers every level check; never null after construction.
    private final LogSink sink;

    /**
     * Creates a new instance.
     *
     * @param sink the optional sink. Defaults to {@link LogSinks#stderr()} if
     *             absent.
     */
    @Inject

    public JDKLoggerPipe(@Optional LogSink sink) {
        super("", null);
        // super.setLevel is called directly because this class's own setLevel override throws.
        super.setLevel(Level.ALL);

        // A missing sink falls back to standard error.
        this.sink = sink == null ? LogSinks.stderr() : sink;
    }

    @Override
    public void
            addHandler(Handler handler) throws SecurityException {
        unsupported();

        super.addHandler(handler);
    }

    @Override
    public void config(String msg) {
        // Goes through the JDK Logger, which asks the overridden isLoggable before building a
        // record and passing it to log(LogRecord).
        super.config(msg);
    }

    @Override
    public Filter
            getFilter() {
        unsupported();

        return super.getFilter();
    }

    @Override
    public Handler[] getHandlers() {
        unsupported();

        return super.getHandlers();
    }

    @Override
    public Level
            getLevel() {
        unsupported();

        return super.getLevel();
    }

    @Override
    public String getName() {
        unsupported();

        return super.getName();
    }

    @Override
    public Logger
            getParent() {
        return null;
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return null;
    }

    @Override
    public String getResourceBundleName() {
        return null;
    }

    @Override
    public boolean getUseParentHandlers() {
        unsupported();

        return super.getUseParentHandlers();
    }

    @Override
    public boolean isLoggable(Level level) {
        // delegate
        return sink.isLoggable(level);
    }

    @Override
    public void log(LogRecord record) {
        // Hands the record over unchanged; any filtering is the sink's, not a JDK Filter or
        // Handler.
        sink.log(record);
    }

    @Override
    public void removeHandler(Handler handler) throws SecurityException {
        unsupported();

        super.removeHandler(handler);
    }

    @Override
    public void setFilter(Filter newFilter) throws SecurityException {
        unsupported();

        super.setFilter(newFilter);
    }

    @Override
    public void setLevel(Level newLevel) throws SecurityException {
        unsupported();

        super.setLevel(newLevel);
    }

    @Override
    public void setParent(Logger parent) {
        unsupported();

        super.setParent(parent);
    }

    @Override
    public void setUseParentHandlers(boolean useParentHandlers) {
        unsupported();

        super.setUseParentHandlers(useParentHandlers);
    }

    // Shared by every configuration override so each call fails with UnsupportedOperationException
    // before reaching the JDK Logger.
    private void unsupported() {
        throw new UnsupportedOperationException();
    }

}
