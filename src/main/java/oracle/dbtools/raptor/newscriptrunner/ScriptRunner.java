/*
 * Runs one command per call to run: it echoes the command, substitutes it, checks its restriction
 * level, fires the begin listeners, dispatches it and then fires the end listeners, even when
 * dispatch throws. SQL, PL/SQL and JDBC commands go to JDBC under the LockManager lock of the
 * connection; everything else goes to the registered listeners. Statements with bind names are
 * prepared and bound from the context's variables, or run as a batch when the context holds batch
 * values. Success feedback is built from the statement text. Failures set the context's error
 * properties and then apply WHENEVER SQLERROR.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.format.ANSIConsoleFormatter;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IContextAwareFormatter;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Runs the commands of a script on a connection, one at a time, and writes what they give to the
 * output stream of the context: query results (through the result format of SET SQLFORMAT),
 * feedback, and errors. SQL*Plus commands go to the listeners of {@link CommandRegistry}. After
 * a command, the context tells whether it failed ({@value ScriptRunnerContext#ERR_ENCOUNTERED})
 * and, for DML, how many rows it changed ({@link ScriptRunnerContext#getDMLResult()}).
 */
public class ScriptRunner {

	/**
	 * Words that may stand between the verb and the object kind, skipped by ddlFeedback; in
	 * "create or replace force view v" the words or, replace and force are skipped, so the kind is
	 * view.
	 */
	private static final String[] CREATE_MODIFIERS = { "or", "replace", "global", "temporary", "private", "unique",
			"bitmap", "public", "force", "noforce", "editionable", "noneditionable", "editioning", "shared", "and",
			"resolve", "compile" };

	private final ScriptRunnerContext ctx;

	/**
	 * A runner for the context. The connection becomes the current one of the context when it has
	 * none, and its base connection (which CONNECT never closes) when it has none; the stream
	 * becomes its output when it has none. Output is written in the output encoding of the
	 * script runner.
	 */
	public ScriptRunner(Connection conn, OutputStream out, ScriptRunnerContext ctx) {
		this.ctx = ctx;
		// Each new runner sets the context's encoding to the output encoding, even when the
		// context is shared with an earlier runner.
		ctx.setEncoding(ScriptRunnerContext.getOutputEncoding());
		// A stream or connection the context already has is kept; a runner built for a context in
		// use does not replace them.
		if (out != null && ctx.getOutputStream() == null) {
			setOut(out);
		}
		if (conn != null && ctx.getCurrentConnection() == null) {
			ctx.setCurrentConnection(conn);
		}
		if (conn != null && ctx.getBaseConnection() == null) {
			ctx.setBaseConnection(conn);
		}
	}

	/**
	 * The stream the output of the context goes to.
	 */
	public void setOut(OutputStream out) {
		// The context keeps a BufferedOutputStream: a buffered stream is used as it is and any
		// other stream is wrapped, so output only leaves the buffer on flush.
		ctx.setOutputStreamWrapper(out instanceof BufferedOutputStream ? (BufferedOutputStream) out : new BufferedOutputStream(out));
	}

