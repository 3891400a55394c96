/*
 * Implements the callable-statement interface as an object whose only real operation is execute(),
 * which switches a shared connection state to a named container. The constructor captures the
 * container name, a function that maps a name to a Connection, and an AtomicReference to a
 * ConnectionState held together with the creator. execute() asks the function for a connection
 * and, when one comes back, stores a new ConnectionState pairing that name with it in the shared
 * reference, so anyone reading the reference afterwards sees the switch. The close methods and
 * setQueryTimeout accept calls and do nothing; the remaining interface methods all route to the
 * private unsupported() helper.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import oracle.dbtools.common.util.Unsupported;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDataFactory;
import oracle.jdbc.OracleParameterMetaData;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Needs no SQL text and no bind values, because everything execute() uses is fixed at
 * construction, so one instance repeats the same switch each time it is executed. It keeps no open
 * or closed flag, which is why the close methods can be empty and execute() still works after
 * close().
 */
class ContainerSwitchStatement implements OracleCallableStatement {
	/**
	 * Passed unchanged to the connections function and stored as the name half of the new
	 * ConnectionState; no trimming, case folding or null check is applied to it anywhere in this
	 * class.
	 */
	private final String switchToContainer;
	/**
	 * May be null, in which case execute() fails before any lookup; a null return from it is also
	 * treated as failure. Function.apply declares no checked exceptions, so a SQLException from
	 * the lookup can only reach execute() wrapped, and execute() unwraps it.
	 */
	private final Function<String, Connection> connections;
	/**
	 * Shared with whoever created this statement. execute() replaces its value as a whole with
	 * set(), so the container name and the connection change together and a reader never sees one
	 * updated without the other.
	 */
	private final AtomicReference<OracleEmulatorConnection.ConnectionState> conn;
	
	/**
	 * Only stores its arguments and validates nothing. A null connections function is reported
	 * later by execute() as a SQLException, while a null conn would only surface as a
	 * NullPointerException when execute() reaches conn.set.
	 */
	public ContainerSwitchStatement(String switchToContainer, AtomicReference<OracleEmulatorConnection.ConnectionState> conn, Function<String, Connection> connections) {
		this.switchToContainer = switchToContainer;
		this.conn = conn;
		this.connections = connections;
	}
	
	/**
	 * Both addBatch forms, clearBatch, executeBatch and sendBatch route to unsupported(); this
	 * class keeps no batch list, so nothing queued here could ever be run.
	 */
	public void addBatch() throws SQLException {
		unsupported();
	}

	public void addBatch(String sql) throws SQLException {
		unsupported();
	}

	/**
	 * Touches no field, so it cannot undo a switch that execute() has already stored in conn; it
	 * simply routes to unsupported().
	 */
	public void cancel() throws SQLException {
		unsupported();
	}

	public void clearBatch() throws SQLException {
		unsupported();
	}

	/**
	 * The class holds no defines, parameters or warnings, yet the clear methods do not quietly
	 * succeed: each routes to unsupported(), so a caller that clears state before calling
	 * execute() reaches the helper first.
	 */
	public void clearDefines() throws SQLException {
		unsupported();
	}

	public void clearParameters() throws SQLException {
		unsupported();
	}

	public void clearWarnings() throws SQLException {
		unsupported();
	}

	/**
	 * Releases nothing. The Connection produced by execute() is handed to the shared conn
	 * reference and this statement keeps no handle to it, so the switched connection stays in use
	 * after the statement is closed.
	 */
	public void close() throws SQLException {
		// intentionally a no-op
	}

	/**
	 * execute() never produces a result set, so there is no completion to close on.
	 * isCloseOnCompletion(), by contrast, routes to unsupported(), so the setting cannot be read
	 * back.
	 */
	public void closeOnCompletion() throws SQLException {
		// intentionally a no-op
	}

	/**
	 * Any key, including null, is accepted and ignored; nothing is cached under a key by this
	 * class.
	 */
	public void closeWithKey(String key) throws SQLException {
		// intentionally a no-op
	}

	/**
	 * Declares no SQLException, like getExecuteBatch(), getRowPrefetch(), setCheckBindTypes(),
	 * setDisableStmtCaching() and setFormOfUse(); it can still call unsupported() because that
	 * helper declares no checked exception. The 0 is only returned if the helper returns normally.
	 */
	public int creationState() {
		unsupported();
		return 0;
	}

	/**
	 * Every column-definition overload routes to unsupported(); execute() never yields columns
	 * whose types could be defined.
	 */
	public void defineColumnType(int columnIndex, int type) throws SQLException {
		unsupported();
	}

