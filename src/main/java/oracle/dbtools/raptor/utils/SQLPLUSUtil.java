package oracle.dbtools.raptor.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Helpers of the SQL*Plus commands: reports, WHENEVER handling, session setup.
 */
public class SQLPLUSUtil {

	/** WHENEVER ... CONTINUE: go on with the next command. */
	public static final int WHENEVER_CONTINUE = 0;
	/** WHENEVER ... EXIT SUCCESS: exit with code 0. */
	public static final int WHENEVER_EXIT_SUCCESS = 1;
	/** WHENEVER ... EXIT [FAILURE]: exit with code 1. */
	public static final int WHENEVER_EXIT_FAILURE = 2;
	/** WHENEVER ... EXIT WARNING: exit with code 2. */
	public static final int WHENEVER_EXIT_WARNING = 3;
	/** WHENEVER SQLERROR EXIT SQL.SQLCODE: exit with the error code of the database. */
	public static final int WHENEVER_EXIT_SQLCODE = 4;
	/** WHENEVER ... EXIT n: exit with the code given. */
	public static final int WHENEVER_EXIT_VALUE = 5;

	/** Prefix of the context properties of WHENEVER SQLERROR. */
	public static final String WHENEVER_SQLERROR = "script.runner.whenever.sqlerror";
	/** Prefix of the context properties of WHENEVER OSERROR. */
	public static final String WHENEVER_OSERROR = "script.runner.whenever.oserror";

	/**
	 * volatile, so a name set by one thread is seen by sessions opened on others.
	 */
	private static volatile String productName = "dbtools";

	private SQLPLUSUtil() {
	}

	/**
	 * The name the program gives itself, as the program of its database sessions.
	 */
	public static String getProductName() {
		return productName;
	}

	public static void setProductName(String name) {
		productName = name;
	}

	/**
	 * Writes the message on a line of its own; an empty message writes nothing.
	 */
	public static void report(ScriptRunnerContext ctx, String message) {
		if (message != null && !message.isEmpty()) {
			// A message that already ends in a newline gets no second one.
			ctx.write(message.endsWith("\n") ? message : message + "\n");
		}
	}

	/**
	 * In classic mode only the error itself is shown of a failed connection attempt.
	 */
	public static void classicUrlMessageAdd(List<String> urlMessage, String user, String url, String feedback) {
		// Null or empty feedback adds nothing to the list.
		if (feedback != null && !feedback.isEmpty()) {
			urlMessage.add(feedback + "\n");
		}
	}