	/**
	 * Runs one command; nothing runs once the script has exited.
	 */
	public void run(ISQLCommand cmd) {
		if (cmd == null || ctx.getExited()) {
			return;
		}
		// The flag is cleared before the comment and empty-line check, so even a skipped line
		// leaves no error from the previous command for callers to read.
		ctx.putProperty(ScriptRunnerContext.ERR_ENCOUNTERED, Boolean.FALSE);
		if (cmd.getStmtType() == StmtType.G_C_COMMENT || cmd.getStmtType() == StmtType.G_C_EMPTYLINE) {
			return;
		}
		// Captured before any listener runs; a command may change the context's current
		// connection, which is why the end listeners are given ctx.getCurrentConnection() instead.
		Connection connection = ctx.getCurrentConnection();
		if (ctx.isEchoOn()) {
			ctx.write(cmd.getSQLOrig() + "\n");
		}
		try {
			// A substitution failure is reported like any failed command, so WHENEVER SQLERROR
			// applies, and no listener or statement runs for it.
			new Substitution(ctx).replaceSubstitution(cmd);
		} catch (Substitution.SubstitutionException e) {
			failed(cmd, e.getLocalizedMessage(), null, connection);
			flush();
			return;
		}
		// Checks the command's own level; CommandRegistry.fireListeners also checks the level of
		// each listener it reaches.
		if (RunnerRestrictedLevel.isRestricted(ctx.getRestrictedLevel(), cmd.getRestrictedLevel())) {
			SQLPLUSUtil.report(ctx, MessageFormat.format(ScriptRunnerDbArb.getString("RESTRICTED_COMMAND"), cmd.getSql()));
			flush();
			return;
		}
		long start = System.currentTimeMillis();
		CommandRegistry.fireBeginListeners(connection, ctx, cmd);
		try {
			switch (cmd.getStmtType()) {
			case G_C_SQL:
			case G_C_PLSQL:
			case G_C_JDBC:
				execute(connection, cmd);
				break;
			default:
				sqlplus(connection, cmd);
			}
		} finally {
			// In finally so that every command whose begin listeners fired also gets its end
			// listeners when execution throws; the connection is read again because the command
			// may have changed it.
			CommandRegistry.fireEndListeners(ctx.getCurrentConnection(), ctx, cmd);
		}
		if (ctx.getTiming()) {
			long elapsed = System.currentTimeMillis() - start;
			// Elapsed milliseconds as hh:mm:ss.mmm; for example 3723004 ms gives 1 hour, 62 % 60 =
			// 2 minutes, 3723 % 60 = 3 seconds and 4 ms, so 01:02:03.004.
			ctx.write(MessageFormat.format(ScriptRunnerDbArb.getString("ELAPSED"), String.format("%02d:%02d:%02d.%03d",
					elapsed / 3600000, elapsed / 60000 % 60, elapsed / 1000 % 60, elapsed % 1000)) + "\n");
		}
		flush();
	}

