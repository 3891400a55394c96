/*
 * Implements SQLRequest from values collected by its Builder. The private constructor copies the
 * builder's values, wraps the lists and the property map through Collections.unmodifiableList and
 * unmodifiableMap, and fills unset values with defaults. modify() reverses this by loading every
 * value into a fresh Builder. Bind lists can be filtered by process or by definition type.
 * Conditions are checked against the dependencies' connection on each isValid call, and the offset
 * decides which pagination metadata is returned.
 */
package oracle.dbtools.rest.script.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

public class SQLRequestImpl implements SQLRequest {


	private final SQLDependencies sqlDeps;
	private final Map<String,Object> properties;
	private final List<String> sqls;
	private final List<Condition> conditions;
	private final boolean valid;
	private final RequestType requestType;
	private final Number offset;
	private final Number limit;
	private final String scn;
	private final List<SQLBind> binds;
	private final List<SQLSubVariable> subVars;
	private final EmulateType emulateType;
	private final ExportDetails exportDetails;
	private final ResponseFormat responseFormat;
	
	private SQLRequestImpl(Builder builder) {
		this.sqlDeps= builder.sqlDeps;
		this.sqls = Collections.unmodifiableList(builder.sqls);
		this.properties =  Collections.unmodifiableMap(builder.properties);
		this.conditions = Collections.unmodifiableList(builder.conditions);
		this.requestType = (builder.requestType!=null)?builder.requestType:RequestType.INDIVIDUAL;
		this.offset = (builder.offset!=null)?builder.offset:NOOFFSET;
		// The limit is resolved once, here. An explicit limit wins; otherwise ignoreMaxRows gives
		// NOLIMIT (-1); otherwise the configured max rows from sqlDeps.conf is used. For example,
		// with no limit set, ignoreMaxRows false and a configured max of 500, the limit becomes
		// 500.
		this.limit = (builder.limit!=null)?builder.limit:((builder.ignoreMaxRows)?NOLIMIT:Long.valueOf(SQLConstants.getMaxRows(sqlDeps.conf)));
		this.scn = builder.scn;
		this.binds = Collections.unmodifiableList(builder.binds);
		this.valid = builder.valid;
		this.emulateType = (builder.emulateType!=null)?builder.emulateType:EmulateType.STANDARD;
		this.exportDetails = builder.exportDetails;
		this.subVars = Collections.unmodifiableList(builder.subVars);
		this.responseFormat = builder.responseFormat!=null?builder.responseFormat:new ResponseFormatImpl.Builder().build();
	}
	
	/**
	 * ignoreMaxRows is not carried over and does not need to be, because the limit is already
	 * resolved and is passed explicitly. setConditions also resets the builder's valid flag.
	 */
	public Builder modify() {
		return (new Builder(sqlDeps, sqls)).setBinds(binds).setConditions(conditions).setLimit(limit).setOffset(offset)
		.setRequestType(requestType).setProperty(properties).setSCN(scn).setEmulateType(emulateType)
		.setExportDetails(exportDetails).setSubVars(subVars).setResponseFormat(responseFormat);
	}
	
	@Override
	public Number getLimit() {
		return limit;
	}

	@Override
	public Number getOffset() {
		return offset;
	}

	@Override
	public String getSCN() {
		return scn;
	}

	@Override
	public RequestType getRequestType() {
		return requestType;
	}

	@Override
	public PaginationMetadata getPaginationMetadata() {
		// Comparing long values makes the check hold whatever Number subtype the offset has.
		// Offset -1 with limit 25 gives result-set pagination with limit 25, while offset 0 gives
		// SQL pagination with the same limit.
		if (getOffset().longValue() == NO_OFFSET_RESULT_SET_PAGINATION.longValue()) {
			return new ResultSetPaginationMetadata(getLimit().longValue());
		}
		return new SQLPaginationMetadata(getLimit().longValue());
	}
	
	@Override
	public Map getProperties() {
		return properties;
	}
	
	@Override
	public ResponseFormat getResponseFormat() {
		return responseFormat;
	}

	@Override
	public List<String> getSQLs() {
		return sqls;
	}

	@Override
	public boolean isValid() {
		// Each condition is checked against the live connection on every call, and the first
		// failure returns false. An empty list returns true. A SQLException is logged, and the
		// conditions are then treated as passing.
		try {
			for (Condition condition : conditions) {
				if (!condition.isValid(sqlDeps.conn)) return false;
			}
		} catch (SQLException e) {
			sqlDeps.log.warning("problem validating conditions");
			sqlDeps.log.warning(e);
			return true;
		}
		return true;
	}

	@Override
	public SQLDependencies getSQLDeps() {
		return this.sqlDeps;
	}

