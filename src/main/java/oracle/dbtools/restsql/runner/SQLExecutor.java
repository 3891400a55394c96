/*
 * Runs a REST-submitted SQL script on one JDBC connection and streams the outcome of each
 * statement to a SQLResponseWriter. executeScript builds one ScriptRunnerContext whose output
 * feeds the writer, then walks each SQLProcess and each SQLRequest in it. A batch request becomes
 * a single command, and any other request is parsed into statements. For every statement,
 * processCmd picks an ExecutionType, runs it through the script runner, a paginated BindableQuery
 * or a BindableCall, reports the SQLResult, and closes the result and its bind values. The shared
 * context carries SQL*Plus variables, substitution values and the exit flag from one statement to
 * the next, and the transaction is committed or rolled back once, after all processes end.
 */
package oracle.dbtools.restsql.runner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.oracle.sql.BLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CLOB;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.IScriptParser;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.MySQLScriptParser;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Substitution;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.pagination.jdbc.PaginationSyntax;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLCmdImpl;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.SQLResultImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.util.BindUtil;
import oracle.dbtools.restsql.util.binds.BatchDataValueBindConverter;
import oracle.dbtools.restsql.util.binds.CommonBindConverter;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;
import oracle.ucp.jdbc.LabelableConnection;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Keeps no per-script state beyond sqlDeps; each executeScript call builds its own context, so the
 * statements of one script share state only through that context and the connection.
 */
public class SQLExecutor {
	
	/**
	 * Supplies the connection, logger, statement builders, JDBC factories and pagination service
	 * used by every path; sqlDeps.conn is the connection that all statements of a script run on.
	 */
	private final SQLDependencies sqlDeps;
	static final String UTF_8 = "UTF-8";
	static final boolean SCN_ENABLED = false;
	/**
	 * Prefix that isAlterSession searches for in the lowercased SQL with whitespace removed, so
	 * "ALTER SESSION SET x=1" becomes "altersessionsetx=1" and matches.
	 */
	static final String ALTER_SESSION_START = "altersession";

	public SQLExecutor(SQLDependencies sqlDeps) {
		this.sqlDeps = sqlDeps;

	}
	
	/**
	 * Runs every process of the script in order. When the response format asks for no response
	 * body, output goes to a null stream so the runner still has a stream to write to. The finally
	 * block ends the transaction and clears the runner caches even when a process throws, but
	 * writer.endScript is reached only on normal completion.
	 */
	public void executeScript(Script script, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		Object out = writer.getOut();
		if (script.getResponseFormat().getResponse() == false) {
			// TODO: refactor so 'out' can be null
			out = NullOutputStream.NULL_OUTPUT_STREAM;
		}
		// The cast requires the writer's output object to be an OutputStream; setupScriptContext
		// wraps it in a buffer.
		ScriptRunnerContext context = setupScriptContext((OutputStream)out);
		try {
		    writer.startScript(script);
			for (SQLProcess process : script) {
		        executeSQLProcess(process, context, writer, httpRequest, httpResponse);
		    }
		} finally {
		    // Runs once per script rather than once per statement, so the whole script forms one
		    // transaction unless its own statements commit.
		    endTransaction(context);
		    CommandRegistry.clearCaches(sqlDeps.conn, context);
		    ((OutputStream)out).flush();
		}
	    writer.endScript(script);
		
	}
	