	/**
	 * An IOException on flush is logged, not thrown, so output trouble does not stop the command
	 * loop.
	 */
	private void flush() {
		try {
			if (ctx.getOutputStream() != null) {
				ctx.getOutputStream().flush();
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	private void sqlplus(Connection connection, ISQLCommand cmd) {
		// False means no listener of the subtype or of all commands handled the command; it is
		// then counted as unknown and marked failed, with the SQL codes of an earlier error
		// cleared so they are not reported for it.
		if (!CommandRegistry.fireListeners(connection, ctx, cmd)) {
			ctx.addUnknown();
			ctx.removeProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
			ctx.removeProperty(ScriptRunnerContext.ERR_SQLCODE);
			markFailed(ScriptRunnerDbArb.getString("UNKNOWN_COMMAND"));
			// getStartLine is zero-based, so one is added for the line number in the message.
			ctx.write(ScriptRunnerContext.lineErr(cmd.getStartLine() + 1, cmd.getSQLOrig(), ScriptRunnerDbArb.getString("UNKNOWN_COMMAND"), ctx));
		}
	}

	private void execute(Connection connection, ISQLCommand cmd) {
		// Without a connection the command fails with NOT_CONNECTED; there is no SQLException, so
		// only the message properties are set.
		if (connection == null) {
			ctx.removeProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
			failed(cmd, ScriptRunnerDbArb.getString("NOT_CONNECTED"), null, null);
			return;
		}
		// When LockManager.lock returns false the statement does not run; the unlock in finally is
		// reached only after the lock was taken.
		if (!LockManager.lock(connection)) {
			return;
		}
		try {
			if (cmd.getBatchStatements() != null) {
				executeBatchStatements(connection, cmd);
			} else if (isPlainTransactionEnd(cmd)) {
				endTransaction(connection, cmd);
			} else {
				executeStatement(connection, cmd);
			}
		} catch (SQLException e) {
			// An SQLException from any of the three paths is reported as "SQL Error: " plus the
			// driver message, and its code is stored in the context by failed.
			failed(cmd, "SQL Error: " + e.getLocalizedMessage(), e, connection);
		} finally {
			LockManager.unlock(connection);
		}
	}

	/**
	 * Only a bare COMMIT or ROLLBACK, optionally followed by WORK, goes through the Connection
	 * API; "rollback to savepoint s" or "commit write nowait" do not match and run as statements.
	 */
	private static boolean isPlainTransactionEnd(ISQLCommand cmd) {
		String sql = cmd.getLoweredTrimmedSQL();
		return (cmd.getStmtSubType() == StmtSubType.G_S_COMMIT || cmd.getStmtSubType() == StmtSubType.G_S_ROLLBACK)
				&& sql.matches("(commit|rollback)(\\s+work)?");
	}

	private void endTransaction(Connection connection, ISQLCommand cmd) throws SQLException {
		boolean commit = cmd.getStmtSubType() == StmtSubType.G_S_COMMIT;
		// In autocommit mode there is no transaction to end, so the call is skipped, but the
		// feedback is still written.
		if (!connection.getAutoCommit()) {
			if (commit) {
				connection.commit();
			} else {
				connection.rollback();
			}
		}
		feedback(ScriptRunnerDbArb.getString(commit ? "COMMIT_DONE" : "ROLLBACK_DONE"));
	}

	private void executeBatchStatements(Connection connection, ISQLCommand cmd) throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			for (String statement : cmd.getBatchStatements()) {
				stmt.addBatch(statement);
			}
			int[] counts = stmt.executeBatch();
			// The raw counts, negatives included, are kept in the context for getDMLResult.
			ctx.setDMLResult(counts);
			// Negative counts, such as Statement.SUCCESS_NO_INFO (-2), add nothing; counts {3, -2,
			// 1} give a total of 4.
			int total = 0;
			for (int count : counts) {
				total += Math.max(count, 0);
			}
			feedback(MessageFormat.format(ScriptRunnerDbArb.getString("ROWS_AFFECTED"), total));
		}
	}

	private void executeStatement(Connection connection, ISQLCommand cmd) throws SQLException {
		String sql = cmd.getModifiedSQL();
		List<String> names = new ArrayList<String>();
		// names receives the bind names found in the text, in order, and position i + 1 of jdbcSql
		// is bound from names[i] below.
		String jdbcSql = DBUtil.toJdbcSql(sql, names);
		boolean plsql = cmd.getStmtType() == StmtType.G_C_PLSQL;
		// Without binds, and always for PL/SQL units being created and for DDL, the substituted
		// text runs unchanged through a plain Statement, so colon names inside a CREATE PROCEDURE
		// body are not bound.
		if (names.isEmpty() || cmd.getStmtSubType() == StmtSubType.G_S_CREATE_PLSQL || cmd.getResultsType() == SQLCommand.StmtResultType.G_R_DDL) {
			try (Statement stmt = connection.createStatement()) {
				boolean results = stmt.execute(sql);
				done(connection, cmd, stmt, results);
			}
			return;
		}
		Map<String, List<DataValue>> batch = ctx.getBatchVarMap();
		// Batch values in the context take precedence over the single values of its variables.
		if (batch != null && !batch.isEmpty()) {
			executeBindBatch(connection, cmd, jdbcSql, names, batch);
			return;
		}
		Map<String, Bind> binds = ctx.getVarMap();
		List<Bind> values = new ArrayList<Bind>();
		for (String name : names) {
			// Variables are looked up by the upper-cased name, so :empno and :EMPNO are the same
			// variable; one undeclared name fails the whole command before anything is prepared.
			Bind bind = binds == null ? null : binds.get(name.toUpperCase(Locale.US));
			if (bind == null) {
				ctx.removeProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
				failed(cmd, MessageFormat.format(ScriptRunnerDbArb.getString("BIND_NOT_DECLARED"), name), null, connection);
				return;
			}
			values.add(bind);
		}
		// PL/SQL is prepared as a CallableStatement so its binds can also be registered as OUT
		// parameters.
		try (PreparedStatement stmt = plsql ? connection.prepareCall(jdbcSql) : connection.prepareStatement(jdbcSql)) {
			boolean[] out = new boolean[values.size()];
			for (int i = 0; i < values.size(); i++) {
				bind(stmt, i + 1, values.get(i));
				// Each PL/SQL bind is also tried as a VARCHAR OUT parameter; out[i] records which
				// ones the driver accepted, and only those are read back.
				if (plsql) {
					try {
						((CallableStatement) stmt).registerOutParameter(i + 1, Types.VARCHAR);
						out[i] = true;
					} catch (SQLException e) {
						// an IN-only parameter of the call
						out[i] = false;
					}
				}
			}
			boolean results = stmt.execute();
			if (plsql) {
				for (int i = 0; i < values.size(); i++) {
					if (out[i]) {
						// OUT values are copied back as strings into the context's variables;
						// after "begin :x := 5; end;" variable X holds "5".
						values.get(i).setValue(((CallableStatement) stmt).getString(i + 1));
					}
				}
			}
			done(connection, cmd, stmt, results);
		}
	}

	private static void bind(PreparedStatement stmt, int index, Bind bind) throws SQLException {
		DataValue dataValue = bind.getDataValue();
		if (dataValue != null) {
			// A typed value takes precedence over the string value and its declared type.
			stmt.setObject(index, dataValue.getTypedValue(ValueType.JDBC));
			return;
		}
		String value = bind.getValue();
		if (value == null) {
			stmt.setNull(index, Types.VARCHAR);
		} else if (bind.getType() != null && bind.getType().equalsIgnoreCase("NUMBER")) {
			stmt.setBigDecimal(index, new BigDecimal(value.trim()));
		} else {
			stmt.setString(index, value);
		}
	}

	private void executeBindBatch(Connection connection, ISQLCommand cmd, String jdbcSql, List<String> names,
			Map<String, List<DataValue>> batch) throws SQLException {
		// The batch has as many rows as the longest column. With columns of 3 and 2 values there
		// are 3 rows, and the third binds null for the shorter column; a missing column binds null
		// in every row.
		int rows = 0;
		for (List<DataValue> column : batch.values()) {
			rows = Math.max(rows, column.size());
		}
		try (PreparedStatement stmt = connection.prepareStatement(jdbcSql)) {
			for (int row = 0; row < rows; row++) {
				for (int i = 0; i < names.size(); i++) {
					// A column is looked up first by the name as written, then by its upper-cased
					// form.
					List<DataValue> column = batch.get(names.get(i));
					if (column == null) {
						column = batch.get(names.get(i).toUpperCase(Locale.US));
					}
					DataValue value = column == null || row >= column.size() ? null : column.get(row);
					stmt.setObject(i + 1, value == null ? null : value.getTypedValue(ValueType.JDBC));
				}
				stmt.addBatch();
			}
			int[] counts = stmt.executeBatch();
			ctx.setDMLResult(counts);
			int total = 0;
			for (int count : counts) {
				total += Math.max(count, 0);
			}
			dmlFeedback(cmd, total);
		}
	}

	/**
	 * Writes what the statement gave: its rows, its row count or its feedback.
	 */
	private void done(Connection connection, ISQLCommand cmd, Statement stmt, boolean results) throws SQLException {
		// results is what Statement.execute returned: true when the first result is a ResultSet.
		if (results) {
			try (ResultSet rs = stmt.getResultSet()) {
				int rows = print(connection, rs);
				queryFeedback(rows);
			}
		} else {
			// The update count goes to the context only for DML; DDL, transaction and other
			// statements get feedback built from their text.
			int count = stmt.getUpdateCount();
			switch (cmd.getResultsType()) {
			case G_R_DML:
				ctx.setDMLResult(new int[] { count });
				dmlFeedback(cmd, count);
				break;
			case G_R_DDL:
				feedback(ddlFeedback(cmd));
				break;
			case G_R_TRANSACTION:
				feedback(transactionFeedback(cmd));
				break;
			default:
				feedback(ScriptRunnerDbArb.getString("PLSQL_DONE"));
			}
		}
		// Each warning in the statement's chain is reported after the feedback.
		for (SQLWarning warning = stmt.getWarnings(); warning != null; warning = warning.getNextWarning()) {
			SQLPLUSUtil.report(ctx, warning.getLocalizedMessage());
		}
		// DBMS output is fetched only after PL/SQL commands, and only when the context has it
		// enabled.
		if (cmd.getStmtType() == StmtType.G_C_PLSQL && ctx.isDbmsEnabled()) {
			SQLPLUSUtil.printDbmsOutput(connection, ctx);
		}
	}

	private int print(Connection connection, ResultSet rs) throws SQLException {
		// The SQL_FORMAT property picks the formatter; when it is unset, or names a format
		// FormatRegistry rejects with IllegalArgumentException, the ANSI console format is used.
		Object type = ctx.getProperty(ScriptRunnerContext.SQL_FORMAT);
		IResultFormatter formatter;
		try {
			formatter = FormatRegistry.getFormatter(type == null ? ANSIConsoleFormatter.TYPE : type.toString());
		} catch (IllegalArgumentException e) {
			formatter = FormatRegistry.getFormatter(ANSIConsoleFormatter.TYPE);
		}
		// The formatter receives the context, connection and output stream before it formats.
		ResultsFormatter resultsFormatter = (ResultsFormatter) formatter;
		if (resultsFormatter instanceof IContextAwareFormatter) {
			((IContextAwareFormatter) resultsFormatter).setContext(ctx);
		}
		resultsFormatter.setScriptContext(ctx);
		resultsFormatter.setConnection(connection);
		resultsFormatter.setOutputStream(ctx.getOutputStream());
		try {
			// format returns the number of rows written, which drives the feedback; an IOException
			// is wrapped so that execute reports it like an SQL error.
			return ResultSetFormatter.format(resultsFormatter, rs);
		} catch (IOException e) {
			throw new SQLException(e.getLocalizedMessage(), e);
		}
	}

	private void queryFeedback(int rows) {
		int feedback = ctx.getFeedback();
		if (feedback == ScriptRunnerContext.FEEDBACK_OFF) {
			return;
		}
		// Zero rows gives "no rows selected" whenever feedback is on. A count is shown when
		// feedback is ON or ONLY, or when the row count reaches the feedback threshold: with
		// feedback 6, 5 rows print nothing and 6 rows print the count.
		if (rows == 0) {
			feedback(ScriptRunnerDbArb.getString("NO_ROWS_SELECTED"));
		} else if (feedback == ScriptRunnerContext.FEEDBACK_ON || feedback == ScriptRunnerContext.FEEDBACK_ONLY || rows >= feedback) {
			feedback(rows == 1 ? ScriptRunnerDbArb.getString("ROW_SELECTED")
					: MessageFormat.format(ScriptRunnerDbArb.getString("ROWS_SELECTED"), rows));
		}
	}

	private void dmlFeedback(ISQLCommand cmd, int count) {
		String verb;
		// The subtype picks a ROW_x or ROWS_x message: an UPDATE of 1 row uses ROW_UPDATED, of 3
		// rows ROWS_UPDATED with 3. Other subtypes use ROWS_AFFECTED.
		switch (cmd.getStmtSubType()) {
		case G_S_INSERT:
			verb = "INSERTED";
			break;
		case G_S_UPDATE:
			verb = "UPDATED";
			break;
		case G_S_DELETE:
			verb = "DELETED";
			break;
		case G_S_MERGE:
			verb = "MERGED";
			break;
		default:
			verb = null;
		}
		if (verb == null) {
			feedback(MessageFormat.format(ScriptRunnerDbArb.getString("ROWS_AFFECTED"), count));
		} else {
			feedback(count == 1 ? ScriptRunnerDbArb.getString("ROW_" + verb)
					: MessageFormat.format(ScriptRunnerDbArb.getString("ROWS_" + verb), count));
		}
	}

	private static String transactionFeedback(ISQLCommand cmd) {
		switch (cmd.getStmtSubType()) {
		case G_S_COMMIT:
			return ScriptRunnerDbArb.getString("COMMIT_DONE");
		case G_S_ROLLBACK:
			return ScriptRunnerDbArb.getString("ROLLBACK_DONE");
		case G_S_SAVEPOINT:
			return ScriptRunnerDbArb.getString("SAVEPOINT_DONE");
		default:
			// Other transaction statements are named by their first two words; "set transaction
			// read only" gives "Set Transaction".
			return MessageFormat.format(ScriptRunnerDbArb.getString("STATEMENT_DONE"), capitalize(firstWords(cmd, 2)));
		}
	}

	/**
	 * "Table T created." and the like, from the statement text.
	 */
	private static String ddlFeedback(ISQLCommand cmd) {
		// Reads the words of the text in order: verb, skipped modifiers, kind, an optional second
		// kind word, skipped IF NOT EXISTS, then the name. For "create or replace package body
		// pkg_a as" this gives the kind "package body" and the name PKG_A.
		String[] words = cmd.getModifiedSQL().trim().split("\\s+");
		String verb = words[0].toLowerCase(Locale.US);
		switch (cmd.getStmtSubType()) {
		case G_S_GRANT:
			return ScriptRunnerDbArb.getString("GRANT_DONE");
		case G_S_REVOKE:
			return ScriptRunnerDbArb.getString("REVOKE_DONE");
		case G_S_COMMENT:
			return ScriptRunnerDbArb.getString("COMMENT_DONE");
		default:
		}
		int i = 1;
		while (i < words.length && isOneOf(words[i].toLowerCase(Locale.US), CREATE_MODIFIERS)) {
			i++;
		}
		// A text with only a verb and modifiers, such as "create or replace", gets the generic
		// message.
		if (i >= words.length) {
			return MessageFormat.format(ScriptRunnerDbArb.getString("STATEMENT_DONE"), capitalize(verb));
		}
		String kind = words[i].toLowerCase(Locale.US);
		// "alter session set ..." gives SESSION_ALTERED; "alter system ..." and "create session
		// ..." get the generic message with, for example, "Alter System".
		if (kind.equals("session") || kind.equals("system")) {
			return verb.equals("alter") && kind.equals("session") ? ScriptRunnerDbArb.getString("SESSION_ALTERED")
					: MessageFormat.format(ScriptRunnerDbArb.getString("STATEMENT_DONE"), capitalize(verb + " " + kind));
		}
		i++;
		// Two-word kinds are any kind followed by BODY, and MATERIALIZED or DATABASE with the next
		// word, such as "materialized view" or "database link".
		if (i < words.length && (words[i].equalsIgnoreCase("body") || kind.equals("materialized") || kind.equals("database"))) {
			kind = kind + " " + words[i].toLowerCase(Locale.US);
			i++;
		}
		while (i < words.length && isOneOf(words[i].toLowerCase(Locale.US), new String[] { "if", "not", "exists" })) {
			i++;
		}
		String name = i < words.length ? words[i] : "";
		// The name loses any column list and trailing ';' or ','; "create table emp(id number)"
		// gives EMP. Quoted names keep their case without quotes, so "Emp" stays Emp; others are
		// upper-cased.
		int paren = name.indexOf('(');
		if (paren >= 0) {
			name = name.substring(0, paren);
		}
		name = name.replaceAll("[;,]+$", "");
		name = name.startsWith("\"") ? name.replace("\"", "") : name.toUpperCase(Locale.US);
		String key;
		// A PL/SQL unit gets OBJECT_COMPILED whatever its verb; otherwise the verb picks the key,
		// and other verbs get the generic message.
		if (cmd.getStmtSubType() == StmtSubType.G_S_CREATE_PLSQL) {
			key = "OBJECT_COMPILED";
		} else if (verb.equals("create")) {
			key = "OBJECT_CREATED";
		} else if (verb.equals("alter")) {
			key = "OBJECT_ALTERED";
		} else if (verb.equals("drop")) {
			key = "OBJECT_DROPPED";
		} else if (verb.equals("truncate")) {
			key = "OBJECT_TRUNCATED";
		} else {
			return MessageFormat.format(ScriptRunnerDbArb.getString("STATEMENT_DONE"), capitalize(verb));
		}
		// Trimmed, which matters when the name is empty because the text ended after the kind.
		return MessageFormat.format(ScriptRunnerDbArb.getString(key), capitalize(kind), name).trim();
	}

	private static String firstWords(ISQLCommand cmd, int count) {
		String[] words = cmd.getModifiedSQL().trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count && i < words.length; i++) {
			sb.append(i > 0 ? " " : "").append(words[i].toLowerCase(Locale.US));
		}
		return sb.toString();
	}

