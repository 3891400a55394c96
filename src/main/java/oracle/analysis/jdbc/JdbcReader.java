/*
 * Reads a database table through JDBC and presents it through the spreadsheet-style
 * ReaderInterface used for schema analysis. Construction takes the table name from the query and
 * fetches its row count. It then runs a metadata-only query to collect column names and types,
 * drops columns by type and by distinct-count statistics, and builds a select listing the kept
 * columns, possibly with a sampling clause. getNextRow first returns a synthetic header row, then
 * one row per result-set record, and peekNextRow buffers one row ahead. columnName, columnType,
 * colTypes and columnStatisticsCD share the same 1-based, compacted column indexing.
 */
package oracle.analysis.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderInterface;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * A single-table reader: it has no sheets, styles or merged regions, so those interface methods
 * return empty values, null or no-ops.
 */
public class JdbcReader implements ReaderInterface {

	/**
	 * Column type names a column must have to be kept by getNewQueryAndSetTableColumnNames; a
	 * column of any other type is logged and dropped.
	 */
	private static final String[] CDTypes = {"NUMBER","VARCHAR","VARCHAR2","NCHAR","NVARCHAR2","CHAR","DATE","TIMESTAMP","INT","FLOAT","DECIMAL","BINARY_DOUBLE","BINARY_FLOAT","LONG"};
	public static final HashSet<String> hashCDTypes = new HashSet<String>(Arrays.asList(CDTypes));
	private static final String VARCHAR = "VARCHAR", VARCHAR2 = "VARCHAR2", NCHAR = "NCHAR", CHAR = "CHAR", DATE = "DATE", TIMESTAMP = "TIMESTAMP", NUMBER = "NUMBER", BINARY_DOUBLE = "BINARY_DOUBLE", BINARY_FLOAT = "BINARY_FLOAT", XXXXX = "XXXXX", NVARCHAR2 = "NVARCHAR2";
	private static final String QUERY_PREFIX = "select ",QUERY_FROM = " from ",COMMA = ",";
	/**
	 * Row count used until setRowCount replaces it; it feeds the sampling percentage and the
	 * distinct-count sampling.
	 */
	private static long DEFAULT_ROW_COUNT = 100000000;
	/**
	 * Query timeout in seconds, as JDBC setQueryTimeout expects, applied to distinct-count
	 * queries.
	 */
	public static int TIME_OUT = 300;
	AnalysisLogger LOGGER = AnalysisLogger.createLogger(JdbcReader.class);
	
	enum JDBCReaderType {ORACLE,MYSQL,UNKNOWN}
	/**
	 * Both constructors set ORACLE; the value selects the sampling syntax in
	 * createSampledQueryIfNeeded.
	 */
	private JDBCReaderType jdbcReaderType = JDBCReaderType.UNKNOWN;
	
	/**
	 * Accumulates, in nanoseconds, the time until each metadata query's result set is returned.
	 */
	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;
	
	private ReaderRow headerRow;
	private Connection conn = null;
	
	private ResultSet rs;
	private Statement stmt = null;
	private PreparedStatement prstmt = null;
	private int colCount;
	/**
	 * Number of rows handed out so far; row 1 is always the header row, so data rows are numbered
	 * from 2.
	 */
	private long currentRowNum = 0;
	/**
	 * Row fetched by peekNextRow and not yet consumed; getNextRow returns it before advancing.
	 */
	private ReaderRow peekedRow = null;
	private SaxExcelStatistics saxExcelStatistics;
	private SaxExcelAnalysis saxExcelAnalysis;
	private String cleanQuery = "";
	
	private long rowCount = DEFAULT_ROW_COUNT;
	private String[] columnName;
	/**
	 * Column list taken before a metadata pass resets columnName; see
	 * getNewQueryAndSetTableColumnNames.
	 */
	private String[] allColumnName;
	private Schema schema;
	/**
	 * An entry is true when the driver reports the column as not accepting nulls (isNullable
	 * returned 0).
	 */
	private boolean[] columnNullAble;
	private String[] columnType;
	/**
	 * Cell type per kept column, indexed 1..colCount; generateRow copies it onto each data cell.
	 */
	private ReaderCell.ERCellType[] colTypes = null;
	private String tableName;
	/**
	 * Distinct counts indexed like columnName, plus one extra last slot that holds the row count.
	 */
	private long[] columnStatisticsCD;
	public long[] getColumnStatisticsCD() {
		return columnStatisticsCD;
	}

