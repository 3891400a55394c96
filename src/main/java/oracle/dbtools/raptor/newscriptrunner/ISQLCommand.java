package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * One command of a script: a SQL statement, a PL/SQL block or a SQL*Plus command, with where it
 * stands in the script.
 */
public interface ISQLCommand {

	/**
	 * The command text without its terminator.
	 */
	String getSql();

	void setSql(String sql);

	/**
	 * The command text as it stood in the script.
	 */
	String getSQLOrig();

	void setSQLOrig(String sqlOrig);

	/**
	 * The text that runs: the command text after substitution.
	 */
	String getModifiedSQL();

	void setModifiedSQL(String modifiedSQL);

	/**
	 * The modified text, trimmed and lowercased, for matching on keywords.
	 */
	String getLoweredTrimmedSQL();

	/**
	 * The modified text with all whitespace removed and lowercased, so keywords match whatever
	 * spacing separates them.
	 */
	String getLoweredTrimmedNoWhitespaceSQL();

	SQLCommand.StmtType getStmtType();

	SQLCommand.StmtSubType getStmtSubType();

	SQLCommand.StmtResultType getResultsType();

	boolean getExecutable();

	Restricted.Level getRestrictedLevel();

	/**
	 * Zero-based line of the script where the command starts.
	 */
	int getStartLine();

	void setStartLine(int line);

	/**
	 * Zero-based line of the script where the command ends.
	 */
	int getEndLine();

	void setEndLine(int line);

	/**
	 * The kind of command in words: query, dml, ddl, plsql, sqlplus, transaction-control,
	 * session-control or other.
	 */
	String getReadableType();

	/**
	 * Statements that run together as one batch. Null when none were set.
	 */
	List<String> getBatchStatements();

	void setBatchStatements(List<String> statements);
}
