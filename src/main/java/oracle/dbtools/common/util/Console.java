package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The interactive console of the command line: text is printed to it and answers are read from
 * it, passwords without echo. Subclasses may wrap another console.
 */
public class Console implements PrintTrait, PrintToCommandLine {
    /**
     * For subclasses, which override every method.
     */
    protected Console() {
        // The console field is null here, so any method a subclass does not override fails when
        // called.
        this(null);
    }

    private Console(final java.io.Console console) {
        this.console = console;
    }

    /**
     * @return the console of this process, or {@code null} when the process has none (for
     *         example when its input or output is redirected).
     */
    public static Console instance() {
        final java.io.Console console = System.console();
        // Callers get null rather than a Console when there is no console and must check for it
        // before use.
        return console == null ? null : new Console(console);
    }

    @Override
    public Console append(final String text) throws IOException {
        final PrintWriter writer = console.writer();
        writer.print(text);
        // Flushing makes text without a line ending, such as a prompt, appear at once.
        writer.flush();
        return this;
    }

    /**
     * Prints the format string, which takes no arguments (but may hold {@code %n}).
     */
    public void format(final String text) {
        // With an empty argument array, any specifier other than %n or %% makes the call throw for
        // lack of an argument.
        format(text, new Object[0]);
    }

    /**
     * Prints the arguments formatted by the format string, see
     * {@link java.util.Formatter}.
     *
     * @return this
     */
    public Console format(final String fmt, final Object... args) {
        console.format(fmt, args);
        console.flush();
        return this;
    }

    /**
     * Same as {@link #format(String, Object...)}.
     *
     * @return this
     */
    public Console printf(final String fmt, final Object... args) {
        return format(fmt, args);
    }

    @Override
    public void printToCommandLine(final String text) throws IOException {
        println(text);
    }

    /**
     * Shows the prompt and reads a line of text.
     *
     * @return the line read, without its line terminator, or {@code null} at the end of the input
     */
    public String readLine(final String prompt) {
        // The prompt goes through %s, so any % it holds is printed as is and not read as a format.
        return console.readLine("%s", prompt);
    }

    /**
     * Shows the prompt and reads a password, without echoing it.
     *
     * @return the password read, or {@code null} at the end of the input
     */
    public char[] readPassword(final String prompt) throws IOException {
        // The prompt is passed as an argument for the same reason as in readLine. The caller owns
        // the returned array.
        return console.readPassword("%s", prompt);
    }

    private final java.io.Console console;
}
