package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows of values as a table.
 */
public interface IListPrinter {

	/**
	 * Set this before print. ListPrinter reads HEADING, COLSEP, NULL and the output encoding from
	 * this context, and uses defaults without one.
	 */
	void setScriptContext(ScriptRunnerContext ctx);

	/**
	 * Prints the rows; the first row holds the column names.
	 *
	 * @param pagesize    lines of a page; 0 prints no column names
	 * @param nullDisplay the text of a null value
	 * @param numberCol   for each column, whether it holds numbers, which are aligned right
	 */
	void print(OutputStream out, Connection conn, List<List<?>> data, int pagesize, String nullDisplay,
			List<Boolean> numberCol) throws IOException;
}
