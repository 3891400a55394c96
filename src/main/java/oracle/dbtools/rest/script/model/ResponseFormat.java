package oracle.dbtools.rest.script.model;

/**
 * Which parts of the results of a script its response holds.
 */
public interface ResponseFormat {

	/**
	 * @return true when the binds of each statement and their values are written
	 */
	boolean getBinds();

	/**
	 * @return true when the output of each statement (its "response") is written; when false the
	 *         statements still run but their output is discarded
	 */
	boolean getResponse();

	/**
	 * @return true when the row counts of each statement (its "result") are written
	 */
	boolean getResult();

	/**
	 * @return true when the metadata of the columns of each result set is written
	 */
	boolean getResultSetMetaData();

	/**
	 * @return true when the type and lines of each statement are written
	 */
	boolean getStatementInformation();

	/**
	 * @return true when the text of each statement is written
	 */
	boolean getStatementText();
}