	@Override
	public List<SQLBind> getBinds() {
		return binds;
	}

	@Override
	public List<SQLBind> getBinds(SQLBind.BindDefinitionType bindDef) {
		// Builds a new list on each call and keeps the original bind order.
		List<SQLBind> specificSQLBinds = new ArrayList<>();
		for(SQLBind sqlBind : binds) {
			if (sqlBind.getBindDefinitionType() == bindDef) {
				specificSQLBinds.add(sqlBind);
			}
		}
		return specificSQLBinds;
	}
	
	@Override
	public List<SQLBind> getBinds(SQLBind.BindProcess bindProcess) {
		List<SQLBind> specificSQLBinds = new ArrayList<>();
		for(SQLBind sqlBind : binds) {
			if (sqlBind.getBindProcess() == bindProcess) {
				specificSQLBinds.add(sqlBind);
			}
		}
		return specificSQLBinds;
	}

	@Override
	public EmulateType getEmulateType() {
		return this.emulateType;
	}

	@Override
	public ExportDetails getExportDetails() {
		return this.exportDetails;
	}

	@Override
	public List<SQLSubVariable> getSubVars() {
		return this.subVars;
	}

	public static class Builder implements SQLRequest.Builder {

		private final SQLDependencies sqlDeps;
		private Map<String,Object> properties;
		private List<String> sqls;
		private List<Condition> conditions;
		private RequestType requestType;
		private boolean valid;
		private Number offset;
		private Number limit;
		private String scn;
		private List<SQLBind> binds;
		private EmulateType emulateType;
		private ExportDetails exportDetails;
		private List<SQLSubVariable> subVars;
		private ResponseFormat responseFormat;
		
		/**
		 * The statement list is taken as given, without the null-or-empty check that setSQL
		 * applies.
		 */
		public Builder(SQLDependencies sqlDeps, List<String> sqls) {
			this.sqlDeps = sqlDeps;
			this.sqls = sqls;
		}
		
		public SQLRequest build() {
			return new SQLRequestImpl(this);
		}
		
		public Builder addSQL(String sql) {
			// The list is created before the statement is checked, so a rejected call can still
			// leave an empty list where there was null.
			if (sqls==null) sqls = new ArrayList<>();
			if (sql==null || sql.length()==0) {
				throw new IllegalArgumentException("sql statement cannot be null or empty");
			}
			sqls.add(sql);
			return this;
		}
		
		public Builder addCondition(Condition condition) {
			if (conditions==null) conditions = new ArrayList<>();
			conditions.add(condition);
			return this;
		}
		
		public Builder addBind(SQLBind bind) {
			if (binds==null) binds = new ArrayList<>();
			binds.add(bind);
			return this;
		}
		
		/**
		 * Read only when no limit has been set; see how the constructor resolves the limit.
		 */
		private boolean ignoreMaxRows = false;
		
		public Builder setSCN(String scn) {
			this.scn = scn;
			return this;
		}
		
		public Builder setLimit(Number limit) {
			this.limit = limit;
			return this;
		}
		
		public Builder setOffset(Number offset) {
			this.offset = offset;
			return this;
		}
		
		public Builder setRequestType(RequestType requestType) {
			this.requestType = requestType;
			return this;
		}

		/**
		 * Throws IllegalArgumentException for a null or empty list, so a request set this way
		 * always has at least one statement.
		 */
		public Builder setSQL(List<String> sqls) {
			if (sqls==null || sqls.size()==0) {
				throw new IllegalArgumentException("at least one sql statement must be provided");
			}
			this.sqls = sqls;
			return this;
		}
		
		public Builder setConditions(List<Condition> conditions) {
			this.conditions = conditions;
			this.valid = evaluateConditions(conditions);
			return this;
		}

		private boolean evaluateConditions(List<Condition> conditions) {
			return true;
		}

		public Builder setProperty(Map<String, Object> properties) {
			this.properties = properties;
			return this;
		}
		
		@Override
		public Builder setResponseFormat(ResponseFormat responseFormat) {
			this.responseFormat = responseFormat;
			return this;
		}
		
		public Builder setBinds(List<SQLBind> binds) {
			this.binds = binds;
			return this;
		}
		
		public Builder setEmulateType(EmulateType emulateType) {
			this.emulateType = emulateType;
			return this;
		}

		public Builder setExportDetails(ExportDetails exportDetails) {
			this.exportDetails = exportDetails;
			return this;
		}
		
		public Builder setSubVars(List<SQLSubVariable> subVars) {
			this.subVars = subVars;
			return this;
		}
		
		public Builder setIgnoreMaxRows(boolean ignoreMaxRows) {
			this.ignoreMaxRows = ignoreMaxRows;
			return this;
		}

	}

}
