/*
 * Holds a command's title, identifier and one argument, and writes them as a JSON object whose
 * arguments array has exactly that one string.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A command the client runs by sending it back with workspace/executeCommand.
 */
public class Command implements Jsonable {
	public final String title;
	public final String command;
	public final String argument;

	public Command(String title, String command, String argument) {
		this.title = title;
		this.command = command;
		this.argument = argument;
	}

	@Override
	public String toJson() {
		// Each text goes through Util.sugarcoatText before it is put between quotes.
		return "{\"title\":\"" + Util.sugarcoatText(title) + "\",\"command\":\"" + Util.sugarcoatText(command)
				+ "\",\"arguments\":[\"" + Util.sugarcoatText(argument) + "\"]}";
	}
}
