/*
 * Binds statement parameters onto a JDBC PreparedStatement in one of two ways. The plain path
 * casts each inbound value and picks a setter by the value's runtime kind. The data-type path asks
 * the parameter's DataType for a binding strategy inside a BindContext that is created on first
 * use. Both paths record what they bound in boundValues, keyed by position in bind order. A
 * string-array helper is built from the same statement at construction, and close releases the
 * helper, then the bind context, then the statement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBinder;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.jdbc.AutoBindValue;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleTypes;

/**
 * Implementation for PreparedStatement data binding.
 */
public abstract class BindableBase extends StatementBinder {

	public BindableBase(PreparedStatement preparedStatement, Statement statement) {
		super(statement);
		// The helper is null only for a null statement; an SQLException while creating it is
		// wrapped in IllegalStateException, so construction fails unchecked.
		this.arrays = arrays(preparedStatement);
		this.preparedStatement = preparedStatement;
	}

	/**
	 * Closes the bindable statement.
	 */
	public void close() throws SQLException {
		// The array helper and the bind context are released before the statement they were
		// created from.
		if (null != arrays) {
			arrays.close();
		}
		if(null != this.bindContext()) {
			bindContext().close();
		}
		this.preparedStatement().close();		
	}

	/**
	 * Binds value to the <code>index</code> position in this statement.
	 */
	@Override
	protected void bind(int index, Statement.Parameter param, Object value) throws SQLException {
		try {
			if (param.inbound()) {
				// Enum-typed parameters given a String or null skip the cast and keep the raw
				// value; every other value goes through param.cast, e.g. an enum parameter given
				// "A" reaches setObject as the string "A".
				if (!Enum.class.isAssignableFrom(param.type()) || (!(value instanceof String) && value != null))
					value = param.cast(value);
				// PreparedStatement has no BigInteger setter, so the value becomes a BigDecimal of
				// the same amount (BigInteger 42 becomes BigDecimal 42) and is then bound by
				// setObject.
				if (BigInteger.class.equals(param.type()) && value != null) {
					value = new BigDecimal((BigInteger) value);
				}
				// The first matching check wins: null first, then streams, readers, arrays and
				// AutoBindValue, with Timestamp given its own setter and everything else falling
				// through to setObject.
				if (value == null) {
					setNull(index, param);
				} else if (value instanceof InputStream) {
					setStream(index, (InputStream) value);
				} else if (value instanceof Reader) {
					setReader(index, (Reader) value);
				} else if (value.getClass().isArray()) {
					setArray(index, value);
				} else if (value instanceof AutoBindValue) {
					setAutoBindValue(index, (AutoBindValue) value);
				} else if (value instanceof Timestamp) {
					preparedStatement().setTimestamp(index, (Timestamp) value);
				} else {
					preparedStatement().setObject(index, value);
				}
				// Only inbound parameters are recorded; binding the same index again replaces its
				// value but keeps its original insertion position.
				boundValues.put(index, value);
			}
		} catch (SQLException e) {
			// The failure is logged with index, statement and value, then the same SQLException is
			// rethrown to the caller.
			LOG.info("Error occurred while binding parameter at index: " + index + " for statment: " + this.stmt
					+ "with value: " + value);
			LOG.info(e);
			throw e;
		}
	}
	
