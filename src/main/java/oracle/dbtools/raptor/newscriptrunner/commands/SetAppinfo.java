package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET APPINFO: with APPINFO on, the module of the database session names the script that runs,
 * for example "01@ install.sql".
 */
public class SetAppinfo {

	private SetAppinfo() {
	}

	/**
	 * Registers the script and its nesting depth as the module of the session, when APPINFO is on
	 * and the connection is to the Oracle database.
	 */
	public static void setAppinfo(ScriptRunnerContext ctx, Connection conn, String scriptName, int depth) {
		// Nothing happens without a connection, with a non-Oracle connection, or when APPINFO is
		// off or unset.
		if (!Boolean.TRUE.equals(ctx.getProperty(ScriptRunnerContext.APPINFO)) || conn == null
				|| !ConnectionResolver.isOracle(conn)) {
			return;
		}
		// The depth is padded to two digits: depth 1 and install.sql give "01@ install.sql".
		String module = String.format("%02d@ %s", depth, scriptName);
		// Cut to 48 characters, so only the start of a long script path is kept.
		if (module.length() > 48) {
			module = module.substring(0, 48);
		}
		// Runs only when the lock is obtained; otherwise the module is left as it was.
		if (LockManager.lock(conn)) {
			try (CallableStatement call = conn.prepareCall("begin dbms_application_info.set_module(?, null); end;")) {
				call.setString(1, module);
				call.execute();
			} catch (SQLException e) {
				// A failure is only logged, so the script goes on.
				Logger.getLogger(SetAppinfo.class.getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			} finally {
				LockManager.unlock(conn);
			}
		}
	}
}
