package oracle.dbtools.cmdline.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.Flushable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Optional;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.PrintToCommandLine;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Asks the user {@link CommandPrompt questions} and shows messages. Answers come from a recording
 * when it holds them, else from the interactive console, else from the lines of a text input.
 * Secrets are read without echo on the interactive console, and a secret that will be kept is
 * asked for twice there.
 */
public class CommandConsole implements PrintToCommandLine {

    private CommandConsole(final Secrets secrets, final CommandConsoleRecording recording, final Console console, final BufferedReader in, final PrintTrait out) {
        this.secrets = secrets;
        this.recording = recording;
        this.console = console;
        this.in = in;
        this.out = out;
    }

    /**
     * @param recording the recorded answers
     * @return a console that answers from the recording and writes to standard output
     */
    public static CommandConsole using(final CommandConsoleRecording recording) {
        return new CommandConsole(recording.secrets(), recording, null, null, printTrait(System.out));
    }

    /**
     * @param secrets decrypts secrets
     * @param console the interactive console
     * @return a console that asks on the interactive console
     */
    public static CommandConsole using(final Secrets secrets, final Console console) {
        return new CommandConsole(secrets, null, console, null, console);
    }

    /**
     * @param secrets decrypts secrets
     * @param in the answers, one a line
     * @param out where questions and messages are written
     * @return a console that reads its answers from the input
     */
    public static CommandConsole using(final Secrets secrets, final Reader in, final Appendable out) {
        return using(secrets, in, printTrait(out));
    }

    /**
     * @param secrets decrypts secrets
     * @param in the answers, one a line
     * @param out where questions and messages are written
     * @return a console that reads its answers from the input
     */
    public static CommandConsole using(final Secrets secrets, final Reader in, final PrintTrait out) {
        final BufferedReader lines = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        return new CommandConsole(secrets, null, null, lines, out);
    }

    /**
     * @param secrets decrypts secrets
     * @param input the answers, one a line
     * @return a console that reads its answers from the text and writes to standard output
     */
    public static CommandConsole using(final Secrets secrets, final String input) {
        return using(secrets, new StringReader(input), System.out);
    }

    /**
     * Gets the answer to a prompt, asking it unless a recording holds the answer. An empty answer
     * takes the prompt's default.
     *
     * @param prompt the question
     * @param <T> the type of the answer
     * @return the answer
     * @throws IOException if the answer cannot be read
     */
    public <T> CommandPromptValue<T> get(final CommandPrompt<T> prompt) throws IOException {
        final Optional<String> recorded = recording == null ? Optional.empty() : recording.answer(prompt);
        if (recorded.isPresent()) {
            return value(prompt, recorded.get());
        }
        final Object answer = prompt.isSecure() ? secret(prompt) : readLine(question(prompt));
        // Once the input has ended, a question without a default can never be answered
        if (answer == null && prompt.defaultValue() == null) {
            throw new EOFException(CommandMessages.format("CONSOLE_END_OF_INPUT", prompt.prompt()));
        }
        if (prompt.isSecure() && (answer == null || ((char[]) answer).length == 0) && prompt.defaultValue() != null) {
            return new CommandPromptValue<>(prompt, prompt.defaultValue());
        }
        return prompt.isSecure() ? new CommandPromptValue<>(prompt, prompt.type().cast(answer)) : value(prompt, (String) answer);
    }

    /**
     * @return a builder holding this console's settings
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * Writes a message and ends the line.
     *
     * @param message the message
     * @throws IOException if the output cannot be written
     */
    public void println(final Translatable message) throws IOException {
        println(message.toString());
    }

    /**
     * Writes a line of text.
     *
     * @param text the text
     * @throws IOException if the output cannot be written
     */
    public void println(final String text) throws IOException {
        write(text + NEW_LINE);
    }

    @Override
    public void printToCommandLine(final String text) throws IOException {
        println(text);
    }

    /**
     * @return the secrets in use
     */
    public Secrets secrets() {
        return secrets;
    }