	/**
	 * Distinct count by quoted column name; it lets a later metadata pass and getUniqCount look up
	 * statistics without a query.
	 */
	private HashMap<String,Long> columnStatisticsCDMap;

	public JdbcReader() {
	}

	/**
	 * @param query             = full query
	 * @param connection jdbc connection
	 */
	public JdbcReader(String query, Connection connection) throws Exception {
		String table = "";
		if (connection == null )
			throw new Exception("ERROR: Connection is null)");

		if (query == null || query.isEmpty())
			throw new Exception("ERROR: Empty Query)");

		conn = connection;

		try {

			jdbcReaderType = JDBCReaderType.ORACLE;

			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// The order matters: the row count must exist before the query is built, since it sets
			// the sampling percentage, and statistics are read only after columnName has been
			// filled by the metadata pass.
			tableName = table = getTableNameFromQuery(query);
			setRowCount(table);
			cleanQuery = getNewQueryAndSetTableColumnNames(table, query);
			setStatisticsForTable(table, conn);

			createHeaderRowAndCellsArrayList();

			saxExcelAnalysis = new SaxExcelAnalysis(true,true);
			saxExcelStatistics = new SaxExcelStatistics();

			try {
				// The result set is forward-only and read-only, fetching 8192 rows per round trip,
				// and getNextRow reads it once, in order.
				prstmt = conn.prepareStatement(cleanQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				prstmt.setFetchSize(8192);
				rs = prstmt.executeQuery();

			} catch (Exception ex) {
				throw (ex);
			}

		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			// The likely cause is logged when no columns or no header were found; the failure
			// is then rethrown, since the reader has no result set.
			if (colCount <= 0 )
				AnalysisLogger.log("Empty query ("+cleanQuery+") result set - maybe an issue with table name " + table );
			else if (headerRow == null || headerRow.isEmpty())
				AnalysisLogger.log("Empty rsquery ("+cleanQuery+") result set - header was not detected");
			throw new Exception("failed to access table "+ table + " with " +query);	
		}
	}
	
	/**
	 * Unlike the other constructor, it runs the metadata pass twice and may populate the PL/SQL
	 * package before executing the row query on the plain statement.
	 */
	public JdbcReader(String query, Connection connection, PLSQLAVPackage pLSQLResults) throws Exception {
		String table = "";
		if (connection == null )
		{
			throw new Exception("ERROR: Connection is null)");
		}
		if (query == null || query.isEmpty()) {
			throw new Exception("ERROR: Empty Query)");
		}

		conn = connection;

		tableName = table = getTableNameFromQuery(query);
        // When an owner prefix is found, it is uppercased unless it contains a double quote, and
        // the table becomes owner.rest; if the prefix were hr for hr.emp, the table would become
        // HR.emp. Otherwise the connection's owner is fetched.
        String user = SQLOperations.getUserFromTableName(table);
		if (user != null && !user.isEmpty()) {
			if (!user.contains("\""))
				user = user.toUpperCase();
			table = table.substring(user.length() + 1);
			table = user + "." + table;
		}else {
			user = SQLOperations.getOwner(conn);
		}

		jdbcReaderType = JDBCReaderType.ORACLE;

		long st = System.nanoTime();
		try {
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			setRowCount(table);
			cleanQuery = getNewQueryAndSetTableColumnNames(table, query);
			setStatisticsForTable(table, conn);		
			// The second pass runs with statistics loaded, so columns whose distinct count is not
			// positive are also dropped, and columnName is compacted again.
			cleanQuery = getNewQueryAndSetTableColumnNames(table, query);

			createHeaderRowAndCellsArrayList();
			st = System.nanoTime() - st;
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			if (colCount <= 0 )
				AnalysisLogger.log("Empty query ("+cleanQuery+") result set - maybe an issue with table name " + table );
			else if (headerRow == null || headerRow.isEmpty())
				AnalysisLogger.log("Empty rsquery ("+cleanQuery+") result set - header was not detected");
			throw new Exception("failed to access table "+ table + " with " +query);	
		}

		// Relationship calculation runs before the row query executes, using the final column list
		// and statistics.
		if ( GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK || GlobalEnv.getUsePLSQL())
			populatePLSQLPackage(pLSQLResults, table);

		st = System.nanoTime() - st;

		saxExcelAnalysis = new SaxExcelAnalysis(true,true);
		saxExcelStatistics = new SaxExcelStatistics();

		// A failing query is logged and rethrown.
		try {
			stmt.setFetchSize(8192);
			rs = stmt.executeQuery(cleanQuery);
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
			throw e;
		}	

		AnalysisLogger.logDebug("debug-jdbcreader:generate+executeQuery: " + cleanQuery + " -- time to execute [ms] "+(System.nanoTime()-st)/1000000);

	}

	public void populatePLSQLPackage(PLSQLAVPackage pLSQLResults, String table) throws SQLException {
		// Work is done only when usePLSQL4O2M is set, even if the caller's check passed through
		// another flag.
		if ( GlobalEnv.usePLSQL4O2M ) {
			// try and check if oracle version supports o2m PLSQL (Oracle 12c 12.2 and up)
			// in case we fail to check version or oracle version does not support o2m
			// we avoid the PL/SQL package
			try {
				DatabaseMetaData dbMetaData;
				dbMetaData = conn.getMetaData();

				int majorVersion = dbMetaData.getDatabaseMajorVersion();
				int minorVersion = dbMetaData.getDatabaseMinorVersion();

				// For example, version 12.1 aborts and turns the package off globally, while 12.2
				// or 19.3 continue.
				if (majorVersion < 12 || (majorVersion == 12 && minorVersion < 2 ) ) {
					AnalysisLogger.log("populatePLSQLPackage: Oracle Version too old ("+majorVersion+"."+minorVersion+") - aborting o2m plsql");
					GlobalEnv.avoidPLSQLPackage();
					return;
				}
			} catch (Exception e) {
				AnalysisLogger.log("populatePLSQLPackage: Cant read Oracle Server Version - aborting o2m plsql");
				GlobalEnv.avoidPLSQLPackage();
				return;
			}

			ArrayList<String[]> res = null;
			try {
				// A SQLException propagates to the caller; any other failure is logged and leaves
				// res null, which leads to the "no results" log below.
				res = pLSQLResults.calculateRelationships(conn, table, pLSQLResults.getProjectName(),schema);
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				AnalysisLogger.log("PLSQLPackage " + e.getMessage());
				e.printStackTrace();
			} 
			
			if (res != null ) {
				if (GlobalEnv.usePLSQL4O2MDEBUG) {
					AnalysisLogger.log("populatePLSQLPackage:Result");
					for (String[] row: res) {
						AnalysisLogger.log(row[0] + " " + row[1] + " " + row[2]);
					}
				}

				if (res.size() == 0)  {
					AnalysisLogger.log("populatePLSQLPackage:pLSQLResults.calculateRelationships:empty results for table:" + table);
				}
				
				// columnName and columnStatisticsCD share indexing, so the package can pair each
				// column with its distinct count.
				pLSQLResults.fillClassValues(res, columnName , columnStatisticsCD);
			}else {
				AnalysisLogger.log("failed executing PLSQLPackageInstaller.calculateRelationships (no results - null)");
			}
		}

	}

	/**
	 * Fetches distinct counts for the current columnName array and indexes them by column name.
	 */
	private void setStatisticsForTable(String table,Connection conn) {
		String schemaName = SQLOperations.getUserFromTableName(table);	
		columnStatisticsCD = SQLOperations.getTableColumnDistinctCounts(conn,schemaName, table, columnName, rowCount);
		columnStatisticsCDMap  = new HashMap<String,Long>();
		// Slot 0 is unused, and trailing null slots left by compaction are skipped.
		for (int id = 1; id < columnName.length; id++){
			String name = columnName[id];
			if (name != null) columnStatisticsCDMap.put(name, columnStatisticsCD[id]);
		}
	}

	private void setRowCount(String table) throws SQLException {
		rowCount = SQLOperations.getRowCount(conn, table);
	}

	/**
	 * Header cells always hold the column names as STRING cells, while colTypes records the data
	 * type each data cell will get.
	 */
	private void createHeaderRowAndCellsArrayList() {
		int i = 1;
		ArrayList<ReaderCell> cells = new ArrayList<>(colCount);
		colTypes = new ReaderCell.ERCellType[colCount+1];

		for (; i <= colCount; i++) {
			String val = columnName[i];
			ReaderCell cell = new ReaderCell(null, val, i, false);
			cell.type = ReaderCell.ERCellType.STRING;
			String tmp = columnType[i];
			colTypes[i] = getERCellType(tmp);
			cells.add(cell);
		}
		headerRow = new ReaderRow(cells,0L);
	}


	/**
	 * Returns the text after the first " from ", trimmed, so "select * from HR.EMP" gives
	 * "HR.EMP"; any text after the table name stays part of the result.
	 */
	private String getTableNameFromQuery(String query) {
		String retval = query.substring(query.indexOf(" from ")+6).trim();
		return retval;
	}
	
	/**
	 * Runs the source query with an always-false filter to read column metadata only. It keeps
	 * supported columns, compacts them to 1-based arrays, remaps statistics to the new indexes,
	 * and returns a select of the kept columns. It returns null when no column is kept or a
	 * failure is logged.
	 */
	public String getNewQueryAndSetTableColumnNames(String table,String sourceQuery) throws SQLException {
		String  cQuery = null;

		// On the first call columnName is still null, so allColumnName stays null until a later
		// call copies the previous pass's columns.
		if (sourceQuery.startsWith("select * from ") || allColumnName == null ) {
			allColumnName = columnName;
		}
		columnName = null;
		columnType = null;
		columnNullAble = null;

		long st = 0;

		colCount  = 0;

		// The sampling suffix depends on rowCount, so setRowCount must run first.
		String tableSampled = createSampledQueryIfNeeded("");
		// metadata-only query, the parameter is bound to 0 so no rows are returned
		String query = sourceQuery + " where 1=? ";

		int columnCount = 0;
		int activeCId = 1;
		String colName;
		String colType;
		int nullAble;
		long cd;
		st = System.nanoTime();
		try {
			try (
					PreparedStatement preparedStatement = conn.prepareStatement(query)
				) {
			preparedStatement.setInt(1, 0);
			try(ResultSet rset = preparedStatement.executeQuery();){
			    executeQueryExecutionTime += System.nanoTime() - st;

				ResultSetMetaData metadata;

				metadata = rset.getMetaData();
				columnCount = metadata.getColumnCount();
				columnName = new String[columnCount + 1];
				columnType = new String[columnCount + 1];
				columnNullAble = new boolean[columnCount + 1];
				// Two extra slots: slot 0 is unused and slot columnCount+1 carries the row count.
				long[] newColumnStatisticsCD = new long[columnCount + 2];

				for(int i=1;i<=columnCount;i++) {
					// Names are quoted the same way as the statistics map keys, so the lookup
					// below matches.
					colName= SQLOperations.addDoubleQuoteForOracle(metadata.getColumnName(i));
					colType = metadata.getColumnTypeName(i);
					nullAble = metadata.isNullable(i);
					cd = -1;
					if (colName != null && columnStatisticsCDMap != null) {
						Long cdObj = columnStatisticsCDMap.get(colName);
						if (cdObj!= null) 
							cd = cdObj;
					}
					// A column is kept when its type is supported and either no statistics are
					// loaded yet or its distinct count is positive; a missing entry counts as -1
					// and drops the column.
					if (hashCDTypes.contains(colType)&& (columnStatisticsCD == null || cd > 0) ) {
						columnName[activeCId] = colName;
						columnType[activeCId] = colType;
						newColumnStatisticsCD[activeCId] = cd;
						// activeCId grows only for kept columns, so with columns A, B and C where
						// B is dropped, A goes to slot 1 and C to slot 2.
						columnNullAble[activeCId++] = (nullAble == 0);
					}else {
						AnalysisLogger.log("JdbcReader: column "+colName+" removed from " + table);
					}
				}
				colCount = activeCId - 1;
				if (columnStatisticsCD != null) {
					// the last slot keeps the row count
					newColumnStatisticsCD[columnCount + 1] = columnStatisticsCD[columnStatisticsCD.length - 1];
					columnStatisticsCD = newColumnStatisticsCD;
				}
				// No column survived, so null is returned and colCount is 0.
				if (activeCId == 1) {
					return cQuery;
				}
				query = generateDetailedQuery(columnName, table) + tableSampled;

				cQuery = query;

			} catch (Exception ex) {
				throw(ex);
			}
				}
		}
		catch(SQLException e)
		{
			// Exceptions are logged, not rethrown, so the caller sees a null query and the failure
			// shows up when that query is prepared.
			AnalysisLogger.log("SQLException: "+table+" is "+ e.getMessage());
		}
		catch(Exception e)
		{
			AnalysisLogger.log("Exception: "+table+" is "+ e.getMessage());
		}
		return cQuery;
	}


	/**
	 * @param cols the columns of the query
	 * @param _table the table name
	 * @return a select query listing the given (non-empty) columns of the table,
	 * with quoted column, owner and table names
	 * */
	public String generateDetailedQuery(String [] cols,String _table)
	{
		// If the table name has no owner prefix, the connection's owner is used, so the generated
		// query is always owner-qualified.
		String table = _table;
		String user = SQLOperations.getUserFromTableName(_table);
        if (user != null && !user.isEmpty())
    		table = table.substring(user.length()+1);
		else {
			user = SQLOperations.getOwner(conn);
		}

		StringBuilder query = new StringBuilder(QUERY_PREFIX);


		int i=0;
		// Null or empty entries (slot 0 and compacted tail slots) are skipped; only the first kept
		// column has no leading comma.
		for(String col : cols)
		{
			if (col != null && !col.isEmpty()) {

				if(i==0)
				{
					query.append(SQLOperations.addDoubleQuoteForOracle(col));
					i++;
				}
				else 
				{
					query.append(COMMA).append(SQLOperations.addDoubleQuoteForOracle(col));
				}
			}
		}

		query.append(" from ").append(SQLOperations.addDoubleQuoteForOracle(user) + "." + SQLOperations.addDoubleQuoteForOracle(table));
	
		return query.toString();
	}

    	/**
    	 * Returns the table text unchanged unless the table has more than twice sampleSize rows,
    	 * in which case a sampling clause with a seed is added.
    	 */
    	private String createSampledQueryIfNeeded(String table) {
	    	int sampleSize = GlobalEnv.getInteger("sampleSize");
			String sampleType = GlobalEnv.getString("sampleType");
	    	int sampleSeed = getSeed();
	    	// The extra 0.01 percent keeps the sample slightly above sampleSize; with sampleSize
	    	// 10000 and rowCount 1000000 it is 1.01, below 10, so block sampling is used: sample
	    	// block(1.01,1) SEED(n).
	    	double samplePercent = ((sampleSize)*100./rowCount) + 0.01;
	    	String tableSampled = table;
	    	if (rowCount > sampleSize * 2)   {
				if (jdbcReaderType==JDBCReaderType.ORACLE){
					if (sampleType != null && !sampleType.isEmpty())
						tableSampled = SQLOperations.addDoubleQuoteForOracle(table) + " " + sampleType + "(" + samplePercent + ",1)";
					else
						tableSampled = SQLOperations.addDoubleQuoteForOracle(table) + " sample" + (samplePercent<10?" block":"") + "(" + samplePercent + ",1)";
					tableSampled += " SEED(" + sampleSeed + ")";
				} else if (jdbcReaderType==JDBCReaderType.MYSQL){
					// The percentage is turned into a fraction for RAND(); 1.01 becomes 0.0101.
					tableSampled = table + " WHERE RAND() < "+samplePercent/100.;  
				}
			}
	    	return tableSampled;
		}

	/**
	 * Cached once per class: set to true when org.junit.Test can be loaded, and false otherwise.
	 */
	private static Boolean isJUnitRunning = null;
	private int getSeed() {
		int res = -1;
		if (isJUnitRunning == null)
		{
			isJUnitRunning = true;
			try
			{
				Class.forName("org.junit.Test");
			}
			catch (Exception e)
			{
				isJUnitRunning = false;
			}
		}
		
		res = GlobalEnv.getInteger("sampleSeed");
		// non-positive seed: generate a random one; under JUnit a fixed seed is used
		return res <= 0 ?  (int)(Math.random() * Integer.MAX_VALUE) : (isJUnitRunning)?139918438:res ;
	}

	/**
	 * DATE and TIMESTAMP are treated as text, and types not matched here, such as INT, FLOAT,
	 * DECIMAL and LONG, also fall back to STRING.
	 */
	private ReaderCell.ERCellType getERCellType(String columnType) {
		if (columnType.equals(VARCHAR)|| columnType.equals(VARCHAR2) || columnType.equals(NCHAR) || columnType.equals(NVARCHAR2) || columnType.equals(CHAR) || columnType.equals(DATE) ||  columnType.equals(TIMESTAMP))
			return ReaderCell.ERCellType.STRING;
		else if (columnType.equals(NUMBER)||columnType.equals(BINARY_FLOAT)||columnType.equals(BINARY_DOUBLE))
			return ReaderCell.ERCellType.NUMERIC;
		else if (columnType.equals(XXXXX))
			return ReaderCell.ERCellType.BOOLEAN;
		else
			return ReaderCell.ERCellType.STRING;
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return null;
	}

	@Override
	public String getSheetName() {
		return "";
	}

	@Override
	public ReaderRow getNextRow() {
		// A peeked row is returned without advancing currentRowNum, because peekNextRow already
		// advanced it.
		if (peekedRow != null)
		{
			ReaderRow newRow = peekedRow;
			peekedRow = null;
			return newRow;
		}

		currentRowNum++;
		// The first call yields the header built during construction, without touching the result
		// set.
		if (currentRowNum == 1L)
		{
			
			return headerRow;
		}
		else
		{
			// SQLRecoverableException is caught before its superclass SQLException; both log the
			// state of the connection, statement and result set, and both end with null.
			try
			{
				if (rs.next())
					return generateRow(currentRowNum);
			}  catch (SQLRecoverableException e) {
				AnalysisLogger.log("SQLRecoverableException while reading row " 
						+ currentRowNum + ", error:" + e.getMessage());
				try {
					AnalysisLogger.log(				
							"Connection:" + rs.getStatement().getConnection().isClosed() + ","
									+"Statment:" + rs.getStatement().isClosed() + ","
									+"ResultSet:" + rs.isClosed());	

				} catch (SQLException e1) {
				}
				AnalysisLogger.logError(e.getMessage());
			} catch (SQLException e) {
				AnalysisLogger.log("SQLException while reading row " + currentRowNum + ", error:" + e.getMessage());
				try {
					AnalysisLogger.log(				
							"Connection:" + rs.getStatement().getConnection().isClosed() + ","
									+"Statment:" + rs.getStatement().isClosed() + ","
									+"ResultSet:" + rs.isClosed());	

				} catch (SQLException e1) {
				}
				AnalysisLogger.logError(e.getMessage());
				return null;
			}
			// Reached at the end of the result set or after a recoverable error; callers treat
			// null as end of data.
			return null;
		}
	}

	private ReaderRow generateRow(long rowNum) throws SQLException {

		ArrayList<ReaderCell> cells = new ArrayList<>(colCount+1);

		// The result set columns follow the compacted columnName order of the generated query, so
		// position i matches colTypes[i].
		for (int i = 1; i < colCount + 1; i++) {
			ReaderCell cell = new ReaderCell(rs.getString(i), i, false);
			cell.type = colTypes[i];
			cells.add(cell);
		}

		return new ReaderRow(cells,rowNum);
	}

	@Override
	public long getLastRowNumber() {
		return currentRowNum;
	}

	@Override
	public void finish() throws Exception {

		// Only the statement objects and the result set are closed; the connection reference is
		// dropped without being closed, so it stays with the caller that passed it in.
		try
		{
			if (rs != null && !rs.isClosed())
				rs.close();
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
			if (prstmt != null && !prstmt.isClosed()) {
				prstmt.close();
			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage());
		}

		rs = null;
		stmt = null;
		conn = null;

	}

	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	@Override
	public ReaderRow peekNextRow() {

		// Repeated peeks return the same row until getNextRow consumes it.
		if (peekedRow == null)
			peekedRow = getNextRow();

		return peekedRow;
	}

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return saxExcelStatistics;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;
	}

