package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.cmdline.annotations.Command;

/**
 * Raised when the command line given to a command does not fit the options and arguments its
 * {@link Command} declares.
 */
public class CommandException extends IllegalArgumentException {

    /**
     * What is wrong with the command line. Each reason's name is the key of its message, which
     * takes the name of the option or argument concerned.
     */
    public enum Reason {
        ARRAY_ARGUMENT_NOT_LAST,
        MISSING_ARGUMENT_VALUE,
        MISSING_OPTION_VALUE,
        UNKNOWN_OPTION;

        /**
         * @param parameterName the option or argument concerned
         * @return the message for the user
         */
        public String format(final String parameterName) {
            return CommandMessages.format(name(), parameterName);
        }
    }

    private CommandException(final Command command, final Reason reason, final String parameterName) {
        // The message is the command name, a colon and a space, then the reason's text with the
        // option or argument filled in, so it reads "name: text".
        super(command.name() + ": " + reason.format(parameterName));
        this.command = command;
        this.reason = reason;
        this.parameterName = parameterName;
    }

    /**
     * @param command the command whose command line is wrong
     * @param reason what is wrong
     * @param parameterName the option or argument concerned
     * @return the exception to throw
     */
    public static CommandException reason(final Command command, final Reason reason, final String parameterName) {
        // This factory is the only way to build the exception, because the constructor is private.
        return new CommandException(command, reason, parameterName);
    }

    /**
     * @return the command whose command line is wrong
     */
    public Command command() {
        return command;
    }

    /**
     * @return the option or argument concerned
     */
    public String parameterName() {
        return parameterName;
    }

    /**
     * @return what is wrong
     */
    public Reason reason() {
        return reason;
    }

    /**
     * Because the command is transient it is not serialized, so command() returns null after
     * deserialization while reason and parameterName keep their values.
     */
    private final transient Command command;
    private final String parameterName;
    private final Reason reason;

    private static final long serialVersionUID = 4721587630174468325L;
}
