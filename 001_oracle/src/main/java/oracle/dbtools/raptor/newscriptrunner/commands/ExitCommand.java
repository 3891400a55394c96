package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * EXIT|QUIT [SUCCESS|FAILURE|WARNING|n] [COMMIT|ROLLBACK]: ends the script. Work not committed
 * is committed, unless ROLLBACK is given; the exit code is kept in the context.
 */
public class ExitCommand extends CommandListener {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = cmd.getSql().trim().toUpperCase(Locale.US).split("\\s+");
		int code = 0;
		boolean rollback = false;
		for (int i = 1; i < words.length; i++) {
			String word = words[i];
			if (word.startsWith("SUCC")) {
				code = 0;
			} else if (word.startsWith("FAIL")) {
				code = 1;
			} else if (word.startsWith("WARN")) {
				code = 2;
			} else if (word.startsWith("ROLLBACK")) {
				rollback = true;
			} else if (!word.startsWith("COMMIT")) {
				try {
					code = Integer.parseInt(word);
				} catch (NumberFormatException e) {
					String value = ctx.getMap().get(word.replaceFirst("^[&:]+", ""));
					try {
						code = value == null ? 1 : Integer.parseInt(value.trim());
					} catch (NumberFormatException e2) {
						code = 1;
					}
				}
			}
		}
		if (conn != null) {
			try {
				if (!conn.isClosed() && !conn.getAutoCommit()) {
					if (rollback) {
						conn.rollback();
					} else {
						SQLPLUSUtil.commitConnection(conn);
					}
				}
			} catch (SQLException e) {
				SQLPLUSUtil.report(ctx, e.getLocalizedMessage());
			}
		}
		ctx.putProperty(ScriptRunnerContext.EXIT_INT, code);
		ctx.setExited(true);
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
}
