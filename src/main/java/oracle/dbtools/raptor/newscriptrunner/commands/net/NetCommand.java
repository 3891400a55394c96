package oracle.dbtools.raptor.newscriptrunner.commands.net;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Keeps net entries (see {@link NetEntries}).
 */
public class NetCommand {

	private NetCommand() {
	}

	/**
	 * Keeps the URL under the name. An existing entry is replaced unless the overwrite setting
	 * (SET NET OVERWRITE) is OFF; with report, what was done is written.
	 */
	public static void add(ScriptRunnerContext ctx, String overwrite, String name, String url, boolean report) {
		// Without a name or URL nothing is kept or reported.
		if (name == null || url == null) {
			return;
		}
		// Only OFF, in any case, keeps the entry; a null or other setting replaces it.
		if (NetEntries.contains(name) && "OFF".equalsIgnoreCase(overwrite)) {
			return;
		}
		NetEntries.put(name, url);
		if (report) {
			SQLPLUSUtil.report(ctx, "Net entry " + name + " saved");
		}
	}
}
