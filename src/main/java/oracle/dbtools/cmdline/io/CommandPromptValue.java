package oracle.dbtools.cmdline.io;

/**
 * The answer to a {@link CommandPrompt}.
 *
 * @param <T> the type of the answer
 */
public final class CommandPromptValue<T> {

    CommandPromptValue(final CommandPrompt<T> prompt, final T value) {
        this.prompt = prompt;
        this.value = value;
    }

    /**
     * @return the answer, or {@code null} if the input ended before one was given and the prompt
     *         has no default
     */
    public T get() {
        return value;
    }

    /**
     * @return the prompt answered
     */
    public CommandPrompt<T> prompt() {
        return prompt;
    }

    @Override
    public String toString() {
        // Secure answers show a fixed mask, so neither the value nor its length appears.
        return prompt.isSecure() ? prompt.name() + "=******" : prompt.name() + "=" + value;
    }

    private final CommandPrompt<T> prompt;
    private final T value;
}
