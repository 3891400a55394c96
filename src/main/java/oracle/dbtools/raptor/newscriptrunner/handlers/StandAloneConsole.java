package oracle.dbtools.raptor.newscriptrunner.handlers;

import java.io.Console;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The terminal of a program started from the command line. A program without one (a server, a
 * redirected run) is never asked anything: its reads give null.
 */
final class StandAloneConsole {

	private StandAloneConsole() {
	}

	/**
	 * Shows the prompt in the script output and reads one line, hidden when hide is true.
	 */
	static String readLine(ScriptRunnerContext ctx, String prompt, boolean hide) {
		// System.console() is null when the process has no terminal, for example when input or
		// output is redirected. Every reader then gets null and nothing waits.
		Console console = System.console();
		if (console == null) {
			return null;
		}
		if (hide) {
			// The "%s" format prints a prompt containing '%' as it is, instead of reading it as a
			// format. readPassword and readLine both return null at end of input.
			char[] value = console.readPassword("%s", prompt);
			return value == null ? null : new String(value);
		}
		return console.readLine("%s", prompt);
	}
}
