/*
 * Streams the JSON response for a SQL script run over one servlet response, shaped as
 * {"env":{...},"version":...,"items":[...]} with one object per statement in items. Callers must
 * use this order: startScript, then startSQLCmd and endSQLCmd pairs, then endScript. Two channels
 * write to the same response: jsonWriter holds the JSON nesting state, and
 * httpResponse.getWriter() takes raw fragments such as a leading comma, script-runner extra info
 * and the "resultSet" block produced by the collection resource. Most raw writes follow a
 * jsonWriter flush so the bytes land in order. The "response" array opened by startResponse is
 * closed by endSQLCmdExecution, and the execution type decides whether it comes before or after
 * the binds and results.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLConstants;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.SQLMessages;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.restsql.util.BindUtil;
import oracle.dbtools.restsql.util.JSONUtil;
import oracle.jdbc.OracleDatabaseException;

/**
 * This writes the output in the follow format:
 * { env {...}, items : [{...}, error:"..", result:[]]}
 * 
 *
 */



public class JSONSQLWriter implements SQLResponseWriter {
    /**
     * Built once in the constructor over the servlet output stream, so every method shares one
     * nesting state: an object opened in one method is closed in another.
     */
    private final JSONWriter jsonWriter;
    private final HttpServletResponse httpResponse;
    private final HttpServletRequest httpRequest;
    private final SQLDependencies sqlDeps;
    private final ResponseFormat responseFormat;
    /**
     * Statement type reported when a command has no parsed SQL command.
     */
    final static String OTHER = "other";
    /**
     * Column names passed to ignoreFields, so columns with these names are left out of any printed
     * result set.
     */
    private static final String RN___ = "RN___";
    private static final String CURRENT_SCN___ = "CURRENT_SCN___";

    public JSONSQLWriter(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final SQLDependencies sqlDeps, ResponseFormat responseFormat) throws IOException {
        JSONStreams jsonStreams = new JSONStreamsProvider();
        // The stream is obtained once here; later raw writes go through the response's writer or a
        // fresh getOutputStream call, not through this writer.
        this.jsonWriter = jsonStreams.jsonWriter((OutputStream)httpResponse.getOutputStream());
        this.sqlDeps = sqlDeps;
        this.httpResponse = httpResponse;
        this.httpRequest = httpRequest;
        this.responseFormat = responseFormat;
    }

    @Override
    public OutputStream getOut() {
        // Returns a new stream on each call, with its own 1024-byte buffer. Bytes reach the client
        // only on flush or when a write finds the buffer full. For example, writing 1025 bytes
        // sends the first 1024 when the last byte arrives, and that last byte waits for the next
        // flush.
        return new OutputStream() {
            private static final int BUF_SIZE = 1024;
            private final byte[] buf = new byte[BUF_SIZE];
            private int count = 0;
            
            @Override
            public void write(int b) throws IOException {
                // ensure there is space in the buffer
                if (count == BUF_SIZE) {
                    // flush resets count to 0, so the store below always has room.
                    flush();
                }
                // add a byte to the buffer
                buf[count++] = (byte)b;
            }
            
            // flush writes out the buffer
            @Override
            public void flush() throws IOException {
                // Pending JSON from jsonWriter is pushed out first, so buffered raw bytes never
                // come before JSON written earlier.
                jsonWriter.flush();
                ServletOutputStream os = httpResponse.getOutputStream();
                if (count > 0) {
                    os.write(buf, 0, count);
                    count = 0;
                }
                os.flush();
            }
        };
    }

    @Override
    public void startScript(Script script) throws IOException{
        // The object and the items array opened here stay open until endScript; each statement's
        // object is added inside that array.
        jsonWriter.startObject();
        writeEnv();
        writeScriptVersion(script);
        jsonWriter.propertyName("items");
        jsonWriter.startArray();
    }

    @Override
    public void endScript(Script script) throws IOException{
        // Closes the items array and then the top-level object, which undoes startScript in
        // reverse order.
        jsonWriter.endArray(); // for property items
        jsonWriter.flush();

        jsonWriter.endObject();
        jsonWriter.flush();
    }

    @Override
    public void startSQLProcess() throws IOException {
        //nothing
    }

    @Override
    public void endSQLProcess() throws IOException {
        //nothing
    }