	public void defineColumnType(int columnIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	public void defineColumnType(int columnIndex, int type, int maxSize, short formOfUse) throws SQLException {
		unsupported();
	}

	public void defineColumnType(int columnIndex, int type, String typeName) throws SQLException {
		unsupported();
	}

	/**
	 * The byte and char sized variants behave the same as the plain defineColumnType overloads.
	 */
	public void defineColumnTypeBytes(int columnIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	public void defineColumnTypeChars(int columnIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	/**
	 * Parameter type definitions route to unsupported() as well; this statement holds no
	 * parameters to describe.
	 */
	public void defineParameterType(int parameterIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	public void defineParameterTypeBytes(int parameterIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	public void defineParameterTypeChars(int parameterIndex, int type, int maxSize) throws SQLException {
		unsupported();
	}

	/**
	 * The one method with real behaviour: lookup, null check, then store. Every failure path
	 * throws before conn.set is reached, so a failed switch leaves the shared state exactly as it
	 * was.
	 */
	public boolean execute() throws SQLException {
		// Fails with a bare SQLException carrying no message or SQL state, the same shape as the
		// null-result case below, so the two cases cannot be told apart from the exception alone.
		if (connections == null) {
			throw new SQLException();
		}
		// The try covers only the lookup and the store. The SQLException thrown for a null
		// connection is not an UndeclaredThrowableException, so it passes straight through the
		// catch below.
		try {
			// Example: with switchToContainer set to "PDB1", the function is called with "PDB1";
			// if it returns connection c, conn ends up holding a ConnectionState built from
			// ("PDB1", c). A second execute() calls the function again rather than reusing c.
			Connection switchedConnection = connections.apply(this.switchToContainer);
			// A null result counts as failure; storing it would leave the shared state naming a
			// container with no connection behind it.
			if (switchedConnection == null) {
				throw new SQLException();
			}
			// Replaces the shared state in one atomic write. Nothing here closes or inspects the
			// connection previously held in conn; only the reference is swapped, and the old
			// state's connection is left as it was.
			conn.set(new OracleEmulatorConnection.ConnectionState(this.switchToContainer, switchedConnection));
			// Returns false on every successful switch, since no result set is produced; there is
			// no failing return value.
			return false;
		} catch (UndeclaredThrowableException e) {
			// java.lang.reflect.Proxy wraps a checked exception that the interface method does not
			// declare in UndeclaredThrowableException. Function.apply declares none, so a
			// SQLException raised by a proxied lookup arrives in this form.
			final Throwable cause = e.getCause();
			// Unwrapping restores the declared exception type, so callers that catch SQLException
			// see the lookup's own error rather than a runtime wrapper.
			if (cause instanceof SQLException) {
				throw (SQLException) cause;
			} else {
				// Any other cause, including a different checked exception or a null cause, keeps
				// the original wrapper, which then propagates unchecked.
				throw e;
			}
		}
	}

	/**
	 * The SQL-text forms of execute() route to unsupported(); what this statement does is fixed at
	 * construction, and only the no-argument execute() performs the switch.
	 */
	public boolean execute(String sql) throws SQLException {
		unsupported();
		return false;
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		unsupported();
		return false;
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		unsupported();
		return false;
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		unsupported();
		return false;
	}

	/**
	 * The asynchronous publishers are not provided; each routes to unsupported(), and the null is
	 * only returned if that helper returns normally.
	 */
	public Flow.Publisher<Boolean> executeAsyncOracle() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * No batch is ever collected, so there are no per-statement update counts to report.
	 */
	public int[] executeBatch() throws SQLException {
		unsupported();
		return null;
	}

	public Flow.Publisher<Long> executeBatchAsyncOracle() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Routes to unsupported(); callers that want the switch must use execute(), whose false result
	 * already says that no result set exists.
	 */
	public ResultSet executeQuery() throws SQLException {
		unsupported();
		return null;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		unsupported();
		return null;
	}

	public Flow.Publisher<OracleResultSet> executeQueryAsyncOracle() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * The executeUpdate() forms route to unsupported() too; a switch has no update count, and
	 * getUpdateCount() likewise goes to the helper.
	 */
	public int executeUpdate() throws SQLException {
		unsupported();
		return 0;
	}

	public int executeUpdate(String sql) throws SQLException {
		unsupported();
		return 0;
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		unsupported();
		return 0;
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		unsupported();
		return 0;
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		unsupported();
		return 0;
	}

	public Flow.Publisher<Long> executeUpdateAsyncOracle() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Every out-parameter getter, by index or by name, routes to unsupported(). Because
	 * registerOutParameter and its variants do the same, no path in this class ever records a
	 * parameter whose value could be read back.
	 */
	public Object getAnyDataEmbeddedObject(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Array getArray(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Array getArray(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public ARRAY getARRAY(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public InputStream getAsciiStream(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public BFILE getBfile(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public BFILE getBFILE(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * The scale overload is refused the same way; the scale argument is never examined.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		unsupported();
		return null;
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public InputStream getBinaryStream(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public InputStream getBinaryStream(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Blob getBlob(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public BLOB getBLOB(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Primitive getters return false or 0 after unsupported(); Java needs these return statements
	 * because the helper is declared void, and the values are not results a caller should rely on.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		unsupported();
		return false;
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		unsupported();
		return false;
	}

	public byte getByte(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public byte getByte(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public CHAR getCHAR(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Clob getClob(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public CLOB getCLOB(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Does not expose the connection that execute() switched to; that connection is reachable only
	 * through the shared conn reference held by the creator.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * No cursor output exists, since execute() binds and reads no parameters.
	 */
	public ResultSet getCursor(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Object getCustomDatum(int parameterIndex, CustomDatumFactory factory) throws SQLException {
		unsupported();
		return null;
	}

	public Date getDate(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public Date getDate(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public DATE getDATE(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public double getDouble(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public double getDouble(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * Declared without a throws clause; it works only because unsupported() declares no checked
	 * exception.
	 */
	public int getExecuteBatch() {
		unsupported();
		return 0;
	}

	/**
	 * Fetch direction and size would have nothing to govern, because no rows are ever fetched; the
	 * getters here and the matching setters all route to unsupported().
	 */
	public int getFetchDirection() throws SQLException {
		unsupported();
		return 0;
	}

	public int getFetchSize() throws SQLException {
		unsupported();
		return 0;
	}

	public float getFloat(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public float getFloat(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * A switch inserts no row, so generated keys are never available from this class.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		unsupported();
		return null;
	}

	public int getInt(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public int getInt(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	public INTERVALDS getINTERVALDS(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public INTERVALYM getINTERVALYM(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * LOB prefetch has no effect here either way; both the getter and setLobPrefetchSize() route
	 * to unsupported().
	 */
	public int getLobPrefetchSize() throws SQLException {
		unsupported();
		return 0;
	}

	public long getLong(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public long getLong(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * Field-size and row limits would apply to result sets, which execute() never produces; the
	 * getters and setters for both route to unsupported().
	 */
	public int getMaxFieldSize() throws SQLException {
		unsupported();
		return 0;
	}

	public int getMaxRows() throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * No result-set shape exists to describe; getMetaData(), getParameterMetaData() and
	 * OracleGetParameterMetaData() all route to unsupported().
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * execute() yields a single outcome with no result set, so there is no further result to
	 * advance to with either overload.
	 */
	public boolean getMoreResults() throws SQLException {
		unsupported();
		return false;
	}

	public boolean getMoreResults(int current) throws SQLException {
		unsupported();
		return false;
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public NClob getNClob(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public String getNString(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public String getNString(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public NUMBER getNUMBER(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * All getObject overloads, whether given a target class, a type map or a factory, route to
	 * unsupported() without inspecting their arguments.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		unsupported();
		return null;
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		unsupported();
		return null;
	}

	public Object getObject(int parameterIndex, OracleDataFactory factory) throws SQLException {
		unsupported();
		return null;
	}

	public Object getObject(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		unsupported();
		return null;
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		unsupported();
		return null;
	}

	public OPAQUE getOPAQUE(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	@Override
	public Datum getOracleObject(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Index-table outputs are refused like every other output value, whichever element type is
	 * asked for.
	 */
	public Datum[] getOraclePlsqlIndexTable(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Object getORAData(int parameterIndex, ORADataFactory factory) throws SQLException {
		unsupported();
		return null;
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		unsupported();
		return null;
	}

	public Object getPlsqlIndexTable(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Object getPlsqlIndexTable(int parameterIndex, Class type) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Reading the timeout routes to unsupported(), while setQueryTimeout() accepts any value
	 * silently, so a value that was set can never be read back.
	 */
	public int getQueryTimeout() throws SQLException {
		unsupported();
		return 0;
	}

	public RAW getRAW(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Ref getRef(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public REF getREF(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Change-notification queries are never registered here; setDatabaseChangeRegistration() also
	 * routes to unsupported(), so neither the id nor the table names can exist.
	 */
	public long getRegisteredQueryId() throws SQLException {
		unsupported();
		return 0;
	}

	public String[] getRegisteredTableNames() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * In line with execute() returning false, there is never a current result set; this call goes
	 * to unsupported() instead of answering with null directly.
	 */
	public ResultSet getResultSet() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Concurrency, holdability and type describe result sets, none of which this class creates, so
	 * all three getters route to unsupported().
	 */
	public int getResultSetConcurrency() throws SQLException {
		unsupported();
		return 0;
	}

	public int getResultSetHoldability() throws SQLException {
		unsupported();
		return 0;
	}

	public int getResultSetType() throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * No returning clause is ever executed, so there is no return result set to hand back.
	 */
	public ResultSet getReturnResultSet() throws SQLException {
		unsupported();
		return null;
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public RowId getRowId(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public ROWID getROWID(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Declared without a throws clause, like getExecuteBatch(); it relies on unsupported()
	 * declaring no checked exception.
	 */
	public int getRowPrefetch() {
		unsupported();
		return 0;
	}

	public short getShort(int parameterIndex) throws SQLException {
		unsupported();
		return 0;
	}

	public short getShort(String parameterName) throws SQLException {
		unsupported();
		return 0;
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public String getString(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public String getString(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public STRUCT getSTRUCT(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Time getTime(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public Time getTime(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		unsupported();
		return null;
	}

	public TIMESTAMP getTIMESTAMP(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public TIMESTAMPLTZ getTIMESTAMPLTZ(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public TIMESTAMPTZ getTIMESTAMPTZ(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public InputStream getUnicodeStream(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public InputStream getUnicodeStream(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * A successful switch affects no rows, and the count is not tracked anywhere, so this routes
	 * to unsupported().
	 */
	public int getUpdateCount() throws SQLException {
		unsupported();
		return 0;
	}

	public java.net.URL getURL(int parameterIndex) throws SQLException {
		unsupported();
		return null;
	}

	public java.net.URL getURL(String parameterName) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * execute() collects no warnings, and reading them routes to unsupported() as clearWarnings()
	 * does.
	 */
	public SQLWarning getWarnings() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * close() keeps no flag, so there is no closed state to report; an instance behaves the same
	 * before and after close().
	 */
	public boolean isClosed() throws SQLException {
		unsupported();
		return false;
	}

	public boolean isCloseOnCompletion() throws SQLException {
		unsupported();
		return false;
	}

	public boolean isNCHAR(int parameterIndex) throws SQLException {
		unsupported();
		return false;
	}

	/**
	 * Poolability is neither stored nor reported; setPoolable() routes to unsupported() as well.
	 */
	public boolean isPoolable() throws SQLException {
		unsupported();
		return false;
	}

	/**
	 * Wrapper queries route to unsupported(); code that probes with isWrapperFor before calling
	 * unwrap reaches the helper at the first call.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		unsupported();
		return false;
	}

	public OracleParameterMetaData OracleGetParameterMetaData() throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * Registration of index-table out parameters is refused, consistent with every getter routing
	 * to unsupported().
	 */
	public void registerIndexTableOutParameter(int parameterIndex, int sqlType, int maxElements, int maxLength)
			throws SQLException {
		unsupported();

	}

	/**
	 * Each registerOutParameter overload, by index, by name or with a scale, length or type name,
	 * routes to unsupported(); nothing is recorded for a later getter.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale, int maxLength) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(String parameterName, int sqlType, int scale, int maxLength) throws SQLException {
		unsupported();

	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	/**
	 * The AtName forms behave exactly like the by-name overloads above.
	 */
	public void registerOutParameterAtName(String parameterName, int sqlType) throws SQLException {
		unsupported();

	}

	public void registerOutParameterAtName(String parameterName, int sqlType, int scale) throws SQLException {
		unsupported();

	}

	public void registerOutParameterAtName(String parameterName, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	/**
	 * The byte and char sized registrations are refused the same way; their size arguments are
	 * never checked.
	 */
	public void registerOutParameterBytes(int parameterIndex, int sqlType, int scale, int maxLength)
			throws SQLException {
		unsupported();

	}

	public void registerOutParameterChars(int parameterIndex, int sqlType, int scale, int maxLength)
			throws SQLException {
		unsupported();

	}

	/**
	 * The registerReturnParameter variants route to unsupported() like the out-parameter forms.
	 */
	public void registerReturnParameter(int parameterIndex, int sqlType) throws SQLException {
		unsupported();

	}

	public void registerReturnParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		unsupported();

	}

	public void registerReturnParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	/**
	 * No batch is held, so there is nothing to send; like the other batch methods it routes to
	 * unsupported().
	 */
	public int sendBatch() throws SQLException {
		unsupported();
		return 0;
	}

	/**
	 * Every bind setter from here on, by index, by name or AtName, routes to unsupported().
	 * execute() reads only the container name fixed at construction, so a bound value would have
	 * nowhere to go.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		unsupported();

	}

	public void setArray(String parameterName, Array x) throws SQLException {
		unsupported();

	}

	public void setARRAY(int parameterIndex, ARRAY x) throws SQLException {
		unsupported();

	}

	public void setARRAY(String parameterName, ARRAY x) throws SQLException {
		unsupported();

	}

	public void setArrayAtName(String parameterName, Array x) throws SQLException {
		unsupported();

	}

	public void setARRAYAtName(String parameterName, ARRAY x) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		unsupported();

	}

	public void setAsciiStreamAtName(String parameterName, InputStream x) throws SQLException {
		unsupported();

	}

	public void setAsciiStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setAsciiStreamAtName(String parameterName, InputStream x, long length) throws SQLException {
		unsupported();

	}

	public void setBfile(int parameterIndex, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBfile(String parameterName, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBFILE(int parameterIndex, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBFILE(String parameterName, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBfileAtName(String parameterName, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBFILEAtName(String parameterName, BFILE x) throws SQLException {
		unsupported();

	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		unsupported();

	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		unsupported();

	}

	public void setBigDecimalAtName(String parameterName, BigDecimal x) throws SQLException {
		unsupported();

	}

	/**
	 * Both the wrapper-type and primitive forms of the binary double and float setters are refused
	 * alike.
	 */
	public void setBinaryDouble(int parameterIndex, BINARY_DOUBLE x) throws SQLException {
		unsupported();

	}

	public void setBinaryDouble(int parameterIndex, double x) throws SQLException {
		unsupported();

	}

	public void setBinaryDouble(String parameterName, BINARY_DOUBLE x) throws SQLException {
		unsupported();

	}

	public void setBinaryDouble(String parameterName, double x) throws SQLException {
		unsupported();

	}

	public void setBinaryDoubleAtName(String parameterName, BINARY_DOUBLE x) throws SQLException {
		unsupported();

	}

	public void setBinaryDoubleAtName(String parameterName, double x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloat(int parameterIndex, BINARY_FLOAT x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloat(int parameterIndex, float x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloat(String parameterName, BINARY_FLOAT x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloat(String parameterName, float x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloatAtName(String parameterName, BINARY_FLOAT x) throws SQLException {
		unsupported();

	}

	public void setBinaryFloatAtName(String parameterName, float x) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		unsupported();

	}

	public void setBinaryStreamAtName(String parameterName, InputStream x) throws SQLException {
		unsupported();

	}

	public void setBinaryStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();

	}

	public void setBinaryStreamAtName(String parameterName, InputStream x, long length) throws SQLException {
		unsupported();

	}

	/**
	 * The Blob, InputStream and length-taking forms are all refused; a supplied stream is never
	 * read or closed here.
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		unsupported();

	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		unsupported();

	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		unsupported();

	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		unsupported();

	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		unsupported();

	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		unsupported();

	}

	public void setBLOB(int parameterIndex, BLOB x) throws SQLException {
		unsupported();

	}

	public void setBLOB(String parameterName, BLOB x) throws SQLException {
		unsupported();

	}

	public void setBlobAtName(String parameterName, Blob x) throws SQLException {
		unsupported();

	}

	public void setBlobAtName(String parameterName, InputStream inputStream) throws SQLException {
		unsupported();

	}

	public void setBlobAtName(String parameterName, InputStream inputStream, long length) throws SQLException {
		unsupported();

	}

	public void setBLOBAtName(String parameterName, BLOB x) throws SQLException {
		unsupported();

	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		unsupported();

	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		unsupported();

	}

	public void setBooleanAtName(String parameterName, boolean x) throws SQLException {
		unsupported();

	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		unsupported();

	}

	public void setByte(String parameterName, byte x) throws SQLException {
		unsupported();

	}

	public void setByteAtName(String parameterName, byte x) throws SQLException {
		unsupported();

	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		unsupported();

	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		unsupported();

	}

	public void setBytesAtName(String parameterName, byte[] x) throws SQLException {
		unsupported();

	}

	public void setBytesForBlob(int parameterIndex, byte[] x) throws SQLException {
		unsupported();

	}

	public void setBytesForBlob(String parameterName, byte[] x) throws SQLException {
		unsupported();

	}

	public void setBytesForBlobAtName(String parameterName, byte[] x) throws SQLException {
		unsupported();

	}

	public void setCHAR(int parameterIndex, CHAR x) throws SQLException {
		unsupported();

	}

	public void setCHAR(String parameterName, CHAR x) throws SQLException {
		unsupported();

	}

	/**
	 * Reader arguments are never read or closed by this class; ownership stays with the caller.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		unsupported();

	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		unsupported();

	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		unsupported();

	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setCharacterStreamAtName(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setCharacterStreamAtName(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setCHARAtName(String parameterName, CHAR x) throws SQLException {
		unsupported();

	}

	/**
	 * Declared without a throws clause; bind type checking has no binds to check, and the call
	 * still routes to unsupported().
	 */
	public void setCheckBindTypes(boolean checkBindTypes) {
		unsupported();

	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		unsupported();

	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		unsupported();

	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		unsupported();

	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setCLOB(int parameterIndex, CLOB x) throws SQLException {
		unsupported();

	}

	public void setCLOB(String parameterName, CLOB x) throws SQLException {
		unsupported();

	}

	public void setClobAtName(String parameterName, Clob x) throws SQLException {
		unsupported();

	}

	public void setClobAtName(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setClobAtName(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setCLOBAtName(String parameterName, CLOB x) throws SQLException {
		unsupported();

	}

	public void setCursor(int parameterIndex, ResultSet x) throws SQLException {
		unsupported();

	}

	public void setCursor(String parameterName, ResultSet x) throws SQLException {
		unsupported();

	}

	public void setCursorAtName(String parameterName, ResultSet x) throws SQLException {
		unsupported();

	}

	/**
	 * No result set is produced, so a cursor name would have nothing to name.
	 */
	public void setCursorName(String name) throws SQLException {
		unsupported();

	}

	public void setCustomDatum(int parameterIndex, CustomDatum x) throws SQLException {
		unsupported();

	}

	public void setCustomDatum(String parameterName, CustomDatum x) throws SQLException {
		unsupported();

	}

	public void setCustomDatumAtName(String parameterName, CustomDatum x) throws SQLException {
		unsupported();

	}

	/**
	 * Change registration is refused, matching getRegisteredQueryId() and
	 * getRegisteredTableNames().
	 */
	public void setDatabaseChangeRegistration(DatabaseChangeRegistration registration) throws SQLException {
		unsupported();

	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		unsupported();

	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		unsupported();

	}

	public void setDate(String parameterName, Date x) throws SQLException {
		unsupported();

	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		unsupported();

	}

	public void setDATE(int parameterIndex, DATE x) throws SQLException {
		unsupported();

	}

	public void setDATE(String parameterName, DATE x) throws SQLException {
		unsupported();

	}

	public void setDateAtName(String parameterName, Date x) throws SQLException {
		unsupported();

	}

	public void setDateAtName(String parameterName, Date x, Calendar cal) throws SQLException {
		unsupported();

	}

	public void setDATEAtName(String parameterName, DATE x) throws SQLException {
		unsupported();

	}

	/**
	 * Declared without a throws clause; statement caching is neither enabled nor disabled by this
	 * class.
	 */
	public void setDisableStmtCaching(boolean disable) {
		unsupported();

	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		unsupported();

	}

	public void setDouble(String parameterName, double x) throws SQLException {
		unsupported();

	}

	public void setDoubleAtName(String parameterName, double x) throws SQLException {
		unsupported();

	}

	/**
	 * No SQL text is processed by this statement, so escape processing has nothing to act on.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
		unsupported();

	}

	/**
	 * Batch size is not stored; getExecuteBatch() also routes to unsupported().
	 */
	public void setExecuteBatch(int batchSize) throws SQLException {
		unsupported();

	}

	public void setFetchDirection(int direction) throws SQLException {
		unsupported();

	}

	public void setFetchSize(int rows) throws SQLException {
		unsupported();

	}

	public void setFixedCHAR(int parameterIndex, String x) throws SQLException {
		unsupported();

	}

	public void setFixedCHAR(String parameterName, String x) throws SQLException {
		unsupported();

	}

	public void setFixedCHARAtName(String parameterName, String x) throws SQLException {
		unsupported();

	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		unsupported();

	}

	public void setFloat(String parameterName, float x) throws SQLException {
		unsupported();

	}

	public void setFloatAtName(String parameterName, float x) throws SQLException {
		unsupported();

	}

	/**
	 * Declared without a throws clause and routes to unsupported(); no parameter exists whose form
	 * of use could be set.
	 */
	public void setFormOfUse(int parameterIndex, short formOfUse) {
		unsupported();

	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		unsupported();

	}

	public void setInt(String parameterName, int x) throws SQLException {
		unsupported();

	}

	public void setIntAtName(String parameterName, int x) throws SQLException {
		unsupported();

	}

	public void setINTERVALDS(int parameterIndex, INTERVALDS x) throws SQLException {
		unsupported();

	}

	public void setINTERVALDS(String parameterName, INTERVALDS x) throws SQLException {
		unsupported();

	}

	public void setINTERVALDSAtName(String parameterName, INTERVALDS x) throws SQLException {
		unsupported();

	}

	public void setINTERVALYM(int parameterIndex, INTERVALYM x) throws SQLException {
		unsupported();

	}

	public void setINTERVALYM(String parameterName, INTERVALYM x) throws SQLException {
		unsupported();

	}

	public void setINTERVALYMAtName(String parameterName, INTERVALYM x) throws SQLException {
		unsupported();

	}

	public void setLobPrefetchSize(int size) throws SQLException {
		unsupported();

	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		unsupported();

	}

	public void setLong(String parameterName, long x) throws SQLException {
		unsupported();

	}

	public void setLongAtName(String parameterName, long x) throws SQLException {
		unsupported();

	}

	public void setMaxFieldSize(int max) throws SQLException {
		unsupported();

	}

	public void setMaxRows(int max) throws SQLException {
		unsupported();

	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		unsupported();

	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		unsupported();

	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		unsupported();

	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		unsupported();

	}

	public void setNCharacterStreamAtName(String parameterName, Reader value) throws SQLException {
		unsupported();

	}

	public void setNCharacterStreamAtName(String parameterName, Reader value, long length) throws SQLException {
		unsupported();

	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		unsupported();

	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		unsupported();

	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		unsupported();

	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setNClobAtName(String parameterName, NClob value) throws SQLException {
		unsupported();

	}

	public void setNClobAtName(String parameterName, Reader reader) throws SQLException {
		unsupported();

	}

	public void setNClobAtName(String parameterName, Reader reader, long length) throws SQLException {
		unsupported();

	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		unsupported();

	}

	public void setNString(String parameterName, String value) throws SQLException {
		unsupported();

	}

	public void setNStringAtName(String parameterName, String value) throws SQLException {
		unsupported();

	}

	/**
	 * Even a null bind is refused; there is no parameter slot to clear.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		unsupported();

	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		unsupported();

	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	public void setNullAtName(String parameterName, int sqlType) throws SQLException {
		unsupported();

	}

	public void setNullAtName(String parameterName, int sqlType, String typeName) throws SQLException {
		unsupported();

	}

	public void setNUMBER(int parameterIndex, NUMBER x) throws SQLException {
		unsupported();

	}

	public void setNUMBER(String parameterName, NUMBER x) throws SQLException {
		unsupported();

	}

	public void setNUMBERAtName(String parameterName, NUMBER x) throws SQLException {
		unsupported();

	}

	/**
	 * All setObject overloads route to unsupported() regardless of the target SQL type or scale
	 * passed in.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		unsupported();

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		unsupported();

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		unsupported();

	}

	public void setObject(String parameterName, Object x) throws SQLException {
		unsupported();

	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		unsupported();

	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		unsupported();

	}

	public void setObjectAtName(String parameterName, Object x) throws SQLException {
		unsupported();

	}

	public void setObjectAtName(String parameterName, Object x, int targetSqlType) throws SQLException {
		unsupported();

	}

	public void setObjectAtName(String parameterName, Object x, int targetSqlType, int scaleOrLength)
			throws SQLException {
		unsupported();

	}

	public void setOPAQUE(int parameterIndex, OPAQUE x) throws SQLException {
		unsupported();

	}

	public void setOPAQUE(String parameterName, OPAQUE x) throws SQLException {
		unsupported();

	}

	public void setOPAQUEAtName(String parameterName, OPAQUE x) throws SQLException {
		unsupported();

	}

	public void setOracleObject(int parameterIndex, Datum x) throws SQLException {
		unsupported();

	}

	public void setOracleObject(String parameterName, Datum x) throws SQLException {
		unsupported();

	}

	public void setOracleObjectAtName(String parameterName, Datum x) throws SQLException {
		unsupported();

	}

	public void setORAData(int parameterIndex, ORAData x) throws SQLException {
		unsupported();

	}

	public void setORAData(String parameterName, ORAData x) throws SQLException {
		unsupported();

	}

	public void setORADataAtName(String parameterName, ORAData x) throws SQLException {
		unsupported();

	}

	/**
	 * Index-table binds are refused like every other bind, whatever element type or sizes are
	 * passed.
	 */
	@Override
	public void setPlsqlIndexTable(int parameterIndex, Object x, int elementType, int maxElements, int elementScale,
			int elementLength) throws SQLException {
		unsupported();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		unsupported();
	}

	/**
	 * Any value, including 0 or a negative number, is accepted and dropped. execute() applies no
	 * timeout of its own, so the lookup runs for as long as the connections function takes.
	 */
	public void setQueryTimeout(int seconds) throws SQLException {
		// intentionally a no-op
	}

	public void setRAW(int parameterIndex, RAW x) throws SQLException {
		unsupported();
	}

	public void setRAW(String parameterName, RAW x) throws SQLException {
		unsupported();
	}

	public void setRAWAtName(String parameterName, RAW x) throws SQLException {
		unsupported();
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		unsupported();
	}

	public void setRef(String parameterName, Ref x) throws SQLException {
		unsupported();
	}

	public void setREF(int parameterIndex, REF x) throws SQLException {
		unsupported();
	}

	public void setREF(String parameterName, REF x) throws SQLException {
		unsupported();
	}

	public void setRefAtName(String parameterName, Ref x) throws SQLException {
		unsupported();
	}

	public void setREFAtName(String parameterName, REF x) throws SQLException {
		unsupported();
	}

	public void setRefType(int parameterIndex, REF x) throws SQLException {
		unsupported();
	}

	public void setRefType(String parameterName, REF x) throws SQLException {
		unsupported();
	}

	public void setRefTypeAtName(String parameterName, REF x) throws SQLException {
		unsupported();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		unsupported();
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		unsupported();
	}

	public void setROWID(int parameterIndex, ROWID x) throws SQLException {
		unsupported();
	}

	public void setROWID(String parameterName, ROWID x) throws SQLException {
		unsupported();
	}

	public void setRowIdAtName(String parameterName, RowId x) throws SQLException {
		unsupported();
	}

	public void setROWIDAtName(String parameterName, ROWID x) throws SQLException {
		unsupported();
	}

	/**
	 * Row prefetch is not stored; getRowPrefetch() also routes to unsupported().
	 */
	public void setRowPrefetch(int size) throws SQLException {
		unsupported();
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		unsupported();
	}

	public void setShort(String parameterName, short x) throws SQLException {
		unsupported();
	}

	public void setShortAtName(String parameterName, short x) throws SQLException {
		unsupported();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		unsupported();
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		unsupported();
	}

	public void setSQLXMLAtName(String parameterName, SQLXML xmlObject) throws SQLException {
		unsupported();
	}

	/**
	 * String binds are refused like the rest; the container name can only be supplied through the
	 * constructor.
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		unsupported();
	}

	public void setString(String parameterName, String x) throws SQLException {
		unsupported();
	}

	public void setStringAtName(String parameterName, String x) throws SQLException {
		unsupported();
	}

	public void setStringForClob(int parameterIndex, String x) throws SQLException {
		unsupported();
	}

	public void setStringForClob(String parameterName, String x) throws SQLException {
		unsupported();
	}

	public void setStringForClobAtName(String parameterName, String x) throws SQLException {
		unsupported();
	}

	public void setSTRUCT(int parameterIndex, STRUCT x) throws SQLException {
		unsupported();
	}

	public void setSTRUCT(String parameterName, STRUCT x) throws SQLException {
		unsupported();
	}

	public void setSTRUCTAtName(String parameterName, STRUCT x) throws SQLException {
		unsupported();
	}

	public void setStructDescriptor(int parameterIndex, StructDescriptor descriptor) throws SQLException {
		unsupported();
	}

	public void setStructDescriptor(String parameterName, StructDescriptor descriptor) throws SQLException {
		unsupported();
	}

	public void setStructDescriptorAtName(String parameterName, StructDescriptor descriptor) throws SQLException {
		unsupported();
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		unsupported();
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		unsupported();
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTimeAtName(String parameterName, Time x) throws SQLException {
		unsupported();
	}

	public void setTimeAtName(String parameterName, Time x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		unsupported();
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		unsupported();
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMP(int parameterIndex, TIMESTAMP x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMP(String parameterName, TIMESTAMP x) throws SQLException {
		unsupported();
	}

	public void setTimestampAtName(String parameterName, Timestamp x) throws SQLException {
		unsupported();
	}

	public void setTimestampAtName(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPAtName(String parameterName, TIMESTAMP x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPLTZ(int parameterIndex, TIMESTAMPLTZ x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPLTZ(String parameterName, TIMESTAMPLTZ x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPLTZAtName(String parameterName, TIMESTAMPLTZ x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPTZ(String parameterName, TIMESTAMPTZ x) throws SQLException {
		unsupported();
	}

	public void setTIMESTAMPTZAtName(String parameterName, TIMESTAMPTZ x) throws SQLException {
		unsupported();
	}

	/**
	 * The deprecated-style unicode stream setters are refused like the other stream setters; the
	 * stream is never read.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		unsupported();
	}

	public void setUnicodeStream(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();
	}

	public void setUnicodeStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		unsupported();
	}

	public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		unsupported();
	}

	public void setURL(String parameterName, java.net.URL x) throws SQLException {
		unsupported();
	}

	public void setURLAtName(String parameterName, java.net.URL x) throws SQLException {
		unsupported();
	}

	/**
	 * Refused like isWrapperFor(); the null is only returned if unsupported() returns normally.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		unsupported();
		return null;
	}

	/**
	 * No out parameter is ever read, so there is no last value whose nullness could be reported.
	 */
	public boolean wasNull() throws SQLException {
		unsupported();
		return false;
	}

	/**
	 * Single funnel for every refused call, so changing how unsupported operations behave means
	 * changing this method or Unsupported.unsupported(), not each caller. It declares no checked
	 * exception, which is what lets methods without a throws clause call it.
	 */
	private static void unsupported() {
		Unsupported.unsupported();
	}

}