	@Override
	public ReaderRow getHeaderRow() {
		// Without a completed constructor saxExcelAnalysis is null, so no header is returned.
		if (saxExcelAnalysis != null)
		{
			// It means that header row is null but we already fetched it
			// thus, we need to set it manually here
			if (saxExcelAnalysis.getHeaderRow() == null)
			{
				saxExcelAnalysis.setHeaderRow(headerRow);
			}
			return saxExcelAnalysis.getHeaderRow();
		}

		return null;
	}

	@Override
	public long getLastValidRowNumber() {
		// -1 signals that no analysis object exists.
		if (saxExcelAnalysis != null)
			return saxExcelAnalysis.getLastValidRowNumber();
		return -1;
	}

	public int getColCount() {
		return colCount;
	}


	public String[] getColumnName() {
		return columnName;
	}


	public boolean[] getColumnNullAble() {
		return columnNullAble;
	}

	public String[] getColumnType() {
		return columnType;
	}

	@Override
	public boolean getAvoidAmbiguousDates() {
		return false;
	}

	@Override
	public void setAvoidAmbiguousDates(boolean flag) {

	}

	@Override
	public String getQuery() {
		return cleanQuery;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}

	@Override
	public long[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public long[] getRowCellLastStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public void setReadMetadataOnly(boolean readOnlyMetadata) {

	}

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
		return null;
	}

