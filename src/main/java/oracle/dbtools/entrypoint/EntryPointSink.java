package oracle.dbtools.entrypoint;

import java.util.logging.Level;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;

/**
 * The log of a program started from the command line: messages go to the standard error of its
 * {@link SystemState}, those at INFO level and above, or all of them at
 * {@link SystemState.Verbosity#FULL full} verbosity.
 */
public final class EntryPointSink extends LogMessage.SinkBase<EntryPointSink> implements LogSink {

    private EntryPointSink(final SystemState system) {
        // The context accepts every level and isLoggable does the filtering, so a verbosity set
        // later applies without a new sink. Messages are timed by the program's clock.
        super(LogMessage.sinkContext(Level.ALL).clock(system.clock()).build());
        this.system = system;
    }

    /**
     * @param system the running program's state
     * @return the log of the program
     */
    public static EntryPointSink using(final SystemState system) {
        return new EntryPointSink(system);
    }

    /**
     * Binds this log for injection, as the program's {@link LogSink}.
     *
     * @param services the services of the program
     */
    public void inject(final Services.Builder services) {
        services.set(LogSink.class, this);
        // The lowest level this sink logs, for the services that hand it on to a log of their own
        services.set(Level.class, system.getVerbosity() == SystemState.Verbosity.FULL ? Level.ALL : Level.INFO);
    }

    /**
     * The verbosity is read for each message, so a change of verbosity applies at once.
     */
    @Override
    public boolean isLoggable(final Level level) {
        final Level lowest = system.getVerbosity() == SystemState.Verbosity.FULL ? Level.ALL : Level.INFO;
        return level.intValue() >= lowest.intValue();
    }

    @Override
    protected EntryPointSink record(final LogMessage.Builder prepared) {
        final String text = FORMATTER.format(prepared.build());
        // Locking on the error stream keeps each formatted message whole when several threads log
        // at once. The flush shows it before the next one is written.
        synchronized (system.err()) {
            system.err().print(text);
            system.err().flush();
        }
        return this;
    }

    private final SystemState system;

    private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().build();
}
