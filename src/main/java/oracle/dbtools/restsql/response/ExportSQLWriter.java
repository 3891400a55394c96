/*
 * Sends the query results of a script into a results formatter for export. startScript gives the
 * formatter the connection, startSQLCmd hands it each statement's script context, endSQLCmd prints
 * any result set through it, and endScript flushes its output. The runner's own output goes to a
 * null stream, so only formatted rows reach the export.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Writes the rows of the queries of a script through a result formatter, such as the delimited
 * (csv) format: the export holds only the rows, the output of other statements is dropped.
 */
public class ExportSQLWriter implements SQLResponseWriter {

	public ExportSQLWriter(IResultFormatter formatter, SQLDependencies sqlDeps) {
		// The formatter must be a ResultsFormatter; any other IResultFormatter fails here with a
		// ClassCastException.
		this.formatter = (ResultsFormatter) formatter;
		this.sqlDeps = sqlDeps;
	}

	@Override
	public OutputStream getOut() {
		// Discards whatever the script runner writes, since the export holds only the rows printed
		// by the formatter.
		return NullOutputStream.NULL_OUTPUT_STREAM;
	}

	@Override
	public void startScript(Script script) throws IOException {
		formatter.setConnection(sqlDeps.conn);
	}

	@Override
	public void endScript(Script script) throws IOException {
		// Whichever of the formatter's writer or stream is set gets flushed, so buffered rows are
		// written out before the script ends.
		if (formatter.getOutWriter() != null) {
			formatter.getOutWriter().flush();
		}
		if (formatter.getOutputStream() != null) {
			formatter.getOutputStream().flush();
		}
	}

	@Override
	public void startSQLProcess() throws IOException {
		// nothing
	}

	@Override
	public void endSQLProcess() throws IOException {
		// nothing
	}

	@Override
	public void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, SQLProcess sqlProcess,
			ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException {
		formatter.setScriptContext(scriptContext);
	}

	@Override
	public void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext,
			HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException {
		if (result == null) {
			return;
		}
		// a failed statement fails the export, rather than giving a file that silently lacks rows
		if (result.getThrowable() != null) {
			sqlDeps.log.warning(result.getThrowable());
			throw new IOException(result.getThrowable());
		}
		// Statements without a result set add nothing to the export. An SQLException while
		// printing is rethrown as an IOException to fit the writer interface.
		if (result.getResultSet() != null) {
			try {
				formatter.print(result.getResultSet(), -1);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	private final ResultsFormatter formatter;
	private final SQLDependencies sqlDeps;
}
