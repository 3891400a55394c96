/*
 * Runs a prepared or callable statement and gathers its results: OUT and IN OUT parameter values
 * keyed by name, plus any generated-column values. While binding, each outbound parameter is
 * entered in an OutboundParameters table that maps its name to positions and each position to a
 * datatype and binding strategy. After executeUpdate, or executeBatch once batch() has been
 * called, every outbound parameter of the statement is read back through that table. The
 * massageValues chain then turns it into a DataValue, stream, reader or Timestamp. The results go
 * into an immutable map wrapped with the update counts.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.OracleBfileInputStream;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class BindableCallImpl extends BindableBase implements BindableCall {

	public BindableCallImpl(Log log, PreparedStatement preparedStatement, Statement stmt, Maps maps) {
		super(preparedStatement, stmt);
		this.log = log;
		this.maps = maps;
	}

	/**
	 * Appends statement to JDBC statement batch.
	 */
	@Override
	public BindableCall batch() throws SQLException {
		// Batching is refused with an SQLException when the statement declares generated columns.
		if (NullOrEmpty.nullOrEmpty(stmt.generatedColumns())) {
			preparedStatement().addBatch();
			// The flag is never reset, so once batch() has been called every later execute uses
			// executeBatch.
			this.batch = true;
		} else {
			throw new SQLException("not permitted with auto generated columns");
		}
		return this;
	}

	/**
	 * Executes statement using prepared statement 'executeUpdate()' if there is no 
	 * batch; otherwise 'executeBatch'. 
	 */
	@Override
	public BindableCallResults execute() throws SQLException {
		super.beforeExecute();

		// A one-element array lets both paths yield int[]; e.g. a single update touching 3 rows
		// gives {3}.
		int[] rowsAffectedCount = {0};
		ImmutableMap.Builder<String, Object> params = maps.builder();
		try {
			if (this.batch) {
				rowsAffectedCount = preparedStatement().executeBatch();
			} else {
				rowsAffectedCount[0] = preparedStatement().executeUpdate();
			}
			// Outbound parameters and generated columns are read only after execution succeeds; a
			// failure in either is logged with boundValues and rethrown.
			bindOutboundParameters(params);
			bindGeneratedColumns(params);
		} catch (SQLException e) {
			log.fine("Error occurred during execution of: " + stmt + "with values: " + boundValues);
			log.fine(e);
			throw e;
		}

		ImmutableMap<String, Object> results = params.build();
		return new BindableCallResultsImpl(this, rowsAffectedCount, results);
	}

	/**
	 * Gets statement.
	 */
	@Override
	public Statement statement() {
		return this.stmt;
	}

	@Override
	protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
		BindingMode bindMode = param.access().asBindingMode();
		Object inputValue = value;
		// Any effective mode other than IN is bound here as an outbound parameter; IN parameters
		// go to the base data-type path.
		if(bindMode.getEffectiveMode() != BindingMode.IN) {
			try {
				outbounds.add(param.name(), index);
				DataType datatype = param.datatype();
				if(inputValue == null) {
					if(datatype != null) 
						inputValue = datatype.getDataValue(null);
				}
				String bindToken = ":" + index;
				DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype, bindMode);
				bindContext.setStatement(preparedStatement());
				BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
				callBinding.setByPositionBindToken(bindToken);
				boundValues.put(index, inputValue);
				// The datatype and strategy are stored per position so the output is later read
				// through the same strategy that bound it.
				outbounds.add(index, datatype);
				outbounds.add(index, callBinding);
				// call() casts to CallableStatement, so this path needs a statement that was
				// prepared as a call.
				callBinding.bind(call(), (DataValue) inputValue);
			} catch (SQLException e) {
				log.info("Error occurred while binding parameter at index: " + index + " for statment: " + this.stmt
						+ "with value: " + inputValue);
				log.info(e);
				throw e;
			}	
		} else {
			super.bind(bindContext, index, param, value);
		}
	}

	/**
	 * Binds value to the <code>index</code> position in this statement.
	 */
	@Override
	protected void bind(int index, Statement.Parameter param, Object value) throws SQLException {
		// The base class binds the inbound value first; outbound parameters are then registered
		// with a null datatype and strategy, so their values are read back by plain getObject.
		super.bind(index, param, value);
		if (param.outbound()) {
			outbounds.add(param.name(), index);
			outbounds.add(index, (DataType) null);
			outbounds.add(index, (BindingStrategy) null);
			// For an UnknownParameterType parameter the bound value's class picks the type, e.g. a
			// null value registers VARCHAR.
			call().registerOutParameter(index, sqlType(param.type(), value));
		}
	}

	private void bindGeneratedColumns(ImmutableMap.Builder<String, Object> params) throws SQLException {
		Iterable<String> generatedColumns = stmt.generatedColumns();
		// Only the first row of generated keys is read, and result column i+1 is stored under the
		// i-th declared name; with no row nothing is added.
		int size = Iterables.size(generatedColumns);
		if (size > 0) {
			try (ResultSet rs = preparedStatement().getGeneratedKeys()) {
				Iterator<String> iter = generatedColumns.iterator();
				if (rs != null && rs.next()) {
					for (int i = 0; i < size; i++) {
						String key = iter.next();
						Object value = rs.getObject(i + 1);
						params.add(key, value);
					}
				}
			}
		}
	}

	private void bindOutboundParameters(ImmutableMap.Builder<String, Object> params) throws SQLException {
		for (Statement.Parameter p : stmt.outbound()) {
			// Each outbound name is resolved through OutboundParameters, which may check several
			// positions for one name.
			Object value = outbounds.value(call(), p.name());
			params.add(p.name(), value);
		}
	}

	private CallableStatement call() {
		PreparedStatement stmt = preparedStatement();
		return (CallableStatement) stmt;
	}
	
	/**
	 * Reads the output value at <code>index</code>, through the binding when there is one,
	 * otherwise as an Oracle object; on failure falls back to a plain getObject.
	 * 
	 * TIMESTAMP need to be extracted via getTimestamp otherwise comes back as oracle.sql.TIMESTAMP
	 * @param callBinding
	 * @param stmt
	 * @param index
	 * @param datatype
	 * @throws SQLException
	 */
	private static Object massageValues(BindingStrategy callBinding, CallableStatement stmt, int index, DataType datatype) throws SQLException {
		try {
			// With a stored strategy the output comes from it, otherwise from getOracleObject,
			// which needs an OracleCallableStatement; any exception, including a failed cast,
			// falls back to a plain getObject.
			Object value = callBinding != null ? callBinding.getOutput() : ((OracleCallableStatement)stmt).getOracleObject(index); 
			return massageValues(stmt, index, datatype, value);
		} catch (Exception e) {
			// happens from error has got the oracleObject and the binding has thrown an error
			// just get simple object.
			return massageValues(stmt, index);
		}
	}
	
	private static Object massageValues(CallableStatement stmt, int index) throws SQLException {
		Object value = stmt.getObject(index);
		return massageValues(stmt, index, value);
	}

	private static Object massageValues(CallableStatement stmt, int column, DataType datatype, Object value) throws SQLException {
		try {
			// The datatype converts the raw output into a DataValue; if it throws, or there is no
			// datatype, the JDBC conversions below are applied instead.
			if(datatype != null)
				return datatype.getDataValue(value);
		} catch(Exception e) {
			// fall back to the plain conversion below
		}
		return massageValues(stmt, column, value);
	}
	
	private static Object massageValues(CallableStatement stmt, int column, Object value) throws SQLException {
		// Blob, Clob and BFILE values are wrapped as a stream or reader; all other values except
		// the timestamp variants are returned unchanged.
		if (Blob.class.isInstance(value)) {
			value = new BlobInputStream((Blob) value);
		} else if (Clob.class.isInstance(value)) {
			value = new ClobReader((Clob) value);
		} else if(TIMESTAMP.class.isInstance(value) || Timestamp.class.isInstance(value)) {
			value = stmt.getTimestamp(column);
		} else if (TIMESTAMPTZ.class.isInstance(value)) {
			value = stmt.getTimestamp(column);
		} else if (TIMESTAMPLTZ.class.isInstance(value)) {
			value = stmt.getTimestamp(column);
		} else if (OracleBfile.class.isInstance(value)) {
			value = new OracleBfileInputStream((OracleBfile) value);
		}
		return value;
	}

	private boolean batch = false;

	private final Log log;

	private final Maps maps;

	private final OutboundParameters outbounds = new OutboundParameters();

	/**
	 * Per-statement bookkeeping for outbound parameters: name to positions, position to datatype
	 * and position to binding strategy.
	 */
	class OutboundParameters {

		void add(int index, BindingStrategy dataBinding) {
			dataBindings.put(index, dataBinding);
		}
		
		void add (int index, DataType dataTypes) {
			this.dataTypes.put(index, dataTypes);
		}
		
		void add(String name, int index) {
			// Positions are appended without removing duplicates, e.g. a name bound at 2 and then
			// at 5 maps to [2, 5].
			List<Integer> indexes = this.indexes.get(name);
			if (indexes == null) {
				indexes = new ArrayList<>();
			}
			indexes.add(index);
			this.indexes.put(name, indexes);
		}

		Object value(CallableStatement stmt, String name) throws SQLException {
			Object value = null;
			List<Integer> indexes = this.indexes.get(name);
			if (indexes != null) {
				// Every position is read, and the last non-null one wins, e.g. [2, 5] with values
				// "a" and null gives "a"; an unknown name gives null.
				for (int index : indexes) {
					Object candidate = null;
					DataType datatype = dataTypes.get(index);
					// A null datatype marks a position registered by the plain bind path, which is
					// read with getObject only.
					if(datatype != null)
						candidate = massageValues(dataBindings.get(index), stmt, index, datatype);
					else {
						candidate = massageValues(stmt, index);
					}
					if (candidate != null)
						value = candidate;
				}
			}
			return value;
		}
		private final Map<Integer, BindingStrategy> dataBindings = new HashMap<>();
		private final Map<Integer, DataType> dataTypes = new HashMap<>();
		private final Map<String, List<Integer>> indexes = new HashMap<>();
	}
}
