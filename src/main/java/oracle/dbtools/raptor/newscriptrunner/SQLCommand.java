/*
 * Holds one parsed command. Three classifications are fixed when it is built: what runs it, which
 * command it is and what running it gives. Whether it can be executed and its restriction level
 * are also fixed then. The text in three forms and the line span are set later through the
 * setters. The text setters store an empty string for null, so the text getters never return null
 * and the lowered forms can be called at any time. getReadableType derives its word from the
 * result kind, and reads the substituted text only to tell ALTER SESSION apart from other DDL.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * A command of a script, as the script parser recognised it.
 */
public class SQLCommand implements ISQLCommand {

	/** What runs the command. */
	public enum StmtType {
		G_C_SQL, G_C_PLSQL, G_C_SQLPLUS, G_C_JDBC, G_C_COMMENT, G_C_EMPTYLINE, G_C_UNKNOWN
	}

	/** The command itself. */
	public enum StmtSubType {
		G_S_SELECT, G_S_WITH, G_S_INSERT, G_S_UPDATE, G_S_DELETE, G_S_MERGE, G_S_CALL, G_S_LOCK,
		G_S_CREATE, G_S_ALTER, G_S_DROP, G_S_TRUNCATE, G_S_GRANT, G_S_REVOKE, G_S_COMMENT, G_S_RENAME,
		G_S_COMMIT, G_S_ROLLBACK, G_S_SAVEPOINT, G_S_SET_TRANSACTION,
		G_S_BEGIN, G_S_DECLARE, G_S_CREATE_PLSQL, G_S_EXECUTE, G_S_EXPLAIN, G_S_DESCRIBE,
		G_S_CONNECT, G_S_DISCONNECT, G_S_SET, G_S_SHOW, G_S_PROMPT, G_S_DEFINE, G_S_UNDEFINE,
		G_S_WHENEVER, G_S_REMARK, G_S_EXIT, G_S_DDL, G_S_START, G_S_VARIABLE, G_S_SPOOL, G_S_ALIAS,
		G_S_SLASH, G_S_COMMENT_SQL, G_S_EMPTYLINE, G_S_UNKNOWN
	}

	/** What running the command gives. */
	public enum StmtResultType {
		G_R_QUERY, G_R_DML, G_R_DDL, G_R_PLSQL, G_R_TRANSACTION, G_R_SQLPLUS, G_R_NONE, G_R_UNKNOWN
	}

	private final StmtType stmtType;
	private final StmtSubType stmtSubType;
	private final StmtResultType resultType;
	private final boolean executable;
	private final Restricted.Level restrictedLevel;
	private String sql = "";
	private String sqlOrig = "";
	private String modifiedSQL = "";
	private int startLine;
	private int endLine;
	/**
	 * Null unless set; a non-null list makes ScriptRunner send these statements as one JDBC batch
	 * instead of running the command text.
	 */
	private List<String> batchStatements;

	public SQLCommand(StmtType stmtType, StmtSubType stmtSubType, StmtResultType resultType, boolean executable,
			Restricted.Level restrictedLevel) {
		this.stmtType = stmtType;
		this.stmtSubType = stmtSubType;
		this.resultType = resultType;
		this.executable = executable;
		// A null level is stored as NONE, so callers of getRestrictedLevel never see null.
		this.restrictedLevel = restrictedLevel == null ? Restricted.Level.NONE : restrictedLevel;
	}

	@Override
	public String getSql() {
		return sql;
	}

	@Override
	public void setSql(String sql) {
		this.sql = sql == null ? "" : sql;
	}

	@Override
	public String getSQLOrig() {
		return sqlOrig;
	}

	@Override
	public void setSQLOrig(String sqlOrig) {
		this.sqlOrig = sqlOrig == null ? "" : sqlOrig;
	}

	@Override
	public String getModifiedSQL() {
		return modifiedSQL;
	}

	@Override
	public void setModifiedSQL(String modifiedSQL) {
		this.modifiedSQL = modifiedSQL == null ? "" : modifiedSQL;
	}

	@Override
	public String getLoweredTrimmedSQL() {
		// Works on the substituted text, not the text as written; for example "  SELECT 1 " gives
		// "select 1". Locale.US keeps the lowercasing independent of the default locale.
		return getModifiedSQL().trim().toLowerCase(Locale.US);
	}

	@Override
	public String getLoweredTrimmedNoWhitespaceSQL() {
		// Removes every whitespace character anywhere in the text, so "ALTER  SESSION SET" becomes
		// "altersessionset", the form getReadableType tests.
		return getModifiedSQL().replaceAll("\\s", "").toLowerCase(Locale.US);
	}

	@Override
	public StmtType getStmtType() {
		return stmtType;
	}

	@Override
	public StmtSubType getStmtSubType() {
		return stmtSubType;
	}

	@Override
	public StmtResultType getResultsType() {
		return resultType;
	}

	@Override
	public boolean getExecutable() {
		return executable;
	}

	@Override
	public Restricted.Level getRestrictedLevel() {
		return restrictedLevel;
	}

	@Override
	public int getStartLine() {
		return startLine;
	}

	@Override
	public void setStartLine(int line) {
		this.startLine = line;
	}

	@Override
	public int getEndLine() {
		return endLine;
	}

	@Override
	public void setEndLine(int line) {
		this.endLine = line;
	}

	@Override
	public String getReadableType() {
		switch (resultType) {
		case G_R_QUERY:
			return "query";
		case G_R_DML:
			return "dml";
		case G_R_DDL:
			// DDL whose substituted text starts with ALTER SESSION, in any case and with any
			// spacing, counts as session-control; all other DDL is ddl.
			return getLoweredTrimmedNoWhitespaceSQL().startsWith("altersession") ? "session-control" : "ddl";
		case G_R_PLSQL:
			return "plsql";
		case G_R_TRANSACTION:
			return "transaction-control";
		case G_R_SQLPLUS:
			return "sqlplus";
		default:
			// G_R_NONE and G_R_UNKNOWN land here: a command run by SQL*Plus still reads as
			// sqlplus, anything else as other.
			return stmtType == StmtType.G_C_SQLPLUS ? "sqlplus" : "other";
		}
	}

	@Override
	public List<String> getBatchStatements() {
		return batchStatements;
	}

	@Override
	public void setBatchStatements(List<String> statements) {
		this.batchStatements = statements;
	}

	@Override
	public String toString() {
		return stmtType + "/" + stmtSubType + ": " + sql;
	}
}
