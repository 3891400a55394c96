package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.common.secrets.Secrets;

/**
 * Answers to console prompts recorded ahead of an automated run ({@code --automated FILE}). The
 * file holds one {@code name=answer} line per prompt, in the properties file format. Answers to
 * secret prompts may be stored encrypted, and are decrypted when they are used.
 */
public final class CommandConsoleRecording {

    private CommandConsoleRecording(final Secrets secrets, final Values values) {
        this.secrets = secrets;
        this.values = values;
    }

    /**
     * @param secrets decrypts the recorded secrets
     * @param recording the file holding the answers
     * @return the answers in the file
     * @throws IOException if the file cannot be read
     */
    public static CommandConsoleRecording read(final Secrets secrets, final Path recording) throws IOException {
        final Properties answers = new Properties();
        // Files.newBufferedReader reads UTF-8, so answers need not be escaped as they would be for
        // Properties.load from a byte stream, which reads ISO-8859-1.
        try (Reader in = Files.newBufferedReader(recording)) {
            answers.load(in);
        }
        final Values.Builder values = Values.builder();
        // Each name is seen once; when the file repeats a name, Properties.load keeps its last
        // line.
        for (final String name : answers.stringPropertyNames()) {
            values.add(name, answers.getProperty(name));
        }
        return new CommandConsoleRecording(secrets, values.build());
    }

    /**
     * @param prompt a prompt
     * @return the recorded answer to the prompt, decrypted if the prompt asks for a secret
     * @throws IOException if a recorded secret cannot be decrypted
     */
    Optional<String> answer(final CommandPrompt<?> prompt) throws IOException {
        final Optional<String> answer = values.get(prompt.name());
        // Secrets are decrypted on each call, not when the file is read, so a bad secret fails
        // only when its prompt is asked.
        if (answer.isPresent() && prompt.isSecure()) {
            return Optional.of(String.valueOf(secrets.decrypt(answer.get())));
        }
        return answer;
    }

    /**
     * @return the secrets in use
     */
    Secrets secrets() {
        return secrets;
    }

    /**
     * @return the recorded answers
     */
    public Values values() {
        return values;
    }

    private final Secrets secrets;
    private final Values values;
}
