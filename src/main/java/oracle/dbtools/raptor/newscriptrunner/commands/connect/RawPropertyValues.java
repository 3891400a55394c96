package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The option values of a parsed CONNECT command, by property name, before they become property
 * values.
 */
public class RawPropertyValues {

	private final ParsedCommand parsedCommand;

	/**
	 * Instances come only from create.
	 */
	private RawPropertyValues(ParsedCommand parsedCommand) {
		this.parsedCommand = parsedCommand;
	}

	public static RawPropertyValues create(ParsedCommand parsedCommand) {
		return new RawPropertyValues(parsedCommand);
	}

	/**
	 * The value of the option: a String, TRUE for a flag given, or null when not given.
	 */
	public Object get(String propertyName) {
		// TextId ignores case, so get("user") finds the USER option.
		return parsedCommand.getOptionValue(new TextId(propertyName));
	}
}
