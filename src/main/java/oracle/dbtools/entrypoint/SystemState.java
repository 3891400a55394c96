package oracle.dbtools.entrypoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;

/**
 * The state of the running program that its entry point is given: the arguments, the standard
 * streams, the system properties and environment, and how much it reports. The last state made is
 * the program's {@link #getInstance() instance}.
 */
public final class SystemState {

    /**
     * How much the program reports.
     */
    public enum Verbosity {
        /** Messages at INFO level and above. */
        DEFAULT,
        /** Every message, and the stack traces of errors. */
        FULL
    }

    private SystemState(final Reader in, final PrintStream out, final PrintStream err, final String[] args) {
        // Wrapped only when needed, so a reader that is already buffered is not buffered twice;
        // readLine needs a BufferedReader.
        this.in = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        this.out = out;
        this.err = err;
        // Copied here and again in args(), so no caller can change the arguments another caller
        // sees.
        this.args = args.clone();
        this.verbosity = Verbosity.DEFAULT;
    }

    /**
     * @param out the standard output
     * @param err the standard error
     * @param args the program's arguments
     * @return the state, reading the process's standard input
     */
    public static SystemState using(final PrintStream out, final PrintStream err, final String... args) {
        return using(new InputStreamReader(System.in), out, err, args);
    }

    /**
     * @param in the standard input
     * @param out the standard output
     * @param err the standard error
     * @param args the program's arguments
     * @return the state, which becomes the program's instance
     */
    public static SystemState using(final Reader in, final PrintStream out, final PrintStream err, final String... args) {
        final SystemState state = new SystemState(in, out, err, args);
        // Each new state replaces the instance, which the web entry point reads later through
        // getInstance.
        instance = state;
        return state;
    }

    /**
     * @return the state made last, or {@code null} if none is made yet
     */
    public static SystemState getInstance() {
        return instance;
    }

    /**
     * @return the program's arguments
     */
    public String[] args() {
        return args.clone();
    }

    /**
     * @return the clock the program's events are timed by
     */
    public Clock clock() {
        return CLOCK;
    }

    /**
     * The console the user answers on: the terminal when the program runs on one with the
     * process's standard streams, else the standard input and output of this state.
     *
     * @return the console
     */
    public synchronized Console console() {
        // Made once, under this state's lock, so threads that ask at the same time share one
        // console.
        if (console == null) {
            // Only a state writing to the process's own standard output may use the terminal. A
            // state over other streams always gets a StreamConsole, and so does a null from
            // Console.instance().
            final Console terminal = out == System.out ? Console.instance() : null;
            console = terminal != null ? terminal : new StreamConsole(in, out);
        }
        return console;
    }

    /**
     * @return the standard error
     */
    public PrintStream err() {
        return err;
    }

    /**
     * @return the file system the program's paths are in
     */
    public FileSystem fileSystem() {
        return FileSystems.getDefault();
    }

    /**
     * @return the environment variables
     */
    public Map<String, String> getenv() {
        return System.getenv();
    }

    /**
     * @param first the first part of the path
     * @param more the further parts of the path
     * @return the path in the program's file system
     */
    public Path getPath(final String first, final String... more) {
        return fileSystem().getPath(first, more);
    }

    /**
     * @param uri the location of a file
     * @return the path of the file
     */
    public Path getPath(final URI uri) {
        // Resolved by the provider of the URI's scheme, not through fileSystem().
        return Paths.get(uri);
    }

    /**
     * @return the system properties
     */
    public Properties getProperties() {
        return System.getProperties();
    }

    /**
     * @param name the name of a system property
     * @return the property's value, or {@code null}
     */
    public String getProperty(final String name) {
        return System.getProperty(name);
    }

    /**
     * @return how much the program reports
     */
    public Verbosity getVerbosity() {
        return verbosity;
    }

    /**
     * @return the standard input
     */
    public BufferedReader in() {
        return in;
    }

    /**
     * @return the standard output
     */
    public PrintStream out() {
        return out;
    }

    /**
     * @return the secrets of the program
     */
    public Secrets secrets() {
        return Secrets.getInstance();
    }

    /**
     * @param verbosity how much the program reports from now on
     */
    public void setVerbosity(final Verbosity verbosity) {
        this.verbosity = verbosity;
    }

    @Override
    public String toString() {
        return "SystemState [verbosity=" + verbosity + "]";
    }

    private final String[] args;
    /**
     * Made on first use by console(), and guarded by this state's lock.
     */
    private Console console;
    private final PrintStream err;
    private final BufferedReader in;
    private final PrintStream out;
    /**
     * Volatile, so a verbosity set on one thread is seen by the sink reading it for each message
     * on others.
     */
    private volatile Verbosity verbosity;

    /**
     * One clock shared by every state.
     */
    private static final Clock CLOCK = Clock.systemDefaultZone();
    private static volatile SystemState instance;

    /**
     * A console over a standard input and output, used when there is no terminal. Secrets are read
     * as plain lines.
     */
    private static final class StreamConsole extends Console {

        private StreamConsole(final BufferedReader in, final PrintStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public Console append(final String text) throws IOException {
            out.print(text);
            out.flush();
            return this;
        }

        @Override
        public void format(final String text) {
            out.print(text);
            out.flush();
        }

        @Override
        public Console format(final String fmt, final Object... args) {
            out.format(fmt, args);
            out.flush();
            return this;
        }

        @Override
        public Console printf(final String fmt, final Object... args) {
            // Same as format: the text is formatted, written and flushed.
            return format(fmt, args);
        }

        @Override
        public String readLine(final String prompt) {
            out.print(prompt);
            out.flush();
            try {
                return in.readLine();
            } catch (final IOException e) {
                // An input that can't be read answers null, the same as end of input.
                return null;
            }
        }

        @Override
        public char[] readPassword(final String prompt) throws IOException {
            out.print(prompt);
            out.flush();
            final String line = in.readLine();
            // The answer is read as a plain line, with nothing hidden. End of input gives null,
            // not an empty array.
            return line == null ? null : line.toCharArray();
        }

        private final BufferedReader in;
        private final PrintStream out;
    }
}
