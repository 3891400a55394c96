package oracle.dbtools.cmdline;

import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.util.Console;

/**
 * A question on the console whose answer must be one of a few fixed choices. An empty answer, or
 * the end of input, takes the default choice.
 */
public class PromptLegacy {

    private PromptLegacy(final String messageId, final String defaultChoice, final List<String> choices) {
        this.messageId = messageId;
        this.defaultChoice = defaultChoice;
        this.choices = choices;
    }

    /**
     * @param messageId the key of the question in {@link CommandMessages}; the question is given
     *        the default choice as its argument
     * @param defaultChoice the choice taken for an empty answer
     * @param choices the answers accepted
     * @return the prompt
     */
    public static PromptLegacy prompt(final String messageId, final String defaultChoice, final String... choices) {
        return new PromptLegacy(messageId, defaultChoice, Arrays.asList(choices));
    }

    /**
     * Asks the question until one of the choices is given.
     *
     * @param console the console to ask on
     * @return the choice given
     */
    public String prompt(final Console console) {
        final String question = CommandMessages.format(messageId, defaultChoice);
        while (true) {
            final String answer = console.readLine(question);
            if (answer == null || answer.trim().isEmpty()) {
                return defaultChoice;
            }
            final String choice = answer.trim();
            if (choices.contains(choice)) {
                return choice;
            }
            console.printf("%s%n", CommandMessages.getString("ERR_INVALID_VALUE"));
        }
    }

    private final List<String> choices;
    private final String defaultChoice;
    private final String messageId;
}
