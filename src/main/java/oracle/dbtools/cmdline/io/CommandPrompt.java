package oracle.dbtools.cmdline.io;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question asked on the {@link CommandConsole}. The prompt's name identifies the answer in a
 * recording of answers, so an automated run can answer it without asking.
 *
 * @param <T> the type of the answer
 */
public final class CommandPrompt<T> {

    /**
     * How the answer is read.
     */
    enum Kind {
        /** Read as plain text. */
        TEXT,
        /** A secret that is kept: read without echo, then once more to confirm it. */
        STORED_PASSWORD,
        /** A secret used at once and not kept: read without echo once. */
        USED_PASSWORD
    }

    /**
     * All fields come from a Builder or a factory method; kind is fixed there and cannot be
     * changed later.
     */
    private CommandPrompt(final String name, final Translatable prompt, final Class<T> type, final T defaultValue, final Kind kind) {
        this.name = name;
        this.prompt = prompt;
        this.type = type;
        this.defaultValue = defaultValue;
        this.kind = kind;
    }

    /**
     * @param name the name of the answer
     * @param prompt the question
     * @param type the type of the answer
     * @param <T> the type of the answer
     * @return a builder for a plain text prompt
     */
    public static <T> Builder<T> builder(final String name, final Translatable prompt, final Class<T> type) {
        // Always a TEXT prompt with no default; only storedPassword and usedPassword create a
        // secure kind.
        return new Builder<>(name, prompt, type, null, Kind.TEXT);
    }

    /**
     * @param name the name of the answer
     * @param prompt the question
     * @return a prompt for a line of text
     */
    public static CommandPrompt<String> prompt(final String name, final Translatable prompt) {
        return builder(name, prompt, String.class).build();
    }

    /**
     * @param name the name of the secret
     * @param prompt the question
     * @return a prompt for a secret that will be kept, so it is asked for twice
     */
    public static CommandPrompt<char[]> storedPassword(final String name, final Translatable prompt) {
        // Uses the private Builder constructor because builder() always gives TEXT.
        return new Builder<>(name, prompt, char[].class, null, Kind.STORED_PASSWORD).build();
    }

    /**
     * @param name the name of the secret
     * @param prompt the question
     * @return a prompt for a secret that is only used, so it is asked for once
     */
    public static CommandPrompt<char[]> usedPassword(final String name, final Translatable prompt) {
        return new Builder<>(name, prompt, char[].class, null, Kind.USED_PASSWORD).build();
    }

    /**
     * @return the answer taken when none is given, or {@code null}
     */
    public T defaultValue() {
        return defaultValue;
    }

    /**
     * @return whether the answer is a secret, read without echo
     */
    public boolean isSecure() {
        // Both password kinds count as secure, so recorded answers are decrypted and
        // CommandPromptValue masks the value.
        return kind != Kind.TEXT;
    }

    /**
     * @return a builder holding this prompt's definition
     */
    public Builder<T> modify() {
        // Copies the kind too, so a changed password prompt stays secure; only the question and
        // the default can be changed.
        return new Builder<>(name, prompt, type, defaultValue, kind);
    }

    /**
     * @return the name of the answer
     */
    public String name() {
        return name;
    }

    /**
     * @return the question
     */
    public Translatable prompt() {
        return prompt;
    }

    @Override
    public String toString() {
        // Leaves out the default value and the question.
        return "CommandPrompt [name=" + name + ", type=" + type.getSimpleName() + ", kind=" + kind + "]";
    }

    /**
     * @return the type of the answer
     */
    public Class<T> type() {
        return type;
    }

    Kind kind() {
        return kind;
    }

    private final T defaultValue;
    private final Kind kind;
    private final String name;
    private final Translatable prompt;
    private final Class<T> type;

    /**
     * Builds a {@link CommandPrompt}.
     *
     * @param <T> the type of the answer
     */
    public static final class Builder<T> {

        private Builder(final String name, final Translatable prompt, final Class<T> type, final T defaultValue, final Kind kind) {
            this.name = name;
            this.prompt = prompt;
            this.type = type;
            this.defaultValue = defaultValue;
            this.kind = kind;
        }

        public CommandPrompt<T> build() {
            return new CommandPrompt<>(name, prompt, type, defaultValue, kind);
        }

        /**
         * A null value means the prompt has no default.
         */
        public Builder<T> defaultValue(final T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder<T> prompt(final Translatable prompt) {
            this.prompt = prompt;
            return this;
        }

        private T defaultValue;
        private final Kind kind;
        private final String name;
        private Translatable prompt;
        private final Class<T> type;
    }
}