	@Override
	public void setDebug(boolean debugState) {

	}

	@Override
	public boolean getNextSheet() {
		return false;
	}

	@Override
	public long getNumberOfRowsInCurrentSheet() {
		return rowCount;
	}

	@Override
	public int getNumMergedRegions() {
		return 0;
	}

	@Override
	public long getExecuteQueryExecutionTime() {
		return executeQueryExecutionTime;

	}

	@Override
	public long getTotalExecutionTime() {
		return totalExecutionTime;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public ReaderType getReaderType() {
		return ReaderType.READER_JDBC;
	}

	@Override
	public String getSpecificSheet() {
		return null;
	}

	@Override
	public void setSpecificSheet(String sheet) {

	}

	@Override
	public long getRowCount() {
		return (int) rowCount;
	}

	public Connection getConnection() {
		return conn;
	}

	@Override
	public long getRealUniqCount(String columnName) {
		
		long countDistinct = getUniqCount(columnName);
		return countDistinct;
	}

	private long getUniqCount(String colName) {
		long countDistinct = -1;
		// A positive count already held in the statistics map is returned without querying the
		// database.
		if (colName != null && columnStatisticsCDMap != null) {
			Long cdObj = columnStatisticsCDMap.get(colName);
			if (cdObj!= null) 
				countDistinct = cdObj;
		}
		if (countDistinct > 0)
			return countDistinct;
		
		String query = "select COUNT(distinct("+ SQLOperations.addDoubleQuoteForOracle(colName) +")) from " + SQLOperations.addDoubleQuoteForOracle(tableName);
		double sample = 1.0;
		// Above five million rows only a sample is counted, then scaled up. With rowCount
		// 10000000, sample is 0.1001 and the clause is "sample block 10.01"; a sampled count of
		// 50000 becomes 499500.
		if (rowCount > 5000000) {
			// sample fraction covering about one million rows
			sample = (1000000.0/rowCount) + 0.0001;
			query+=" sample block "+ sample * 100 + " SEED(139918438)";			
		}
		
		// The main statement's timeout is saved, set to TIME_OUT and restored in the finally
		// block; failures to read or set it are ignored.
		int stmtQueryTimout = 0;
		try {
			stmtQueryTimout = stmt.getQueryTimeout();
			stmt.setQueryTimeout(TIME_OUT);
		} catch (SQLException e1) {

		}

		try {
			// This runs on its own statement and result set, so the rows getNextRow reads stay open.
			try (Statement countStmt = conn.createStatement()) {
				countStmt.setQueryTimeout(TIME_OUT);
				ResultSet countRs = countStmt.executeQuery(query);
				if (countRs.next())
					countDistinct = (long)(countRs.getLong(1)/sample);
				countRs.close();
			}
		}catch (Exception e) {
			// A timeout or any other failure is logged and leaves countDistinct at -1.
			AnalysisLogger.log("column distinct count query on table " + tableName + " takes more than " + TIME_OUT + ", OR other problem. query aborted ("+e.getMessage()+")");
			}
		finally {
			try {
			stmt.setQueryTimeout(stmtQueryTimout);
			} catch (SQLException e) {
			
			}
		}
		return countDistinct;
		
	}

	/**
	 * Case-insensitive scan of columnName that includes slot 0 and null slots; it returns -1 when
	 * no name matches.
	 */
	private int getColumnId(String colName) {
		int id = -1;
		for (int i = 0; i < columnName.length; i++){
			if (colName.equalsIgnoreCase(columnName[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public String getTableName() {
		
		return tableName;
	}
	
	public String[] getAllColumnName() {
		return allColumnName;
	}

}
