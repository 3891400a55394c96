package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * Writes the response of a script as the {@link SQLExecutor} runs it: it is told where the script,
 * each process and each statement start and end.
 */
public interface SQLResponseWriter {

	/**
	 * @return the stream the output of the script runner goes to
	 */
	OutputStream getOut();

	/**
	 * Called once, before the first process runs.
	 */
	void startScript(Script script) throws IOException;

	/**
	 * Called only when no process threw an IOException, after the output is flushed.
	 */
	void endScript(Script script) throws IOException;

	void startSQLProcess() throws IOException;

	/**
	 * Skipped when the process throws an IOException.
	 */
	void endSQLProcess() throws IOException;

	/**
	 * Called after the execution type is chosen and before the statement runs.
	 */
	void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, SQLProcess sqlProcess, ScriptRunnerContext scriptContext,
			SQLExecutor.ExecutionType executionType) throws IOException;

	/**
	 * @param result what running the statement gave
	 */
	void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext,
			HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException;
}
