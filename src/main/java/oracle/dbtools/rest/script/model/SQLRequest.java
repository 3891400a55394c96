/*
 * Defines a request to run SQL statements, its builder, and the names and defaults that
 * implementations share. SQLRequestImpl fills null builder values from the defaults here. A
 * missing offset becomes NOOFFSET, a missing limit becomes NOLIMIT when max rows are ignored, and
 * missing request or emulate types become INDIVIDUAL or STANDARD.
 */
package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * SQLRequest represents the the request to run one or more SQL statements. The actual request is the responsibility of the
 * concrete implementation of SQLRequest . An implementation of SQLResponse will represent the actual response when executing the 
 * statement(s)
 * @see SQLResponse
 *
 */
public interface SQLRequest {
		
	public static final String STATEMENT_TEXT = "statementText";
	public static final String OFFSET = "offset";
	public static final String LIMIT = "limit";
	public static final String BINDS = "binds";
	public static final String ASOF = "$asof";
	public static final String SCN = "$scn";
	public static final String FORMAT_DETAILS = "formatDetails";
	public static final String STATEMENT_NAME = "statementName";
	

	/**
	 * NOLIMIT (-1) is the limit used when max rows are ignored, and NOOFFSET (0) is the default
	 * offset. An offset equal to NO_OFFSET_RESULT_SET_PAGINATION (-1) makes getPaginationMetadata
	 * choose result-set pagination instead of SQL pagination.
	 */
	public static final Number NOLIMIT = -1L;
	public static final Number NOOFFSET = 0L;
	public static final Number NO_OFFSET_RESULT_SET_PAGINATION = -1L;
	
	public enum RequestType  {BATCH, INDIVIDUAL}
	public enum EmulateType  {JDBC, SQLPLUS, STANDARD}
	
	Number getLimit();
	Number getOffset();
	Map<String,Object> getProperties();
	boolean isValid();
	String getSCN();
	RequestType getRequestType();
	List<String> getSQLs();
	List<SQLBind> getBinds();
	List<SQLSubVariable> getSubVars();
	List<SQLBind> getBinds(SQLBind.BindProcess in);
	List<SQLBind> getBinds(SQLBind.BindDefinitionType implicit);
	PaginationMetadata getPaginationMetadata();
	/**
	 * Returns a builder pre-filled with this request's values, so a changed copy can be built
	 * while this request stays as it is.
	 */
	Builder modify();
	SQLDependencies getSQLDeps();
	EmulateType getEmulateType();
	ExportDetails getExportDetails();
	ResponseFormat getResponseFormat();
	
	/**
	 * Each setter returns the builder for chaining. The add methods append to lists, while the set
	 * methods replace whole values.
	 */
	public abstract static interface Builder {
		
		SQLRequest build();
		Builder addSQL(String sql);
		Builder addCondition(Condition condition);
		Builder addBind(SQLBind bind);
		Builder setSCN(String scn);
		Builder setLimit(Number limit);
		Builder setOffset(Number offset);
		Builder setRequestType(RequestType requestType);
		Builder setSQL(List<String> sqls);
		Builder setConditions(List<Condition> conditions);
		Builder setProperty(Map<String, Object> properties);
		Builder setBinds(List<SQLBind> binds);
		Builder setEmulateType(EmulateType emulateType);
		Builder setExportDetails(ExportDetails exportDetails);
		Builder setSubVars(List<SQLSubVariable> subvars);
		Builder setResponseFormat(ResponseFormat responseFormat);
	}
	
}