	@Override
	protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
		// This path binds only parameters whose effective mode is IN; for any other mode it does
		// nothing here.
		BindingMode bindMode = param.access().asBindingMode();
		if(bindMode.getEffectiveMode() == BindingMode.IN) {
			try {
				DataType datatype = param.datatype();
				// Unsupported data types are rejected with DataTypeException before any binding is
				// attempted.
				if(!datatype.isSupported()) {
					throw new DataTypeException("Unsupported data type " + datatype.getDataTypeString());
				}
				// A null value is replaced by the datatype's own null DataValue, so the strategy
				// is handed a DataValue rather than null.
				if(value == null) {
					if(datatype != null) 
						value = datatype.getDataValue(null);
				}
				// The token is a colon plus the position, e.g. index 3 gives ":3", and the
				// strategy is told to bind by that positional token.
				String bindToken = ":" + index;
				DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype, bindMode);
				// The context is pointed at this statement before the datatype builds its binding
				// strategy from it.
				bindContext.setStatement(preparedStatement());
				BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
				callBinding.setByPositionBindToken(bindToken);
				callBinding.bind(preparedStatement(), (DataValue)value);
				boundValues.put(index, value);

			} catch (SQLException e) {
				LOG.info("Error occurred while binding parameter at index: " + index + " for statment: " + this.stmt
						+ "with value: " + value);
				LOG.info(e);
				throw e;
			}
		}
	}

	@Override
	protected BindContext<? extends PreparedStatement> bindContext() {
		// Created on the first call and cached in the field, so every later call returns the same
		// context.
		if(this.bindContext == null) {
			this.bindContext = JDBCDataTypeFactory.getInstance().getBindContext(PreparedStatement.class, this.preparedStatement);
		}
		return this.bindContext;
	}
	/**
	 * Gets the prepared statement.
	 */
	protected PreparedStatement preparedStatement() {
		return preparedStatement;
	}

	/**
	 * Gets the prepared statement class.
	 */
	@Override
	protected Class<? extends PreparedStatement> preparedStatementClass() {
		return (Class<? extends PreparedStatement>) preparedStatement.getClass();
	}

	/**
	 * Converts Java type to SQL type.
	 */
	protected int sqlType(Class<?> type, Object value) {
		// An unknown parameter type is resolved from the value's runtime class, or to String when
		// there is no value, so a null of unknown type binds as VARCHAR.
		if (type == UnknownParameterType.class) {
			if (value == null) {
				type = String.class;
			} else {
				type = value.getClass();
			}
		}
		return sqlType(type);
	}
	
	protected int sqlType(DataType datatype) {
		// Takes the SQL type code the datatype reports for its DATUM value form.
		return datatype.getSqlDataType(ValueType.DATUM);
	}

	/**
	 * Converts Java type to SQL type.
	 */
	public static int sqlType(Class<?> type) throws IllegalArgumentException {
		// Checks run in order and the first match wins. String, Boolean, InputStream, Reader and
		// OracleBfile must match exactly, while subclasses are accepted for Timestamp, RowId,
		// ResultSet and byte[].
		if (type == String.class) {
			return Types.VARCHAR;
		}
		if (PrimitiveTypes.isNumeric(type)) {
			return Types.NUMERIC;
		}
		if (type == Boolean.class) {
			return 252;
		}

		if (type == InputStream.class) {
			return Types.BLOB;
		}

		if (type == Reader.class) {
			return Types.CLOB;
		}

		if (type == OracleBfile.class) {
			return OracleTypes.BFILE;
		}

		if (Timestamp.class.isAssignableFrom(type)) {
			return Types.TIMESTAMP;
		}
		if (RowId.class.isAssignableFrom(type)) {
			return Types.ROWID;
		}
		if (ResultSet.class.isAssignableFrom(type)) {
			return OracleTypes.CURSOR;
		}
		if (byte[].class.isAssignableFrom(type)) {
			return OracleTypes.RAW;
		}

		// Any other class throws IllegalArgumentException naming it, which setNull and
		// registerOutParameter callers receive unchanged.
		throw new IllegalArgumentException(type.getName() + " is not supported");
	}

	private void setArray(int index, Object value) throws SQLException {
		if (value != null) {
			// Only String[] is bound, through the array helper; e.g. an int[] value throws "int[]
			// is not supported".
			Class<?> type = value.getClass().getComponentType();
			if (type == String.class) {
				arrays.setStringArray(index, (String[]) value);
			} else {
				throw new IllegalArgumentException(type.getName() + "[] is not supported");
			}
		}
	}

	private void setNull(int index, Statement.Parameter param) throws SQLException {
		// Passing a null value means an UnknownParameterType parameter is bound as a VARCHAR null.
		preparedStatement().setNull(index, sqlType(param.type(), null));
	}

	private void setReader(int index, Reader in) throws SQLException {
		preparedStatement().setCharacterStream(index, in);
	}

	private void setStream(int index, InputStream in) throws SQLException {
		preparedStatement().setBlob(index, in);
	}

	private void setAutoBindValue(int index, AutoBindValue value) throws SQLException {
		value.set(preparedStatement(), index);
	}

	private static JDBCArrays arrays(PreparedStatement stmt) {
		if (stmt == null) {
			return null;
		}
		try {
			return JDBCArrays.arrays(stmt);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Position to last bound value, kept in insertion order and readable by subclasses for their
	 * error logging.
	 */
	protected final Map<Integer, Object> boundValues = new LinkedHashMap<>();

	private final JDBCArrays arrays;

	private final PreparedStatement preparedStatement;

	private static final Log LOG = Log.get(BindableBase.class);
	private BindContext bindContext = null;
}
