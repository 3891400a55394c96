package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The base of a command that changes the connection of a script runner context.
 */
public abstract class AbstractConnectionProcessor {

	protected final ScriptRunnerContext ctx;

	protected final ISQLCommand cmd;

	/**
	 * The output stream of the context, for scripts the command runs.
	 */
	protected final BufferedOutputStream out;

	protected AbstractConnectionProcessor(ScriptRunnerContext ctx, ISQLCommand cmd) {
		this.ctx = ctx;
		this.cmd = cmd;
		this.out = ctx.getOutputStream();
	}

	/**
	 * Ends a connection that is being replaced, through the disconnector of its connector type
	 * when there is one. The base connection, which the host handed in, stays open.
	 */
	protected void disposeConnection(Connection connection, Disconnector disconnector) {
		// Compared by identity: neither null nor the host's base connection is ever closed here.
		if (connection == null || connection == ctx.getBaseConnection()) {
			return;
		}
		// With a disconnector, it alone ends the connection; close is not called here as well.
		if (disconnector != null) {
			disconnector.disconnect();
		} else {
			try {
				if (!connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
				// A failed close is logged, not thrown, so the replacement goes on.
				Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}
}