	/**
	 * The command with its text trimmed and any trailing ';' dropped.
	 */
	public static ISQLCommand cleanCommand(ISQLCommand cmd) {
		// "select 1 ;" becomes "select 1". Only one trailing ';' is dropped, so ";;" keeps one.
		String sql = cmd.getSql() == null ? "" : cmd.getSql().trim();
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1).trim();
		}
		// When trimming changed nothing, the same object is returned, so callers cannot count on
		// getting a copy.
		if (sql.equals(cmd.getSql())) {
			return cmd;
		}
		// The copy keeps the types, restricted level, line range and original text. Its modified
		// SQL is the cleaned text.
		SQLCommand clean = new SQLCommand(cmd.getStmtType(), cmd.getStmtSubType(), cmd.getResultsType(), cmd.getExecutable(),
				cmd.getRestrictedLevel());
		clean.setSql(sql);
		clean.setSQLOrig(cmd.getSQLOrig());
		clean.setModifiedSQL(sql);
		clean.setStartLine(cmd.getStartLine());
		clean.setEndLine(cmd.getEndLine());
		return clean;
	}

	/**
	 * Commits the work of the connection, unless it commits by itself.
	 */
	public static void commitConnection(Connection conn) {
		try {
			// Nothing is committed with autocommit on or on a null or closed connection. Failures
			// are only logged, so the caller goes on.
			if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Does what WHENEVER SQLERROR (sqlError true) or WHENEVER OSERROR asks after a failed
	 * command: with CONTINUE, commits or rolls back if asked; with EXIT, commits unless ROLLBACK is
	 * asked, keeps the exit code in the context and ends the script.
	 */
	public static void doWhenever(ScriptRunnerContext ctx, ISQLCommand cmd, Connection conn, boolean sqlError) {
		int mode = sqlError ? ctx.getSqlError() : ctx.getOsError();
		String prefix = sqlError ? WHENEVER_SQLERROR : WHENEVER_OSERROR;
		Object action = ctx.getProperty(prefix + ".action");
		// CONTINUE never ends the script. Without COMMIT or ROLLBACK, the transaction is left
		// open.
		if (mode == WHENEVER_CONTINUE) {
			if ("COMMIT".equals(action)) {
				commitConnection(conn);
			} else if ("ROLLBACK".equals(action)) {
				rollback(conn);
			}
			return;
		}
		int code;
		switch (mode) {
		case WHENEVER_EXIT_SUCCESS:
			code = 0;
			break;
		case WHENEVER_EXIT_WARNING:
			code = 2;
			break;
		case WHENEVER_EXIT_SQLCODE:
			Object sqlCode = ctx.getProperty(ScriptRunnerContext.ERR_SQLCODE);
			// A missing or zero SQLCODE exits with 1, so this mode never reports success.
			code = sqlCode instanceof Integer && ((Integer) sqlCode).intValue() != 0 ? ((Integer) sqlCode).intValue() : 1;
			break;
		case WHENEVER_EXIT_VALUE:
			Object value = ctx.getProperty(prefix + ".value");
			// Without an integer stored under ".value", the exit code falls back to 1.
			code = value instanceof Integer ? ((Integer) value).intValue() : 1;
			break;
		// Covers EXIT FAILURE and any mode not listed above.
		default:
			code = 1;
		}
		// On exit, anything but ROLLBACK commits, including when no action was given.
		if ("ROLLBACK".equals(action)) {
			rollback(conn);
		} else {
			commitConnection(conn);
		}
		// The code is kept both as the exit code and as the WHENEVER code, with a flag for the
		// SQLCODE case, before the script is marked exited.
		ctx.putProperty(ScriptRunnerContext.EXIT_INT, code);
		ctx.putProperty(ScriptRunnerContext.EXIT_INT_WHENEVER, code);
		ctx.putProperty(ScriptRunnerContext.EXIT_INT_WHENEVER_WAS_SQLCODE, mode == WHENEVER_EXIT_SQLCODE);
		ctx.setExited(true);
	}

	private static void rollback(Connection conn) {
		try {
			if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sets ECHO, for example off while login scripts run and back afterwards.
	 */
	public static void forceEcho(ScriptRunnerContext ctx, boolean echo, boolean restore) {
		// With restore true, the EXPLICITSETECHO value stays as it was, so a temporary change does
		// not look like a user's SET ECHO.
		ctx.setEcho(echo);
		if (!restore) {
			ctx.putProperty(ScriptRunnerContext.EXPLICITSETECHO, echo);
		}
	}

	/**
	 * True for a JDBC URL of a driver other than Oracle's.
	 */
	public static boolean hasNonOracleStub(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		// Text without the "jdbc:" prefix never counts as a non-Oracle URL.
		return lower.startsWith("jdbc:") && !lower.startsWith("jdbc:oracle:");
	}

	/**
	 * True when the URL names no database: it is missing, or only the "jdbc:driver:" prefix.
	 */
	public static boolean hasUrlStub(String url) {
		if (url == null || url.trim().isEmpty()) {
			return true;
		}
		// "jdbc:mysql:" and "JDBC:oracle" match. "jdbc:oracle:thin:@h" does not, since only one
		// driver word may follow "jdbc:".
		return url.trim().matches("(?i)jdbc:[a-z0-9]+:?");
	}

	public static boolean isConnectionClosed(Connection conn) {
		try {
			// A failure while asking counts as closed.
			return conn == null || conn.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	/**
	 * The first word of the text and the rest after it: "as sysdba" gives {"as", "sysdba"}.
	 */
	public static String[] nextWordAndRest(String text) {
		String trimmed = text == null ? "" : text.trim();
		int space = 0;
		// "  as  sysdba " gives {"as", "sysdba"}. Null or blank text gives {"", ""}.
		while (space < trimmed.length() && !Character.isWhitespace(trimmed.charAt(space))) {
			space++;
		}
		return new String[] { trimmed.substring(0, space), trimmed.substring(space).trim() };
	}

	/**
	 * Applies the NLS settings kept in the context to a new Oracle session.
	 */
	public static void setupNLS(Connection conn, ScriptRunnerContext ctx) {
		Map<String, String> nls = ctx.getNLSMap();
		if (nls == null || nls.isEmpty() || !ConnectionResolver.isOracle(conn)) {
			return;
		}
		for (Map.Entry<String, String> entry : nls.entrySet()) {
			// The key goes unquoted into the statement, so only letters and underscores are
			// accepted. Other keys are skipped.
			if (!entry.getKey().matches("[A-Za-z_]+")) {
				continue;
			}
			try (Statement stmt = conn.createStatement()) {
				// Each setting runs as its own statement, so one rejected value does not stop the
				// rest. Failures are logged at FINE only.
				stmt.execute("alter session set " + entry.getKey() + " = '" + entry.getValue().replace("'", "''") + "'");
			} catch (SQLException e) {
				Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Writes the lines DBMS_OUTPUT holds in an Oracle session.
	 */
	public static void printDbmsOutput(Connection conn, ScriptRunnerContext ctx) {
		if (conn == null || !ConnectionResolver.isOracle(conn)) {
			return;
		}
		// When lock returns false, nothing is read or printed. The lock is released in finally
		// once taken.
		if (LockManager.lock(conn)) {
			try (CallableStatement call = conn.prepareCall("begin dbms_output.get_line(?, ?); end;")) {
				call.registerOutParameter(1, Types.VARCHAR);
				call.registerOutParameter(2, Types.INTEGER);
				StringBuilder sb = new StringBuilder();
				while (true) {
					call.execute();
					// DBMS_OUTPUT.GET_LINE sets a nonzero status when no line is left, which ends
					// the loop.
					if (call.getInt(2) != 0) {
						break;
					}
					String line = call.getString(1);
					// A null line is written as an empty line.
					sb.append(line == null ? "" : line).append('\n');
				}
				if (sb.length() > 0) {
					// An empty buffer writes nothing. Otherwise the lines are followed by one
					// blank line.
					ctx.write(sb.toString() + "\n");
				}
			} catch (SQLException e) {
				Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			} finally {
				LockManager.unlock(conn);
			}
		}
	}
}