	private static boolean isOneOf(String word, String[] words) {
		for (String candidate : words) {
			if (candidate.equals(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Upper-cases the first letter and lower-cases the rest of each space-separated word, dropping
	 * empty words; "package body" gives "Package Body".
	 */
	private static String capitalize(String words) {
		StringBuilder sb = new StringBuilder();
		for (String word : words.split(" ")) {
			if (!word.isEmpty()) {
				sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.US));
			}
		}
		return sb.toString();
	}

	private void feedback(String message) {
		if (ctx.getFeedback() != ScriptRunnerContext.FEEDBACK_OFF) {
			// Feedback has a blank line before and after it, and is suppressed entirely when
			// feedback is off.
			ctx.write("\n" + message + "\n\n");
		}
	}

	private void markFailed(String message) {
		// ERR_ENCOUNTERED covers only the current command and is cleared again by run;
		// ERR_ANY_CMDS_IN_SCRIPT is never cleared in this class.
		ctx.putProperty(ScriptRunnerContext.ERR_ENCOUNTERED, Boolean.TRUE);
		ctx.putProperty(ScriptRunnerContext.ERR_ANY_CMDS_IN_SCRIPT, Boolean.TRUE);
		ctx.putProperty(ScriptRunnerContext.ERR_MESSAGE, message);
	}

	/**
	 * Records and reports a failed command, then does what WHENEVER SQLERROR asks.
	 */
	private void failed(ISQLCommand cmd, String message, SQLException e, Connection connection) {
		markFailed(message);
		if (e != null) {
			// The driver message and vendor code are kept only when an SQLException caused the
			// failure; callers without one clear ERR_MESSAGE_SQLCODE themselves where needed.
			ctx.putProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE, e.getMessage());
			ctx.putProperty(ScriptRunnerContext.ERR_SQLCODE, e.getErrorCode());
		}
		ctx.write(ScriptRunnerContext.lineErr(cmd.getStartLine() + 1, cmd.getSQLOrig(), message, ctx));
		// With error logging on, the message and the command as written are also logged against
		// the current source.
		if (Boolean.TRUE.equals(ctx.getProperty(ScriptRunnerContext.ERROR_LOGGING))) {
			ctx.errorLog(ctx.getSourceRef(), message, cmd.getSQLOrig());
		}
		// WHENEVER SQLERROR handling runs last, after the error has been recorded, written and
		// logged.
		SQLPLUSUtil.doWhenever(ctx, cmd, connection, true);
	}
}