	/**
	 * The script ends with the request, by its last statement or by EXIT: its work is committed
	 * when the runner's EXITCOMMIT is ON, and rolled back when it is OFF.
	 */
	private void endTransaction(ScriptRunnerContext context) {
		// Does nothing when the connection is null, closed or in auto-commit mode, since JDBC has
		// then already committed each statement. An SQLException is only logged, so it never
		// replaces the outcome the writer has already reported.
		Connection conn = sqlDeps.conn;
		try {
			if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
				// Compared with "ON" exactly, so any other value, including null, leads to a
				// rollback.
				if ("ON".equals(context.getProperty(ScriptRunnerContext.EXITCOMMIT))) {
					conn.commit();
				} else {
					conn.rollback();
				}
			}
		} catch (SQLException e) {
			sqlDeps.log.warning(e);
		}
	}

	/**
	 * Executes each {@link SQLRequest} of a {@link SQLProcess}.
	 * @throws IOException 
	 */
	void executeSQLProcess(SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
	    // Batch requests always run, while a non-batch request with an empty SQL list is skipped.
	    // IOExceptions pass through handleTopErrors, which rethrows them, and the context stream
	    // is flushed in finally in both cases.
	    try {
	        writer.startSQLProcess();
	        for( SQLRequest sqlReq : sqlProcess) {
	            if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
	                executeSQLRequestBatchStatements(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
	            } else {
	                // Guards the get(0) in executeSQLRequestsScript, which would fail on an empty
	                // list.
	                if (sqlReq.getSQLs().size() > 0) {
	                    executeSQLRequestsScript(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
	                }
	            }
	        }
	        writer.endSQLProcess();
	    } catch (IOException ioe) {
	        handleTopErrors(ioe);
	    } finally {
	        context.getOutputStream().flush();
	    }
	}
	
	/**
	 * Creates a single {@link SQLCmd} holding the whole {@link SQLRequest} SQL list as batch statements and processes it.
	 * @param sqlReq
	 * @param sqlProcess
	 * @param context
	 * @param writer
	 * @param httpRequest
	 * @param httpResponse
	 * @throws IOException
	 */
	private void executeSQLRequestBatchStatements(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		// Wraps the whole request in one command typed as unrestricted DML, so getExecutionType
		// does not treat it as a query, and the batch request type then sends it to the script
		// runner.
		ISQLCommand sqlCommand = new SQLCommand(SQLCommand.StmtType.G_C_SQL, SQLCommand.StmtSubType.G_S_INSERT, SQLCommand.StmtResultType.G_R_DML, true, Restricted.Level.NONE);
		sqlCommand.setBatchStatements(sqlReq.getSQLs());
		sqlCommand.setSQLOrig("");
		sqlCommand.setModifiedSQL("");
		// The count is 1 because the whole batch is reported to the writer as a single statement.
		SQLCmd sqlCmd = new SQLCmdImpl.Builder(sqlCommand).stmtCount(1).build();
		processCmd(sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
	}	
	
	/**
	 * For normal requests, parses the script (first entry of the SQL list) and processes each statement in turn
	 * @param sqlReq
	 * @param sqlProcess
	 * @param context
	 * @param writer
	 * @param httpRequest
	 * @param httpResponse
	 * @throws IOException
	 */
	private void executeSQLRequestsScript(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		// Only the first entry is read; it holds the full script text, which the parser splits
		// into statements.
		String script = sqlReq.getSQLs().get(0);
		IScriptParser parser = getScriptParser(script);
		int stmtCount = 0;
		ISQLCommand sqlCommand = null;

		// The parser returns null after the last statement. stmtCount numbers the statements from
		// 1 for the writer, so the third parsed statement is built with stmtCount 3.
		while ((sqlCommand = parser.next()) != null) {
			stmtCount++;
			SQLCmd sqlCmd = new SQLCmdImpl.Builder(sqlCommand).stmtCount(stmtCount).build();
			processCmd(sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
			// The exit flag lives on the shared context, so once an EXIT runs, no later statement
			// in this request is executed.
			if(context.getExited()){
				break;
			}
		}

	}
	
	/**
	 * Marks the start of a new statement on the JSON stream and clears the previous DML result, so
	 * a statement that sets no counts reports null instead of stale ones. Any exception raised
	 * while choosing or running the path becomes a failed SQLResult, so endSQLCmd is always
	 * called. The outer finally closes the result and bind values even if the writer throws.
	 */
	private void processCmd(SQLCmd sqlcmd, SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
	    ((JSONWrapBufferedOutputStream) scriptContext.getOutputStream()).newStmt();
	    scriptContext.setDMLResult(null);
	    SQLResult result = null;
	    // This default is what endSQLCmd receives if an exception is thrown before
	    // getExecutionType returns.
	    ExecutionType executionType = ExecutionType.SCRIPTRUNNER;
	    try {
	        try {
	            String sql = sqlcmd.getSQLCommand().getModifiedSQL();
	            // when binds are given, change binds by index in the SQL to binds by name
	            if (sqlReq.getBinds().size() > 0) {
	                // The rewritten text is stored back on the command because every execution
	                // path reads getModifiedSQL.
	                sql = BindUtil.changeBindByIndexToBindByName(sql);
	                sqlcmd.getSQLCommand().setModifiedSQL(sql);
	            }
	            executionType = getExecutionType(sqlcmd.getSQLCommand(), sqlReq, scriptContext);
	            writer.startSQLCmd(sqlcmd, sqlReq, sqlProcess, scriptContext, executionType);
	            switch (executionType) {
	                case ORDSCALL:
	                    result = ordsJDBCCall(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
	                    break;
	                case ORDSQUERY:
	                    // On MySQL, SHOW, DESC and EXPLAIN statements go through modifyForMySQL,
	                    // so no row limit or offset is applied to them.
	                    if (isMySQL() == true) {
	                        result = ordsQuery(sqlcmd, modifyForMySQL(sqlReq,  sqlcmd), scriptContext, httpRequest);
	                    } else {
	                        result = ordsQuery(sqlcmd, sqlReq, scriptContext, httpRequest);
	                    }
	                    break;
	                case SCRIPTRUNNER:
	                    result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
	                    break;
	                default:
	                    result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
	                    break;
	            }
            } catch (Exception e) {
                result = new SQLResultImpl.Builder().throwable(e).build();
            } finally {
            	// Runs after every statement, whether it succeeded or failed, and uses the
            	// connection the context currently holds.
            	resetAlterSession(sqlcmd, scriptContext.getCurrentConnection());
                writer.endSQLCmd(sqlcmd, result, sqlReq, scriptContext, httpRequest, executionType);	                
            }
        } finally {
            // The result is closed before closeBinds runs, and closeBinds still reads
            // getCallResult from it to find OUT values.
            Closeables.close(result); 
            closeBinds(sqlReq, result, scriptContext);
        }
	}
	
	/**
	 * When alter session is used on a labelable connection, the schema label is set to an invalid proxy value
	 * so the altered session is not reused as is
	 * @param sqlcmd
	 * @param connection
	 */
    private void resetAlterSession(SQLCmd sqlcmd, Connection connection) {
	    // Only labelable pooled connections are relabelled. A SQLException is logged and otherwise
	    // ignored, so a relabelling failure never changes the statement's result.
	    if (connection instanceof LabelableConnection && isAlterSession(sqlcmd)) {
	        try {
                ((LabelableConnection)connection).applyConnectionLabel("oracle.dbtools.jdbc.label.schema",
                 "ORACLE.DBTOOLS.INVALID-PROXY");
            } catch (SQLException e) {
                sqlDeps.log.warning(e);
                // best effort
            }
	    }
	}

	/**
	 * Example: "ALTER SESSION SET NLS_DATE_FORMAT='YYYY'" lowered with whitespace removed starts
	 * with "altersession". For EXECUTE and BEGIN the text only has to contain the prefix anywhere,
	 * so "begin execute immediate 'alter session set x=1'; end;" also counts.
	 */
	private boolean isAlterSession(SQLCmd sqlcmd) {
	    SQLCommand.StmtSubType stmtSubType = sqlcmd.getSQLCommand().getStmtSubType();
	    String stmtSQL = sqlcmd.getSQLCommand().getLoweredTrimmedNoWhitespaceSQL();
	    return (stmtSubType == SQLCommand.StmtSubType.G_S_ALTER && stmtSQL.startsWith(ALTER_SESSION_START)) || 
	           (stmtSubType == SQLCommand.StmtSubType.G_S_EXECUTE && stmtSQL.indexOf(ALTER_SESSION_START) != -1) ||
	           (stmtSubType == SQLCommand.StmtSubType.G_S_BEGIN && stmtSQL.indexOf(ALTER_SESSION_START) != -1);
    }
	
	/**
	 * Removes limit and offset for MySQL show, desc and explain statements that are run as queries
	 * @param sqlReq
	 * @param sqlcmd
	 * @return
	 */
	private SQLRequest modifyForMySQL(SQLRequest sqlReq, SQLCmd sqlcmd) {
	    // Matches on the lowered, trimmed SQL, so "SHOW TABLES" and "Describe t" qualify, and the
	    // "desc" prefix also covers "describe". Any other statement keeps the request as it was.
	    String sql = sqlcmd.getSQLCommand().getLoweredTrimmedSQL();
	    if (sql != null && (sql.startsWith("show") || 
	                        sql.startsWith("desc") ||
	                        sql.startsWith("explain") )) {
	            return sqlReq.modify().setLimit(SQLRequest.NOLIMIT).setOffset(SQLRequest.NOOFFSET).build();
        } else {
            return sqlReq;
        }
	}

    /**
     * For each request bind, takes its final value from the JDBC call results when the call
     * produced them, and otherwise from the context's variable map under the upper-cased name. It
     * then closes the JDBC-typed value when it is AutoCloseable. Each failure is logged at fine
     * level, and the loop moves on to the next bind.
     */
    private void closeBinds(SQLRequest sqlRequest, SQLResult sqlResult, ScriptRunnerContext scriptContext) {
        DataValue resultDataValue = null; 
        for (SQLBind sqlBind : sqlRequest.getBinds()) {
            try {
                // for JDBC calls the value is taken from the call result, for scriptrunner calls
                // from the context's variable map
                if (sqlResult.getCallResult() != null) {
                    resultDataValue = (DataValue) sqlResult.getCallResult().get(sqlBind.getName());
                } else {
                    if (scriptContext.getVarMap() != null) {
                        Bind bind = scriptContext.getVarMap().get(sqlBind.getName().toUpperCase()); 
                        resultDataValue = null;
                        if (bind != null) {
                            resultDataValue = bind.getDataValue();
                        }
                    } 
                }
                    
                // close the JDBC value if it is AutoCloseable
                if (resultDataValue != null) {
                    Object resultObj = resultDataValue.getTypedValue(ValueType.JDBC);    
                    // TODO: freeResource pattern
                    if (resultObj instanceof AutoCloseable) {
                        Closeables.close(resultObj);
                    }    
                }
            } catch (Throwable t) { // best effort or log
                sqlDeps.log.fine(t);
            } 
        }
    }	
    
    /**
     * ORDSCALL runs through ordsJDBCCall with a BindableCall, ORDSQUERY runs through ordsQuery
     * with a paginated BindableQuery, and SCRIPTRUNNER runs through scriptRunner.
     */
    public enum ExecutionType {
        ORDSCALL, ORDSQUERY, SCRIPTRUNNER
    }
	
	/**
	 * The rules are tried in order and the first match wins. On Oracle, a SELECT is G_R_QUERY and
	 * becomes ORDSQUERY, and a SQL*Plus command becomes SCRIPTRUNNER. On MySQL, "SHOW TABLES"
	 * becomes ORDSQUERY. An INSERT whose bind type needs a connection and is not BLOB or CLOB
	 * becomes ORDSCALL.
	 */
	protected ExecutionType getExecutionType(ISQLCommand sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext) {
        boolean isMySQL = isMySQL();
        ExecutionType executionType = ExecutionType.SCRIPTRUNNER;
        
        if (sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_SQLPLUS && isMySQL == false) {
            executionType = ExecutionType.SCRIPTRUNNER;
        } else if (sqlcmd.getResultsType() == SQLCommand.StmtResultType.G_R_QUERY ||  
                   (isMySQL && (sqlcmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_DESCRIBE ||
                                sqlcmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_EXPLAIN)) ||
                   (isMySQL && isMySQLQuery(sqlcmd))) {
            executionType = ExecutionType.ORDSQUERY;
        } else if (sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_JDBC) {
            executionType = ExecutionType.ORDSCALL;
        } else if (hasBatchStatements(sqlReq) ) {
            executionType = ExecutionType.SCRIPTRUNNER;
        } else if (hasComplexDataValues(sqlReq.getBinds())) {
            // if complex bind variables are used,
            // we must use ORDSCALL to best handle
            executionType = ExecutionType.ORDSCALL;
        // if JDBC is explicitly set as Emulate type use ORDSCALL
        } else if (sqlReq.getEmulateType() == SQLRequest.EmulateType.JDBC) {
            executionType = ExecutionType.ORDSCALL;
        } else {
            executionType = ExecutionType.SCRIPTRUNNER;
        }
        // if autotrace traceonly is on, run everything through scriptrunner (not for MySQL)
        Boolean autoTrace = (Boolean)scriptContext.getProperty("TRACEONLY");
        if (autoTrace != null && autoTrace == true && isMySQL == false ) {
            executionType = ExecutionType.SCRIPTRUNNER;
        }
        return executionType;
    }

    /**
     * Only statements starting with "show" count as MySQL queries here; DESCRIBE and EXPLAIN are
     * matched by sub-type in getExecutionType.
     */
    private boolean isMySQLQuery(ISQLCommand sqlcmd) {
        String sql = sqlcmd.getLoweredTrimmedSQL();
        if (sql != null && sql.toLowerCase().trim().startsWith("show")) {
            return true;
        }
        return false;
    }

    /**
     * A metadata failure counts as not MySQL, so the Oracle parser, restriction level and
     * row-count arithmetic apply.
     */
    private boolean isMySQL() {
        try {
            return JDBCConnections.isMySQL(sqlDeps.conn);
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean hasBatchStatements(SQLRequest sqlReq) {
        if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new ScriptRunner for each statement but reuses the shared context, so variables
     * set by earlier statements stay visible. Request binds and substitution variables are copied
     * into the context before each run. Any Throwable, including an Error, becomes a failed result
     * instead of being thrown. DML counts are read back from the context after the run.
     */
    private SQLResult scriptRunner(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        SQLResult result = null;
        try {
            try {
                ScriptRunner runner = new ScriptRunner(sqlDeps.conn, scriptContext.getOutputStream(), scriptContext);
                // we need to ensure the binds are setup
                addBindsToScriptRunnerContext(scriptContext, sqlReq);
                // add substitution variables
                addSubstitutionToScriptRunnerContext(scriptContext, sqlReq);
                runner.run(sqlcmd.getSQLCommand());
                int[] dmlResults = scriptContext.getDMLResult();        
                result = new SQLResultImpl.Builder().dmlResults(dmlResults).resultState(SQLResultImpl.ResultState.SUCCESSFUL).build();
            } catch(Throwable t) {
                result = new SQLResultImpl.Builder().throwable(t).build();
            }
            return result;
        } finally {
        }
    }	
	
	/**
	 * Names are upper-cased for the substitution map, and a request value replaces any existing
	 * variable of the same name.
	 */
	private void addSubstitutionToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
        for (SQLSubVariable subVar : sqlReq.getSubVars()) {
            scriptContext.getMap().put(subVar.getName().toUpperCase(), subVar.getValue());
        }		
	}

    /**
     * Applies substitution first, so the statement is built from the final text. Each request bind
     * is declared as a typed parameter. Giving both the ROW_OFFSET and ROW_COUNT binds turns off
     * automatic pagination. The query is set as the result's owner so that closing the result in
     * processCmd releases it. On failure, the partly built query and result set are still attached
     * so they get closed.
     */
    public SQLResult ordsQuery(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest) throws ServletException, IOException, SQLException {
        SQLResult result = null;
        BindableQuery query = null;
        ResultSet rs = null;
        substitution(sqlcmd.getSQLCommand(), scriptContext);
        try {
            String sql = procesSCN(sqlReq, sqlcmd.getSQLCommand().getModifiedSQL());
            Statement.Builder b = sqlDeps.stmts.query().append(sql);
            boolean containsRowOffsetBindValue = false;
            boolean containsRowCountBindValue = false;
            
            for (SQLBind bind : sqlReq.getBinds()){
                String bindName = bind.getName();
                if (ImplicitParameter.ROW_OFFSET.parameterName().equals(bindName)) {
                    containsRowOffsetBindValue = true;
                } else if (ImplicitParameter.ROW_COUNT.parameterName().equals(bindName)) {
                    containsRowCountBindValue = true;
                }
                b.parameter(bindName, bind.getDataType(), bind.getAccess());
            }
            // Manual pagination needs both implicit binds; a request with only one of them is
            // still paginated.
            boolean hasManualPagination = containsRowOffsetBindValue && containsRowCountBindValue;

            PaginationContext pc = new SQLPaginationContext.Builder().limit(sqlReq.getLimit().longValue())
                    .itemOffset(sqlReq.getOffset().longValue()).build();
             // The cast requires the servlet request to be an ImmutableHttpServletRequest.
             ImmutableHttpServletRequest httpReq = (ImmutableHttpServletRequest)httpRequest;
            // send in pagination context
            ImmutableHttpServletRequest request = httpReq.modify()
                    .addAttribute(    PaginationContext.class.getName(), pc).build();
            
            Statement stmt = b.build();
            PaginationMetadata pm = null;
            // if neither limit nor offset is set, or the pagination binds are given manually, treat as
            // not paginated
            if (sqlReq.getLimit().longValue() == SQLRequest.NOLIMIT.longValue() &&
                sqlReq.getOffset().longValue() == SQLRequest.NOOFFSET.longValue() || hasManualPagination) {
                pm = PaginationMetadata.NOT_PAGINATED;
            } else {
                pm = sqlReq.getPaginationMetadata();
                
            }
            PaginationState state = null;
            stmt = sqlDeps.pagination.paginate(stmt, pm);
            // A paginated query uses the copy of the request that carries the pagination context
            // attribute; a query that is not paginated must be started without one.
            state = sqlDeps.pagination.startPagination(pm == PaginationMetadata.NOT_PAGINATED ? httpRequest : (HttpServletRequest)request, pm);            
            query = sqlDeps.jdbc.query(sqlDeps.conn, stmt);

            // The bound values combine request binds, SQL*Plus variables and the row-range
            // parameters built in getAllBindsAndValues.
            query.bind(getAllBindsAndValues(sqlReq, scriptContext, httpRequest));
            rs = query.executeQuery();
            
            result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).paginationState(state).build();
        } catch (Throwable t) {
            result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).throwable(t).build();            
        }
        return result;
    }

    /**
     * A substitution failure is logged only, and the statement then runs with its text unchanged.
     */
    private void substitution(ISQLCommand sqlcmd, ScriptRunnerContext scriptContext) {
        try {
            Substitution sub = new Substitution(scriptContext);
            sub.replaceSubstitution(sqlcmd);
        } catch (Substitution.SubstitutionException se) {
            sqlDeps.log.warning("problem using substitution");
            sqlDeps.log.warning(se);
        }
    }

    /*
     * Executes the command as a JDBC call, binding the request binds
     * together with the SQL*Plus variables, or as a batch for batch binds.
     */
    private SQLResult ordsJDBCCall(SQLCmd sqlCmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException, SQLException {
        // SQL*Plus variables are collected first, so in the non-batch case a request bind with the
        // same lower-case name replaces one. In the batch case, each converted row map is bound
        // and added with batch(), and SQL*Plus variables are not bound. When the request has no
        // binds, bind is never called. The call executes once in every case.
        SQLResult sqlResult = null;
        BindableCall call = null;
        BindableCallResults proc_result = null;
        try {
            //apply sql with binds to a statement object
            Statement.Builder b = sqlDeps.stmts.jdbc().append(sqlCmd.getSQLCommand().getModifiedSQL());
            for (SQLBind bind : sqlReq.getBinds()) {
                b.parameter(bind.getName(), bind.getDataType(), bind.getAccess());
            }
            Statement stmt = b.build();
            call = sqlDeps.jdbc.call(sqlDeps.conn, stmt);
            Map<String, Object> allBinds = new HashMap<String, Object>();
            allBinds.putAll(getSQLPlusVarBinds(scriptContext));
            //apply binds
            if (sqlReq.getBinds().size() > 0) {
                if (BindUtil.hasBatchBinds(sqlReq)) {
                    List<Map<String, DataValue>> maps = new BatchDataValueBindConverter(sqlReq.getBinds()).convertToMaps();
                    for (Map<String, DataValue> map : maps) {
                        call.bind(map);
                        call.batch();
                    }
                } else {
                	allBinds.putAll(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
                    call.bind(allBinds);
                }
            }
            proc_result = call.execute();
            // Setting the call as owner lets processCmd close it, and the call results are where
            // closeBinds finds OUT values.
            sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(proc_result).build();
        } catch (Throwable t) {
            sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(proc_result).throwable(t).build();
        }
        return sqlResult;
    }

    /**
     * Configures the context for JSON output with restriction level R4, and lowers the restriction
     * to NONE for MySQL; if that check fails, R4 stays. The output encoding and the
     * ResultSetFormatter limits are static, so they apply to every context in the JVM. Setting the
     * row and line limits to the maximum keeps runner output from being cut short.
     */
    private ScriptRunnerContext setupScriptContext(OutputStream out) throws IOException {
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();
        // Writes reach the response only when this buffer is flushed, which is why
        // executeSQLProcess and executeScript flush in finally.
        BufferedOutputStream bos = new BufferedOutputStream(out);

        // output encoding is global
        ScriptRunnerContext.setOutputEncoding("UTF-8");
        scriptContext.setVerify(false);
        scriptContext.putProperty("script.runner.using.systemout", true);
        scriptContext.setSubstitutionOn(true);
        scriptContext.setJSONOutput(true);
        RunnerRestrictedLevel.Level level = RunnerRestrictedLevel.Level.R4;
        scriptContext.setRestrictedLevel(level);
        try {
            if (JDBCConnections.isMySQL(sqlDeps.conn)) {
                scriptContext.setRestrictedLevel(RunnerRestrictedLevel.Level.NONE);

            }
        } catch (SQLException e) {
            sqlDeps.log.fine(e);
        }
        scriptContext.consumerRuning(true);
        scriptContext.setOutputStreamWrapper(bos);
        scriptContext.putProperty("sqlplus.classic.mode", Boolean.FALSE);
        ResultSetFormatter.setMaxLines(Integer.MAX_VALUE);
        ResultSetFormatter.setMaxRows(Integer.MAX_VALUE);
        scriptContext.setCurrentConnection(sqlDeps.conn);

        return scriptContext;
    }

    /**
     * The script is encoded to UTF-8 bytes and decoded with the same charset, so every character
     * survives the round trip. MySQL connections get the MySQL parser.
     */
    private IScriptParser getScriptParser(String statement_text) throws IOException {
        InputStream in = new ByteArrayInputStream(statement_text.getBytes(StandardCharsets.UTF_8));
        // MySQL's parser
        if (isMySQL()) {
            return new MySQLScriptParser(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            return new ScriptParser(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * Request binds win over SQL*Plus variables with the same name. The variable keys come
     * lower-cased from getSQLPlusVarBinds, so a request bind matches only when its name is
     * lower-case.
     */
    private Map<String, Object> getAllBindsAndValues(SQLRequest sqlReq, ScriptRunnerContext scriptContext,HttpServletRequest httpRequest) {
        Map<String, Object> allBinds = new HashMap<>();
        if (sqlReq.getBinds().size() > 0) {
            allBinds.putAll(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
        }
        // add sqlplus binds that are not already bound
        Map<String, Object> sqlplusBinds = getSQLPlusVarBinds(scriptContext);
        for (String key : sqlplusBinds.keySet()) {
            if (allBinds.containsKey(key) == false) {
               allBinds.put(key, sqlplusBinds.get(key));
            }
        }
        // if the row range binds are already given, use them as they are
        if ( allBinds.containsKey(ImplicitParameter.ROW_COUNT.parameterName())== true &&
             allBinds.containsKey(ImplicitParameter.ROW_OFFSET.parameterName()) == true ) {
            return allBinds;
        }
        // otherwise bind the pagination parameters from the request's offset and limit
        Map<String, Object> params = sqlDeps.pagination.paginationParameters(sqlReq.getPaginationMetadata(), httpRequest);
        // e.g., beware off by one errors
          
        int additionalOffset = sqlDeps.pagination.syntax() == PaginationSyntax.LIMIT ? 0 : 1;
        ImplicitParameter.ROW_OFFSET.asParameter().bind(params, sqlReq.getOffset().longValue()+additionalOffset);
          
        // add one to the limit to identify a next page
        long rowCount = isMySQL() ? sqlReq.getLimit().longValue() : sqlReq.getOffset().longValue()+sqlReq.getLimit().longValue();
        // With offset 20, limit 10 and a syntax other than LIMIT, ROW_OFFSET is 21 and ROW_COUNT
        // is 20+10+1 = 31. On MySQL with LIMIT syntax they are 20 and 10+1 = 11, so one row
        // past the page is fetched.
        ImplicitParameter.ROW_COUNT.asParameter().bind(params, rowCount+1);
        // Applied last, so pagination parameters replace any earlier entry with the same key.
        allBinds.putAll(params); 
         
          
        return allBinds;     
    }

    private String procesSCN(SQLRequest sqlReq, String sql) {
        return  sql;        
    }

    /**
     * Batch binds fill the batch variable map; other binds set the context's variable map. With no
     * request binds nothing is set, so variables from earlier statements stay in place.
     */
    private void addBindsToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
        if (BindUtil.hasBatchBinds(sqlReq)) {
            Map<String, List<DataValue>> batchList = new BatchDataValueBindConverter(sqlReq.getBinds(SQLBind.BindProcess.BATCH)).convertToMap();
            if (batchList != null) {
                scriptContext.setBatchVarMap(batchList);
            }
        } else {
            if (sqlReq.getBinds().size() > 0) {
                Map<String, Bind> varMap = new CommonBindConverter(sqlReq.getBinds()).convertToMap();
                if (varMap != null) {
                    scriptContext.setVarMap(varMap);
                }
            }
        }
    }

    private void handleTopErrors(IOException exception) throws IOException {
        //TODO handle server error
        throw exception;
    }

    /**
     * Converts each runner variable into a JDBC bind value keyed by its lower-cased name. A null
     * type means a DataValue-backed bind, NUMBER is parsed as an Integer, and any other type is
     * passed as its string value. Example: a NUMBER variable N with value "42" becomes key "n"
     * mapped to Integer 42, while a value such as "4.5" makes the Integer constructor throw
     * NumberFormatException.
     */
    private Map<String, Object> getSQLPlusVarBinds(ScriptRunnerContext scriptContext) {
        Map<String, Object> params = new HashMap<String,Object>();
        Map<String, Bind> varBinds = scriptContext.getVarMap();
        for (String varName : varBinds.keySet()) {
            Bind bind = varBinds.get(varName);
            String value = bind.getValue();
            String type = bind.getType();
            String bindKey = varName.toLowerCase();
            if (type == null) {  // Datavalue
                params.put(bindKey, bind.getDataValue());
            } else if (type.equalsIgnoreCase("NUMBER")) {
                params.put(bindKey, new Integer(value));
            } else {
                params.put(bindKey, value);
            }
        }
        return params;
    }

	/**
	 * A bind is complex when its data type needs a connection to build its value, other than BLOB
	 * and CLOB. One such bind is enough to return true, and an empty list returns false.
	 */
	private boolean hasComplexDataValues(List<SQLBind> binds) {
		for (SQLBind sqlBind : binds) {
			if (sqlBind.getDataType().requiresConnection() &&
				sqlBind.getDataType() instanceof BLOB == false &&
			    sqlBind.getDataType() instanceof CLOB == false ) {
				return true;
			}
		}
		return false;
	}

}
