package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * WHENEVER SQLERROR|OSERROR EXIT [SUCCESS|FAILURE|WARNING|n|SQL.SQLCODE] [COMMIT|ROLLBACK] or
 * CONTINUE [COMMIT|ROLLBACK|NONE]: what the runner does when a later command fails. The choice is
 * kept as the SQL or OS error mode of the context (see {@link SQLPLUSUtil#doWhenever}).
 */
public class WheneverCommand extends CommandListener {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = cmd.getSql().trim().toUpperCase(Locale.US).split("\\s+");
		if (words.length < 3 || !(words[1].startsWith("SQLERR") || words[1].startsWith("OSERR"))) {
			SQLPLUSUtil.report(ctx, Messages.getString("WHENEVER_USAGE"));
			return true;
		}
		boolean sqlError = words[1].startsWith("SQLERR");
		String prefix = sqlError ? SQLPLUSUtil.WHENEVER_SQLERROR : SQLPLUSUtil.WHENEVER_OSERROR;
		int mode;
		String action = null;
		if (words[2].startsWith("CONTINUE")) {
			mode = SQLPLUSUtil.WHENEVER_CONTINUE;
			action = words.length > 3 ? words[3] : "NONE";
		} else if (words[2].equals("EXIT")) {
			mode = SQLPLUSUtil.WHENEVER_EXIT_FAILURE;
			for (int i = 3; i < words.length; i++) {
				String word = words[i];
				if (word.startsWith("SUCC")) {
					mode = SQLPLUSUtil.WHENEVER_EXIT_SUCCESS;
				} else if (word.startsWith("FAIL")) {
					mode = SQLPLUSUtil.WHENEVER_EXIT_FAILURE;
				} else if (word.startsWith("WARN")) {
					mode = SQLPLUSUtil.WHENEVER_EXIT_WARNING;
				} else if (word.equals("SQL.SQLCODE")) {
					mode = SQLPLUSUtil.WHENEVER_EXIT_SQLCODE;
				} else if (word.startsWith("COMMIT") || word.startsWith("ROLLBACK")) {
					action = word.startsWith("COMMIT") ? "COMMIT" : "ROLLBACK";
				} else {
					try {
						ctx.putProperty(prefix + ".value", Integer.valueOf(word));
						mode = SQLPLUSUtil.WHENEVER_EXIT_VALUE;
					} catch (NumberFormatException e) {
						SQLPLUSUtil.report(ctx, Messages.getString("WHENEVER_USAGE"));
						return true;
					}
				}
			}
		} else {
			SQLPLUSUtil.report(ctx, Messages.getString("WHENEVER_USAGE"));
			return true;
		}
		if (sqlError) {
			ctx.setSqlError(mode);
		} else {
			ctx.setOsError(mode);
		}
		ctx.putProperty(prefix + ".action", action);
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
}
