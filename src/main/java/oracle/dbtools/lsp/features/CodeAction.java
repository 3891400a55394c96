/*
 * Writes a titled action, the diagnostics it addresses and the command that runs it as one JSON
 * object.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * An action offered for a range, run through its command.
 */
public class CodeAction implements Jsonable {
	public final String title;
	public final Diagnostics[] diagnostics;
	public final Command command;

	public CodeAction(String title, Diagnostics[] diagnostics, Command command) {
		this.title = title;
		this.diagnostics = diagnostics;
		this.command = command;
	}

	@Override
	public String toJson() {
		// The title is escaped with Util.sugarcoatText; diagnostics are comma-joined, so an empty
		// array gives [].
		StringBuilder sb = new StringBuilder("{\"title\":\"" + Util.sugarcoatText(title) + "\",\"diagnostics\":[");
		for (int i = 0; i < diagnostics.length; i++) {
			sb.append(i == 0 ? "" : ",").append(diagnostics[i].toJson());
		}
		// The command's own JSON is embedded as a nested object.
		return sb.append("],\"command\":").append(command.toJson()).append("}").toString();
	}
}