    private void write(final String text) throws IOException {
        out.append(text);
    }

    /**
     * @param out a stream of characters
     * @return the stream as a {@link PrintTrait}, flushed after each text when it can be
     */
    private static PrintTrait printTrait(final Appendable out) {
        return new PrintTrait() {
            @Override
            public PrintTrait append(final String text) throws IOException {
                out.append(text);
                if (out instanceof Flushable) {
                    ((Flushable) out).flush();
                }
                return this;
            }
        };
    }

    private String question(final CommandPrompt<?> prompt) {
        final StringBuilder question = new StringBuilder(String.valueOf(prompt.prompt()));
        final Object defaultValue = prompt.defaultValue();
        if (defaultValue != null && !prompt.isSecure()) {
            question.append(" [").append(defaultValue).append(']');
        }
        final String text = question.toString().trim();
        return text.endsWith(":") || text.endsWith("?") ? question.append(' ').toString() : question.append(": ").toString();
    }

    private String readLine(final String question) throws IOException {
        if (console != null) {
            return console.readLine(question);
        }
        if (in == null) {
            return null;
        }
        write(question);
        return in.readLine();
    }

    private char[] readSecret(final String question) throws IOException {
        if (console != null) {
            return console.readPassword(question);
        }
        final String line = readLine(question);
        return line == null ? null : line.toCharArray();
    }

    /**
     * On the interactive console a secret that will be kept is asked for until it is given twice
     * the same, and not empty. Elsewhere it is read once.
     */
    private char[] secret(final CommandPrompt<?> prompt) throws IOException {
        final String question = question(prompt);
        if (console == null || prompt.kind() != CommandPrompt.Kind.STORED_PASSWORD) {
            return readSecret(question);
        }
        while (true) {
            final char[] secret = readSecret(question);
            if (secret == null) {
                return null;
            }
            if (secret.length == 0) {
                println(CommandMessages.getString("CONSOLE_PASSWORD_EMPTY"));
                continue;
            }
            final char[] confirmed = readSecret(CommandMessages.getString("CONSOLE_CONFIRM_PASSWORD") + " ");
            final boolean same = Arrays.equals(secret, confirmed);
            if (confirmed != null) {
                Arrays.fill(confirmed, ' ');
            }
            if (same) {
                return secret;
            }
            Arrays.fill(secret, ' ');
            println(CommandMessages.getString("CONSOLE_PASSWORD_DOES_NOT_MATCH"));
        }
    }

    private <T> CommandPromptValue<T> value(final CommandPrompt<T> prompt, final String text) {
        if (text == null || text.trim().isEmpty()) {
            if (prompt.defaultValue() != null || text == null) {
                return new CommandPromptValue<>(prompt, prompt.defaultValue());
            }
        }
        final Class<T> type = prompt.type();
        if (String.class == type) {
            return new CommandPromptValue<>(prompt, type.cast(text));
        }
        if (char[].class == type) {
            return new CommandPromptValue<>(prompt, type.cast(text.toCharArray()));
        }
        return new CommandPromptValue<>(prompt, PrimitiveTypes.valueOf(text.trim(), type));
    }

    private final Console console;
    private final BufferedReader in;
    private final PrintTrait out;
    private final CommandConsoleRecording recording;
    private final Secrets secrets;

    private static final String NEW_LINE = "\n";

    /**
     * Builds a {@link CommandConsole} from another one's settings.
     */
    public static final class Builder {

        private Builder(final CommandConsole console) {
            this.secrets = console.secrets;
            this.recording = console.recording;
            this.console = console.console;
            this.in = console.in;
            this.out = console.out;
        }

        public CommandConsole build() {
            return new CommandConsole(secrets, recording, console, in, out);
        }

        /**
         * @param out where questions and messages are written
         * @return this builder
         */
        public Builder output(final PrintTrait out) {
            this.out = out;
            return this;
        }

        private final Console console;
        private final BufferedReader in;
        private PrintTrait out;
        private final CommandConsoleRecording recording;
        private final Secrets secrets;
    }
}
