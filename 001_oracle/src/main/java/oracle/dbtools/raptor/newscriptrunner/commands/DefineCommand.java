package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * DEF[INE] [name [= value]] and UNDEF[INE] name...: the substitution variables. Names are kept
 * upper case.
 */
public class DefineCommand extends CommandListener {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String text = cmd.getSql().trim();
		String[] words = text.split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		if (words[0].toUpperCase(Locale.US).startsWith("UNDEF")) {
			for (String name : rest.split("\\s+")) {
				if (!name.isEmpty()) {
					ctx.getMap().remove(name.toUpperCase(Locale.US));
				}
			}
			return true;
		}
		if (rest.isEmpty()) {
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(ctx.getMap()).entrySet()) {
				if (entry.getValue() != null) {
					ctx.write(line(entry.getKey(), entry.getValue()) + "\n");
				}
			}
			return true;
		}
		int equals = rest.indexOf('=');
		if (equals < 0) {
			String name = rest.split("\\s+")[0].toUpperCase(Locale.US);
			String value = ctx.getMap().get(name);
			if (value == null) {
				SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("DEFINE_UNDEFINED"), name));
			} else {
				ctx.write(line(name, value) + "\n");
			}
			return true;
		}
		String name = rest.substring(0, equals).trim().toUpperCase(Locale.US);
		String value = rest.substring(equals + 1).trim();
		if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			value = value.substring(1, value.length() - 1);
		}
		ctx.getMap().put(name, value);
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	private static String line(String name, String value) {
		return MessageFormat.format(Messages.getString("DEFINE_LINE"), name, value, "CHAR");
	}
}