    @Override
    public void startSQLCmd(SQLCmd sqlcmd,  SQLRequest sqlRequest, SQLProcess sqlProcess, final ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException {
        
        // Opens the statement's object; endSQLCmd closes it in its finally block.
        jsonWriter.startObject();
        sqlCmdHeader(sqlcmd, sqlRequest, sqlProcess);
        startSQLCmdExecution(scriptContext, sqlcmd, executionType);
        
    }

    @Override
    public void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException {
        try {
            scriptContext.getOutputStream().flush();
            // The script runner reports failure through this context property; a missing value
            // means no error was flagged and is treated as false.
            Boolean hasErrors = (Boolean) scriptContext.getProperties().get("sqldev.error");
            //No errors from scriptRunner
            if(hasErrors == null) {
                hasErrors = false;
            }
            // For ORDSQUERY the binds and the resultSet or errors come first, then an empty
            // "response" array is opened and at once closed, then extra info and counts. For other
            // types the response array was opened in startSQLCmd and is closed first here, then
            // counts, binds and results follow.
            if (executionType == SQLExecutor.ExecutionType.ORDSQUERY) {
                if (responseFormat.getBinds()) {
                    writeBinds(sqlRequest, scriptContext, result, httpRequest);
                }
                writeResult(sqlCmd, result);
                startResponse();
                endSQLCmdExecution(sqlCmd, scriptContext, executionType);
                writeExtraScriptContext(sqlCmd, scriptContext);
                writeDMLResult(scriptContext.getDMLResult(), BindUtil.hasBatchBinds(sqlRequest), hasErrors);
                
            } else {
                endSQLCmdExecution(sqlCmd, scriptContext, executionType);
                // With a call result the "result" counts come from its rowsAffected, and the
                // script runner's extra info is not written for this statement.
                if (result.getCallResult() == null) {
                    writeExtraScriptContext(sqlCmd, scriptContext);
                    writeDMLResult(scriptContext.getDMLResult(), BindUtil.hasBatchBinds(sqlRequest), hasErrors);
                }
                else {
                    writeCallResult(result.getCallResult(), BindUtil.hasBatchBinds(sqlRequest));
                }
                if (responseFormat.getBinds()) {
                    writeBinds(sqlRequest, scriptContext, result, httpRequest);
                }
                writeResult(sqlCmd, result);
            }
        } finally {
            // Closing the statement object even when an exception escapes keeps the next
            // statement's object correctly nested inside items.
            this.jsonWriter.endObject();
            this.jsonWriter.flush();
        }
    }

    /**
     * Writes "result" only when the format asks for it or the runner flagged an error. Null counts
     * give 0. Batch binds or more than one count give an array. Otherwise the single count is
     * written as a number. For example, [3] gives 3, [1,2] gives [1,2], [5] with batch binds gives
     * [5], and [] without binds gives 0.
     */
    private void writeDMLResult(int[] dmlResults, boolean hasBinds, boolean hasErrors) throws IOException {
        // write the result when requested or when there were errors
        if(responseFormat.getResult() || hasErrors) {
            jsonWriter.propertyName("result");
            if (dmlResults == null) {
                jsonWriter.value(0);
            } else if (hasBinds || dmlResults.length > 1) {
                jsonWriter.startArray();
                for(int dmlResult : dmlResults) {
                    jsonWriter.value(dmlResult);
                }
                jsonWriter.endArray();
            } else {
                //only one dml result
                if(dmlResults.length == 1) {
                    jsonWriter.value(dmlResults[0]);
                } else {
                    //protect against this case
                    jsonWriter.value(0);
                }
            }
            jsonWriter.flush();
        }
    }

    /**
     * Unlike writeDMLResult, this always writes "result": an array of every rowsAffected entry for
     * batch binds, otherwise only the first entry.
     */
    private void writeCallResult(BindableCallResults callResult, boolean hasBatchbinds) {
        jsonWriter.propertyName("result");
        if (hasBatchbinds) {
            jsonWriter.startArray();
            for (int rowsAffectedIndex=0;  rowsAffectedIndex < callResult.rowsAffected().length; rowsAffectedIndex++) {
                jsonWriter.value(callResult.rowsAffected()[rowsAffectedIndex]);
            }
            jsonWriter.endArray();
        } else {
            jsonWriter.value(callResult.rowsAffected()[0]);
       }
    }

	private void writeScriptVersion(Script script) {

		// The version property is written only when the script carries one.
		if (script.getVersion() != null) {
			jsonWriter.property("version", script.getVersion().toCanonicalString());
		}
	}

    /**
     * Add any extra information from the script contaxt not normally covered
     * @param sqlCmd
     * @param scriptContext
     * @throws IOException 
     */
    private void writeExtraScriptContext(SQLCmd sqlCmd, ScriptRunnerContext scriptContext) throws IOException {
        ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).flush();
        // Each nonblank extra item is appended raw after a comma, so it joins the open statement
        // object as further properties. This relies on the jsonWriter flush done just before in
        // endSQLCmdExecution.
        List<String> extraInfo = ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).getExtraInfo();
        for(String extraInfoItem : extraInfo) {
            if(extraInfoItem != null && !extraInfoItem.trim().equals("")) {
                //At this point re-writing back to the SQLJSON writer legacy error details
                if(extraInfoItem.trim().contains("errorDetails\":\"unknown")) {
                    String errorLine = "";
                    String errorMessage = "";
                    String[] errorItems = extraInfoItem.trim().split(",");
                    for(String details : errorItems) {
                        if(details.contains("errorLine")) {
                            // Works only because the errorLine piece comes before errorDetails in
                            // the item; in the other order the message gets an empty line number.
                            errorLine = details.split(":")[1];
                        } else if(details.contains("errorDetails")) {
                            details =  "\"errorDetails\":\"Error starting at line " + errorLine + " Unknown Command\"";
                        }
                        errorMessage += details + ",";
                    }
                    
                    extraInfoItem = errorMessage.substring(0, errorMessage.length()-1); //substring off trailing comma
                }
                httpResponse.getWriter().write(",");
                httpResponse.getWriter().write(extraInfoItem);
            }
        }
        extraInfo.clear();
        //need to do final flush to write out string
        httpResponse.getWriter().flush();
    }

    /**
     * If the result set repeats a column name, only an ambiguous-column errorDetails is written:
     * no rows are printed, and any throwable is not reported either. Otherwise a raw comma starts
     * the "resultSet" property, and errors from the throwable follow.
     */
    private void writeResult(SQLCmd sqlCmd, SQLResult result) throws IOException {
        boolean containsDuplicatedColumn = false;
        if (result.getResultSet() != null) {
            ResultSet rs = result.getResultSet();
            containsDuplicatedColumn = containsDuplicatedColumn(rs);
            if (containsDuplicatedColumn) {
                jsonWriter.property("errorDetails", SQLMessages.from("AMBIGUOUS_COLUMN_MESSAGE").toString());
                jsonWriter.flush();
            } else {
                // The raw comma separates "resultSet" from the JSON properties already written to
                // the open statement object.
                httpResponse.getWriter().write(",");
                printResultSet(rs, result);
            }
        }
        if (!containsDuplicatedColumn && result.getThrowable() != null) {

            Throwable t = result.getThrowable();
            writeErrors(t, sqlCmd);
        }
    }

    /**
     * HashSet.add returns false on a repeat, so the first duplicate name ends the scan. For
     * example, columns ID, NAME, ID return true at index 3. Names are compared as exact strings,
     * and JDBC column indexes start at 1. A metadata SQLException is turned into the error that
     * ResourceGeneratorErrors.handle returns, and that error is thrown.
     */
    private boolean containsDuplicatedColumn(ResultSet rs) {
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = rs.getMetaData().getColumnCount();
            Set<String> columnNamesSet = new HashSet<>();
            for (int i = 1; i <= columnCount; i++) {
                String columnName = metaData.getColumnName(i);
                if (!columnNamesSet.add(columnName)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * A SQLException gives errorCode, errorLine, errorColumn, errorMessage and errorDetails. Any
     * other throwable gives a single "error" string made from toString plus the localized message.
     * Line and column stay 0 unless the cause is an OracleDatabaseException.
     */
    private void writeErrors(Throwable t, SQLCmd sqlCmd) throws IOException {
        if (t instanceof SQLException) {
            int errorCode = ((SQLException)t).getErrorCode();
            String jdbcErrorMessage = ((SQLException) t).getMessage();
            String errorDetails = getErrorDetails(jdbcErrorMessage);
            
            int errorColumn = 0;
            int errorLine = 0;
            
            /* <------------sql-------------------------->
             * <-- beforeSql --><----- sql ------><-after->
             * Example: '<-beforeSql->SELECT<-after->'
             */
            //line 1 column are zero based. this adjust to 1
            
            if(t.getCause() != null && t.getCause() instanceof OracleDatabaseException) {
                OracleDatabaseException e = (OracleDatabaseException)t.getCause();
            
                // The driver reports the position within the SQL it executed. Subtracting where
                // this command's text starts inside that SQL makes the position relative to the
                // command. When both texts are equal, indexOf is 0 and the position is unchanged.
                int errorPosition = (e.getErrorPosition() - e.getSql().indexOf(sqlCmd.getSQLCommand().getSql()));
                
                Object[] lines = sqlCmd.getSQLCommand().getSql().lines().toArray();
                
                int pos = 0;
                for(int line=0; line < lines.length ;line++) {
                    int len = ((String)lines[line]).length();
                
                    if (pos + len >= errorPosition) {
                        errorLine = line+1;
                        errorColumn = (errorPosition - pos -1);
                        break;
                    }
                    pos += len;
                }
            }
            
            jsonWriter.propertyName("errorCode");
            jsonWriter.value(errorCode);
            jsonWriter.propertyName("errorLine");
            jsonWriter.value(errorLine);
            jsonWriter.propertyName("errorColumn");
            jsonWriter.value(errorColumn);
            jsonWriter.property("errorMessage", jdbcErrorMessage.trim());
            jsonWriter.property("errorDetails", errorDetails);
        }
        else {
            jsonWriter.propertyName("error");
            jsonWriter.value(t.toString() + " "+t.getLocalizedMessage());
        }
        jsonWriter.flush();
    }

    /**
     * Looks up the extended explanation for the message; a failed lookup yields an empty string,
     * so errorDetails is still written.
     */
    private String getErrorDetails(String jdbcErrorMessage) {
        try {
            Oerr oerr = new Oerr();
            return oerr.oerr(jdbcErrorMessage);
        } catch (OerrException e) {
            return "";
        }
    }

    private void endSQLCmdExecution(SQLCmd sqlCmd, final ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException {
        try {
            // Script-runner executions skip the end listeners here, matching startSQLCmdExecution,
            // which also skips the begin listeners for them.
            if (executionType != SQLExecutor.ExecutionType.SCRIPTRUNNER) {
                CommandRegistry.fireEndListeners(sqlDeps.conn, scriptContext, sqlCmd.getSQLCommand());
            }
            ((JSONWrapBufferedOutputStream)scriptContext.getOutputStream()).flush();
        } finally {
            //only if it is setup to do a response, don't do anything otherewise
            if (responseFormat.getResponse()) {
                // Guarded by the same flag as startResponse, so the array is closed only if it was
                // opened. Doing this in finally keeps the JSON balanced when a listener or flush
                // throws.
                jsonWriter.endArray();
            }
            jsonWriter.flush();
        }
    }
    /**
     * Write binds if there are any.
     * <b>Note</b> binds are an output even if not specified in the input as their value could have been chainged during the select/ dml operation. 
     * Specifically variables and adhocbinds.
     * @param sqlRequest
     * @throws IOException
     */
    private void writeBinds(SQLRequest sqlRequest, ScriptRunnerContext scriptContext, SQLResult sqlResult, HttpServletRequest httpRequest) throws IOException {
        // The binds array is written only when the request has binds; an empty list adds no
        // "binds" property at all.
        if (!sqlRequest.getBinds().isEmpty()) {
            try{
                jsonWriter.propertyName("binds");
                jsonWriter.startArray();
                DataValue resultDataValue = null;

                for (SQLBind sqlBind : sqlRequest.getBinds()) {
                    if (sqlResult.getCallResult() != null) {
                        // A call result is looked up by the bind's exact name; otherwise the
                        // runner's variable map is looked up by the upper-cased name, so "myVar"
                        // matches the variable MYVAR.
                        resultDataValue = (DataValue) sqlResult.getCallResult().get(sqlBind.getName());
                    } else if (scriptContext.getVarMap() != null) {
                        // since there is no specific support for in binds saying variable already exists, and no call result, then it will not match
                        // hence there will be no conflict.
                        Bind bind = scriptContext.getVarMap().get(sqlBind.getName().toUpperCase());
                        // Cleared so that a bind missing from the variable map does not show the
                        // previous bind's value.
                        resultDataValue = null;
                        if (bind != null) {
                            resultDataValue = bind.getDataValue();
                        } 
                    }
                    writeBind(sqlBind, resultDataValue, sqlResult); // might be null result
                }

            }catch(Throwable e) {
                // Any failure is logged and swallowed, so the statement's output goes on; the
                // finally still closes the binds array.
                sqlDeps.log.warning(e);
            } finally {
                jsonWriter.endArray();
                jsonWriter.flush();
            }
        }
    }

    /**
     * Writes one bind object: index, name, data_type, mode, batch, extra properties, value, result
     * and errors, each only when present. Errors met while converting the result are collected and
     * written last instead of stopping the output.
     */
    private void writeBind(SQLBind sqlBind, DataValue resultDataValue, SQLResult sqlResult) throws IOException, SQLException {
        // This is an array of errors writing the binds
        // - we log them and then push them out after the bind is written as information about the errors to the client
        List<String> bindWritingErrors = new ArrayList<>();
        // INDEX position of bind
        jsonWriter.startObject();
        if (sqlBind.getIndex() != null) {
            jsonWriter.propertyName("index");
            jsonWriter.value(sqlBind.getIndex());
        }
        // <name> for generated binds (adhocbind1) do not print the name
        if (sqlBind.getName() != null && !sqlBind.getName().startsWith("adhocbind")) {
            jsonWriter.propertyName("name");
            jsonWriter.value(sqlBind.getName());
        }
        // <data_type> text data type of the bind
        if (sqlBind.getDataType() != null) {
            jsonWriter.propertyName("data_type");
            jsonWriter.value(sqlBind.getDataType().getBaseDataTypeString());
        }
        // IN is the default mode, so it is left out; only other modes are named.
        if (sqlBind.getMode() != null && sqlBind.getMode() != SQLBind.BindMode.IN) {
            jsonWriter.propertyName("mode");
            jsonWriter.value(sqlBind.getMode().getJSONName());
        }
        // <batch> only written if in batch mode
        if (sqlBind.getBindProcess() != null && sqlBind.getBindProcess() == SQLBind.BindProcess.BATCH) {
            jsonWriter.propertyName("batch");
            if (sqlBind.getBindProcess() == SQLBind.BindProcess.BATCH) {
                jsonWriter.value(true);
            } else {
                jsonWriter.value(false);
            }
        }
        // An item writer is built per bind, and it formats the extra properties, the input value
        // and the result.
        UriRequest uriRequest = UriRequest.uriRequest(httpRequest);
        JSONItemWriter jsonItemWriter = new JSONItemWriter(sqlDeps, uriRequest, jsonWriter, null);

        if (sqlBind.getProperties() != null && sqlBind.getProperties().size() > 0) {
            for(String attribute : sqlBind.getProperties().keySet()) {
                jsonWriter.propertyName(attribute);
                JSONUtil.printValue(jsonWriter, jsonItemWriter, sqlBind.getProperties().get(attribute));
            }
        }
        // <value>, if no value found then it is just not printed out.
        if (sqlBind.getInDataValues().size() > 0) {
            jsonWriter.propertyName("value");
            JSONUtil.printValue(jsonWriter, jsonItemWriter, sqlBind.getBindJSONObject().get("value"));
        }
        // If proc out then write data
        if (sqlBind.getMode() != null && sqlBind.getMode().hasResult()) {
            // <result> a "thing" output from a procedure call
            jsonWriter.propertyName("result");
            // A bind with an out mode but no returned value still gets "result": null.
            if (resultDataValue == null) {
                jsonItemWriter.writeValue(null);
            } else {
                Object resultObj = null;
                try {
                    // A failed JDBC conversion is recorded in the errors list; resultObj stays
                    // null, so the value is then written through the item writer.
                    resultObj = resultDataValue.getTypedValue(ValueType.JDBC);
                } catch (Throwable t) {
                    sqlDeps.log.fine(t);
                    bindWritingErrors.add(t.getMessage());
                }
                // A cursor result is written as {"resultSet": ...}. The flush sends the brace
                // before printResultSet writes raw text to the response writer.
                if ( (resultObj instanceof ResultSet) ) {
                    jsonWriter.startObject();
                    jsonWriter.flush();
                    printResultSet((ResultSet)resultObj, sqlResult);
                    jsonWriter.endObject();
                } else {
                    try {
                        jsonItemWriter.writeValue(resultDataValue);
                    } catch (DataTypeMarshallingException dtme) {
                        sqlDeps.log.fine(dtme);
                        jsonItemWriter.writeValue(null);
                        bindWritingErrors.add(dtme.getMessage());
                    }
                }
            }
        }
        // write errors if any encountered
        if (!bindWritingErrors.isEmpty()) {
            // Errors go after the result, inside the same bind object.
            jsonWriter.propertyName("errors");
            jsonWriter.startArray();
            for (String bindWritingError : bindWritingErrors) {
                jsonWriter.value(bindWritingError);
            }
            jsonWriter.endArray();
        }
        jsonWriter.endObject();
        jsonWriter.flush();
    }

    /**
     * Writes the raw "resultSet": key, then the collection resource writes the page itself to the
     * response. The result's pagination state is used if it has one; otherwise a new one is
     * started from the request, with the configured maximum rows and item-offset paging. The
     * finally flushes the writer even if generation fails.
     */
    private void printResultSet(final ResultSet rs, final SQLResult result) throws IOException {
        try {
            httpResponse.getWriter().write("\"resultSet\":");

            PaginationState paginationState = result.getPaginationState();
            if (paginationState == null) {
                paginationState = sqlDeps.pagination.startPagination(httpRequest, getPaginationMetadata());
            }
            final JDBCCollectionResource.Builder builder = getJDBCCollectionResourceBuilder(paginationState.limit());
            // Column metadata is included in the output only when the response format asks for it.
            if (responseFormat.getResultSetMetaData()) {
                builder.includeResultSetMetadata(true);
            } else {
                builder.includeResultSetMetadata(false);
            }
            builder.build().generate(httpRequest, httpResponse, rs, paginationState);
        } finally {
            httpResponse.getWriter().flush();
        }
    }

    private PaginationMetadata getPaginationMetadata() {
        // The page limit comes from the configured maximum rows, and paging is by item offset.
        return new PaginationMetadataImpl(SQLConstants.getMaxRows(sqlDeps.conf), PaginationStrategy.ITEM_OFFSET);
    }
    
    private JDBCCollectionResource.Builder getJDBCCollectionResourceBuilder(long limit) {
        // Builds a plain collection with no hyperlinks, no metadata, no links and no editing,
        // leaving out the RN___ and CURRENT_SCN___ columns.
        return sqlDeps.resources.collection().createHyperLinks(false).hasMetadata(false).ignoreFields(new String[] { RN___, CURRENT_SCN___ }).includeLinks(false).editable(false).pageSize(limit).pageSize(0L);
    }

    private void writeEnv() {
        jsonWriter.propertyName("env");
        jsonWriter.startObject();
        jsonWriter.propertyName("defaultTimeZone");
        // This is the JVM default time zone ID, for example "UTC", not a session or request
        // setting.
        String defaultTimeZoneId = TimeZone.getDefault().getID();
        jsonWriter.value(defaultTimeZoneId);
        jsonWriter.endObject();
    }

    private void startSQLCmdExecution(ScriptRunnerContext scriptContext, SQLCmd sqlcmd,
            SQLExecutor.ExecutionType executionType) throws IOException {
        // For ORDSQUERY the response array is opened later, in endSQLCmd; every other type opens
        // it here, before the statement runs.
        if (executionType != SQLExecutor.ExecutionType.ORDSQUERY) {
            startResponse();
        }
        if (executionType != SQLExecutor.ExecutionType.SCRIPTRUNNER) {
            CommandRegistry.fireBeginListeners(sqlDeps.conn, scriptContext,sqlcmd.getSQLCommand());
        }
    }

    private void startResponse() throws IOException {
        // The response array is opened only when the format asks for it, and endSQLCmdExecution
        // checks the same flag to close it, so opens and closes always pair up.
        if (responseFormat.getResponse()) {
            jsonWriter.propertyName("response");
            jsonWriter.startArray();
        }
    }

    private void sqlCmdHeader(SQLCmd sqlCmd, SQLRequest sqlRequest, SQLProcess sqlProcess) {
        //Write out properties in request or process.
        if ((!Collections.isEmpty(sqlProcess.getProperties()) || !Collections.isEmpty(sqlRequest.getProperties()))){
            writeProperties(sqlProcess.getProperties(), sqlRequest.getProperties());
        }
        
        jsonWriter.propertyName("statementId");
        jsonWriter.value(sqlCmd.getStmtCount());
        //<statementType>INSERT</statementType>
        if (responseFormat.getStatementInformation()) {
            jsonWriter.propertyName("statementType");
            jsonWriter.value(getStatementType(sqlCmd.getSQLCommand()));
            jsonWriter.propertyName("statementPos");
            
            // With no parsed command, statementPos is the string "unknown" instead of a start and
            // end line object.
            if(sqlCmd.getSQLCommand() == null) {
                jsonWriter.value("unknown");
            } else {
                int start_line = sqlCmd.getSQLCommand().getStartLine();
                int end_line = sqlCmd.getSQLCommand().getEndLine();
                jsonWriter.startObject();
                jsonWriter.propertyName("startLine");
                jsonWriter.value((start_line+1)); // to handle zero base line must add 1 for line numbers.
                jsonWriter.propertyName("endLine");
                jsonWriter.value((end_line+1)); //to handle zero base line must add 1 for line numbers.
                jsonWriter.endObject();
            }
        }
        if (responseFormat.getStatementText()) {
            //first check if stmt had DML batch:
            if(sqlCmd.getSQLCommand().getBatchStatements() != null) {
              List<String> stmts = sqlCmd.getSQLCommand().getBatchStatements();
              jsonWriter.propertyName("statementText");
              jsonWriter.startArray();
              for(String stmt : stmts) {
                  jsonWriter.value(stmt);
              }
              jsonWriter.endArray();
            } else {
                /*
                 * if the statement is one block separated by slash(/) then
                 * condensedCmd is not the original SQL command as all 
                 * new line characters are removed from the condensedCmd 
                 * we need to get the original command SQL.
                 */
                jsonWriter.property("statementText", sqlCmd.getSQLCommand().getSQLOrig());
            }
        }
    }

    /**
     * Writes {"properties":{"statement":{...},"query":{...}}}, with process properties under
     * statement and request properties under query.
     */
    private void writeProperties(Map<String, Object> sqlProcessProperties, Map<String, Object> sqlRequestProperties) {
        jsonWriter.propertyName("properties");
        jsonWriter.startObject();
        //statement properties
        jsonWriter.propertyName("statement");
        jsonWriter.startObject();
        writeProperties(sqlProcessProperties);
        jsonWriter.endObject();
        //query properties
        jsonWriter.propertyName("query");
        jsonWriter.startObject();
        writeProperties(sqlRequestProperties);
        jsonWriter.endObject();
        jsonWriter.endObject();
    }

    /**
     * A null map writes nothing, which leaves the enclosing object empty. A SQLException from the
     * item writer is logged at fine level and stops the loop, and the caller still closes the
     * object.
     */
    private void writeProperties(Map<String, Object> properties) {
        if (properties != null) {
            try { 
                UriRequest uriRequest = UriRequest.uriRequest(this.httpRequest);
                JSONItemWriter jsonItemWriter = new JSONItemWriter(sqlDeps, uriRequest, jsonWriter, null);
                for(String key : properties.keySet()) {
                    jsonWriter.propertyName(key);
                    jsonItemWriter.writeValue(properties.get(key));
                }
            } catch (SQLException e) {
                sqlDeps.log.fine(e);
            }
        }
    }
    
    private String getStatementType(ISQLCommand sqlcmd) {
        // A null command gives "other"; any other command reports its own readable type.
        if (sqlcmd == null) {
            return OTHER;
        }
        return sqlcmd.getReadableType();

    }
}
