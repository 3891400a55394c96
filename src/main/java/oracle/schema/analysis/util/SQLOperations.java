/*
 * Runs metadata and profiling queries against an Oracle database over JDBC for a table or schema:
 * row counts, column counts, per-column distinct counts, view definitions, unmatched foreign-key
 * values and duplicate key pairs. Several lookups try the data dictionary statistics views first.
 * They fall back to scanning the table with COUNT queries when statistics are missing, zero or
 * older than the table's last recorded change. Identifiers go into SQL text through
 * addDoubleQuoteForOracle, which consults the restricted-word map filled by the static
 * initializer. Before being bound as dictionary lookup values, they pass through
 * removeDoubleQuoteForPrepareStatement. Database failures are caught, usually logged, and turned
 * into sentinel results such as -1, 0 or an empty string; runPlsqlNoResult instead rethrows them.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.MiscUtil;

/**
 * This class encapsulates multiple operations on Oracle - for a given table, and returns information summaries concerning the table such as:
 * <ul>
 * <li>table row count
 * <li>column count
 * <li>column distinct counts
 * <li>how many values of a column are NOT in the referenced table/column.
 * </ul>
 */
public class SQLOperations {
	private static int TIME_OUT = 300;
	private static long MAX_SAMPLE_SIZE = 100000; // 100K
	/**
	 * Keys are upper-case restricted words and values their double-quoted form; only the keys are
	 * read, through isOracleRestrictedWord. The static block below fills the map once when the
	 * class is initialized, so every quoting call sees the complete list.
	 */
	private final static HashMap<String,String> oracleRestrictedList = new HashMap<String,String>();
	
	static{
		//load Oracle restricted words at staring the class.
		loadOracleRestrictedList();
	}

	/**
	 *  extracts the number of distinct column value
	 * @param conn - db connection
	 * @param schemaName - schema name, may be null or empty
	 * @param tableName - the table name
	 * @param columnName - the column name
	 * @return the number of distinct values for that column, or 0 if the query fails
	 */
	public static long getCountDistinctColumnByQuery(Connection conn, String schemaName, String tableName, String columnName) {
		// Stays 0 when preparing or executing the query fails, the same value an empty table
		// gives.
		long countDistinct = 0;
		// The column is quoted for SQL text, while tableName is appended exactly as given, so it
		// must already be a valid table reference with any needed quotes.
		String query = "select COUNT(distinct(" + addDoubleQuoteForOracle(columnName) + ")) from ";
		// The schema prefix is added only when the table name does not already start with the
		// quoted schema and a dot. For schema hr and table EMP the text becomes "hr".EMP, while a
		// table passed as "hr".EMP is left alone.
		if (schemaName!=null && !schemaName.isEmpty() && !tableName.startsWith(addDoubleQuoteForOracle(schemaName) + ".") )
			query += addDoubleQuoteForOracle(schemaName) + ".";
		query += tableName;
		
		// A forward-only, read-only cursor is enough since only the first row is read; both
		// resources close through try-with-resources even when the query throws.
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			try(ResultSet rs = preparedStatement.executeQuery();){
				// COUNT always yields one row; it is read with getInt and widened to long.
				if (rs.next())
					countDistinct = rs.getInt(1);
			} catch (Exception ex){
				// The inner catch covers execution and the outer one preparation; both log the
				// full query text and leave the result at 0.
				AnalysisLogger.logError("column distinct count query (" + query + ") was aborted due to Exception: "
						+ ex.getMessage());
			}

		} catch (Exception e){
			AnalysisLogger.logError("column distinct count query (" + query + ") was aborted due to Exception: "
					+ e.getMessage());
		}

		return countDistinct;
	}

	/**
	 *  extracts the number of distinct column value
	 * @param conn - db connection
	 * @param tableName - the table name
	 * @param columnName - the column name
	 * @return the number of distinct values for that column, or -1 if the query fails
	 */
	public static long getCountDistinctColumnByStatistics(Connection conn, String tableName, String columnName) {

		// The owner is the connection's current schema, so this overload only finds columns of
		// tables in that schema; an empty string comes back if the schema cannot be read.
		String owner = getOwner(conn);

		// -1 means no dictionary row or a failure; a row whose NUM_DISTINCT is NULL yields 0,
		// since getLong maps SQL NULL to 0.
		long distinctCount = -1;
		String query = "select num_distinct from ALL_TAB_COLS where owner = ? and table_name = ? and column_name = ?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			// Dictionary views store names without surrounding quotes, so quoted identifiers are
			// stripped before binding: "Emp" is bound as Emp, EMP stays EMP.
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			preparedStatement.setString(3, removeDoubleQuoteForPrepareStatement(columnName));
			
			try (ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next())
					distinctCount = rs.getLong(1);
				rs.close();
			} catch (Exception ex) {
				AnalysisLogger.logError("Error getCountDistinctColumnByStatistics " + tableName + ". execute query aborted ("
						+ ex.getMessage() + ")");				
			}
		} catch (Exception e){
			AnalysisLogger.logError("Error getCountDistinctColumnByStatistics " + tableName + ". Prepare Statement aborted ("
					+ e.getMessage() + ")");
		}
		return distinctCount;
	}
	
	/**
	 * Returns dictionary distinct counts for every column of a table, ordered by column_id so slot
	 * 1 is the first column, slot 2 the second, and slot 0 stays 0. An owner prefix in tableName
	 * is split off; otherwise the connection's schema is used. Example: HR.EMP with three columns
	 * gives owner HR, table EMP and an array of length 4.
	 */
	public static long[] getCountDistinctTableStatistics(Connection conn, String tableName, int numberOfColumns){
		String owner = getUserFromTableName(tableName);
		if (owner!=null && !owner.isEmpty())
			tableName = tableName.substring(owner.length()+1);
		else
			owner = getOwner(conn);
		// Sized numberOfColumns+1 because filling starts at index 1. If the dictionary returns
		// more rows than numberOfColumns, the write past the end throws and is caught and logged
		// below, and the values already stored are kept.
		long[] distinctCount = new long[numberOfColumns+1];
		
		String query = "select num_distinct " +
		   			    "FROM ALL_TAB_COLS where owner = ? and table_name = ? order by column_id";
		
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			
			try (ResultSet rs = preparedStatement.executeQuery();){
				int i=1;
				// Rows arrive ordered by column_id, so i tracks the column position starting at 1.
				while (rs.next()) {
					distinctCount[i] = rs.getLong(1);
					i++;
				}
			} catch (Exception ex) {
				// Rethrown so execution errors reach the same outer catch and log line as
				// preparation errors.
				throw(ex);
			}
		} catch (Exception e){
			AnalysisLogger.logError("getCountDistinctTableStatistics: query (" + query + ") was aborted due to Exception: "
					+ e.getMessage());
		}
		
		return distinctCount;
		
	}
	
	/**
	 * Sizes the result from getTableColumnsCount, which may itself fall back to reading table
	 * metadata, so this overload can run up to three queries.
	 */
	public static long[] getCountDistinctTableStatistics(Connection conn, String tableName){
		return getCountDistinctTableStatistics(conn, tableName, getTableColumnsCount(conn, tableName));
	}
	
	/**
	 * Counts the columns whose NUM_DISTINCT is not null, that is, columns that have statistics.
	 * When that count is 0 or the lookup fails, it falls back to getColumnCountFromTable, which
	 * reads the column count from the metadata of an empty select. A never-analysed five-column
	 * table thus gives 0 from the dictionary and 5 from the fallback.
	 */
	public static int getTableColumnsCount(Connection conn, String _tableName){
		String tableName = _tableName;
		String owner = getUserFromTableName(tableName);
		if (owner!=null && !owner.isEmpty())
			tableName = tableName.substring(owner.length()+1);
		else
			owner = getOwner(conn);
		
		// -1 marks a failed lookup; both -1 and 0 trigger the fallback below.
		int cols = -1;
		String query = "select count (num_distinct) FROM ALL_TAB_COLS where owner = ? and table_name = ?";
		query = String.format(query, addDoubleQuoteForOracle(owner), addDoubleQuoteForOracle(tableName));
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(tableName));
			
			try (ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next())
					cols = rs.getInt(1);
			} catch (Exception ex) {
				// Rethrown into the outer catch, which discards it without logging; the fallback
				// then decides the result.
				throw(ex);
			}
		} catch (Exception e){
		}
		// The fallback returns 0 if its own query fails, and its long result is cast to int.
		if (cols<=0)
			cols = (int)getColumnCountFromTable(conn, owner, tableName); //getting the columns count

		return cols;		
	
	}

	/**
	 *  extracts the number of distinct column value
	 * @param conn - db connection
	 * @param stmt - sql statement to use
	 * @param tableName - the table name
	 * @param columnName - the column name
	 * @return the number of distinct values for that column, or -1 if the query fails
	 */
	public static long getCountDistinctColumnMixed(Connection conn,Statement stmt, String tableName,
			String columnName) {
		String owner = getOwner(stmt);

		// Cross joins the column's statistics row with a single row holding the time of the
		// table's latest change, derived from the highest ORA_ROWSCN through SCN_TO_TIMESTAMP. It
		// then extracts the seconds field of the difference between that change time and the last
		// analysis time. Only tableName is spliced into the text; owner, table and column are
		// bound.
		String query = "select cl.column_name, cl.num_distinct, extract(second from tbl.LAST_CHANGE_TIME - cl.last_analyzed) as AnalyzedChangeDiff " +
		   			    "FROM (select SCN_TO_TIMESTAMP(MAX(ORA_ROWSCN)) as LAST_CHANGE_TIME FROM " + addDoubleQuoteForOracle(tableName) + ") tbl CROSS JOIN ALL_TAB_COLS cl " +
		                "where cl.table_name = ? and cl.owner = ? and cl.column_name = ?";

		// Both stay -1 when no dictionary row matches; timeDiff -1 then selects the statistics
		// path below, so the method returns -1.
		long timeDiff=-1;
		long distinctCount=-1;
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(tableName));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(owner));
			preparedStatement.setString(3, removeDoubleQuoteForPrepareStatement(columnName));
			try (ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next()) {				
					rs.getString(1);
					distinctCount = rs.getLong(2);
					// A NULL difference, for example when the column was never analysed, reads as
					// 0 and so sends the method to the exact COUNT DISTINCT query.
					timeDiff = rs.getLong(3);
				}
			}
		} catch (SQLException e) {	
			// SCN_TO_TIMESTAMP raises an error for SCNs it can no longer map to a time. Any
			// SQLException, including that one, makes the method fall back to dictionary
			// statistics alone.
			if (e.getMessage().contains("SYS.SCN_TO_TIMESTAMP"))
				AnalysisLogger.log("Error getting SCN_TO_TIMESTAMP - using statistics");

			// A non-negative statistics value is returned at once; otherwise timeDiff is still -1,
			// so the code below logs the statistics path and returns -1.
			distinctCount = getCountDistinctColumnByStatistics(conn, tableName, columnName);
			if (distinctCount>=0)
				return distinctCount;
			AnalysisLogger.logWarn("using statistics fails - trying query");
		}catch (Exception e) {
			AnalysisLogger.logError("Error getCountDistinctColumnMixed for table "+tableName+". query statisics aborted ("+e.getMessage()+")");
		}
		
		// A negative difference means statistics were gathered after the table's last change, so
		// the dictionary NUM_DISTINCT is kept. Zero or positive means data may have changed since
		// analysis, and an exact count is run. Example: a change 10 seconds after analysis gives
		// 10 and triggers the query.
		if (timeDiff<0)
			AnalysisLogger.log("Getting column distinct from statistics");
		else {
			AnalysisLogger.log("Getting column distinct from query");
			// The owner is passed as schema, so the query qualifies the table with it unless
			// tableName already carries that prefix.
			distinctCount = getCountDistinctColumnByQuery(conn, owner, tableName, columnName);
		}
		return distinctCount;
	}

	//on Statement
	private static String getOwner(Statement stmt){
		String owner = "";
		try {
			owner = stmt.getConnection().getSchema();
		} catch (Exception e){
			AnalysisLogger.logError("Cant retrive schema name from Statment.getConnection()");
		}
		return owner;
	}
	
	//on Connection
	public static String getOwner(Connection conn){
		String owner = "";
		try {
			owner = conn.getSchema();
		} catch (Exception e){
			AnalysisLogger.logError("Cant retrive schema name from Connection");
		}
		return owner;
	}
	

	/**
	 * Remove quotes for Oracle SQL in order to sent variables to PrepareStatement
	 * @param name
	 * @return the formated string.
	 */
	public static String removeDoubleQuoteForPrepareStatement(String name){
		// Only the trimmed copy is tested. A quoted name comes back without its outer quotes and
		// surrounding blanks, while an unquoted name is returned exactly as passed, blanks
		// included: ' "Emp" ' becomes Emp, ' EMP ' stays ' EMP '. Doubled inner quotes stay
		// doubled, and a null name throws NullPointerException.
		String trimName = name.trim();
		if (trimName.startsWith("\"") && trimName.endsWith("\""))
			name = trimName.substring(1, trimName.length()-1);
		return name;
	}
	

	/**
	 * Replaces quotes for Oracle SQL into single quotes.
	 * @param name
	 * @return the formated string.
	 */
	public static String replaceDoubleQuoteForOracleWithSingleQuote(String name){
		// Quotes the name only if Oracle would need quotes, then turns those double quotes into
		// single quotes to form a string literal; a name that needs no quoting comes back bare.
		// Example: emp becomes 'emp', EMP stays EMP.
		name = name.trim();
		name = addDoubleQuoteForOracle(name);
		if (name.startsWith("\"") && name.endsWith("\""))
			name = "'" + name.substring(1, name.length()-1) + "'";
		return name;
	}
	
	
	
	/**
	 * Adds double quotes around a name when Oracle requires them (not all upper case, special characters,
	 * restricted words or not starting with a letter). A trailing " sample block(...)" clause is kept unquoted.
	 * @param name
	 * @return the formated string.
	 */
	public static String addDoubleQuoteForOracle(String name){
		String doubleQuoteForOracle = "\"";
		if (name == null || name.isEmpty())
			return name;
		String table = name;
		String sampleClause = "";
		// A trailing sample clause is split off first so only the table part is judged and quoted;
		// sample > 0 ensures something precedes the clause. Example: SALES sample block(10) keeps
		// SALES as is and reappends the clause, while sales sample block(10) becomes "sales"
		// sample block(10).
		int sample = name.indexOf(" sample block(");
		if (sample > 0 && name.endsWith(")") && isSampleClause(name.substring(sample))){
			table = name.substring(0,sample);
			sampleClause = name.substring(sample);
		}
		String res = "";
		// A name is left unquoted in two cases. It may be all upper case, free of the listed
		// special characters, not a restricted word and starting with a letter. Or it may already
		// be a quote-led dotted sequence of valid parts. A plain dotted name such as HR.EMP
		// contains '.', so it is quoted as the single identifier "HR.EMP"; schema and table have
		// to be quoted separately.
		if ((table.toUpperCase().equals(table) && //all table upper case 
				!table.matches(".*[ ,'\"=.*/()+-].*")&& //table name doesn't contain any special character
				!isOracleRestrictedWord(table) && //table is not Oracle restricted word
				Character.isLetter(table.charAt(0)))|| //table start with a letter
				isDoubleQuotedName(table)){ //is double quoted
			res = table;
		}
		else // we need to double quote table name
			res = doubleQuoteForOracle + table.replace(doubleQuoteForOracle, doubleQuoteForOracle + doubleQuoteForOracle) + doubleQuoteForOracle;
		res += sampleClause;
		
		return res;
	}

	/**
	 * Matches names that begin with a quote and consist of dot-separated parts. Each part is
	 * either a quoted run without inner quotes or a letter followed by letters, digits, _, $ or #.
	 * Example: "Hr"."Emp" and "Hr".EMP match; "a""b" does not, because a part cannot hold a quote.
	 */
	private static boolean isDoubleQuotedName(String name) {
		String part = "(\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)";
		return name.startsWith("\"") && name.matches(part + "(\\." + part + ")*");
	}

	/**
	 * Accepts a leading blank, sample block, a parenthesised numeric list and an optional
	 * seed(...). Example: " sample block(0.5) seed(42)" passes, while " sample block(x)" does not,
	 * so a name ending that way is quoted whole.
	 */
	private static boolean isSampleClause(String clause) {
		return clause.matches(" sample block\\([0-9.,Ee+\\- ]+\\)( seed\\([0-9 ]+\\))?");
	}

	/**
	 * Extracts the row count for all the table in a schema
	 * @param stmt - sql statement to use
	 * @param rowCounts - map to fill, keyed by table name
	 * @return row count HashMap
	 */
	public static ConcurrentHashMap<String, Long> getRowCount(Statement stmt,
			ConcurrentHashMap<String, Long> rowCounts) {
		long rowCount = 0;
		// Reads NUM_ROWS for each table of the current user; USER_TAB_STATISTICS can list one
		// table several times, for example per partition, hence the maximum kept below. A NULL
		// NUM_ROWS reads as 0 through getInt.
		String query = "SELECT NUM_ROWS, TABLE_NAME FROM USER_TAB_STATISTICS";
		try (ResultSet rs = stmt.executeQuery(query);){

			while (rs.next()) {
				rowCount = rs.getInt(1);
				String tableName = rs.getString(2);
				if (!rowCounts.containsKey(tableName))
					rowCounts.put(tableName, rowCount);
				else {// there are several statistics rows for the same table,
						// keeping the highest one
					long val = rowCounts.get(tableName);
					if (rowCount > val)
						rowCounts.put(tableName, rowCount);
				}
			}

		} catch (Exception e) {
		}
		// The caller's map is filled in place and returned, keyed by the dictionary TABLE_NAME.
		// Any failure ends the scan without logging, leaving the entries added before it.
		return rowCounts;
	}

	public static long getRowCount(Statement st, String table) {
		// A null schema lets the three-argument overload take the owner from a prefix on the table
		// name or from the connection.
		return getRowCount(st,null,table);
	}
	
	/**
	 * -1 signals that the statement's connection could not be obtained.
	 */
	public static long getRowCount(Statement st, String schemaName, String table) {
		
		try {
			return getRowCount(st.getConnection(), schemaName, table);
		} catch (SQLException e) {
			AnalysisLogger.logError(e.getMessage());
			return -1;
		}
	}
	
	/**
	 *  Exstract the row count for the tabName table
	 * 
	 * @param conn - db connection
	 * @param _table - table name, optionally prefixed by "user."
	 * @return row count
	 */
	public static long getRowCount(Connection conn, String _table) {
		// The table is cut after the first dot, and the owner comes from getUserFromTableName,
		// which upper-cases it unless it contains a quote. Example: hr.EMP gives schema HR and
		// table EMP; a name with no dot leaves the schema null for the next overload to resolve.
		String schemaName = null;
		int n = _table.indexOf(".");
		if (n>0){
			schemaName = getUserFromTableName(_table);
			_table = _table.substring(n+1);
		}
		else
			schemaName = null;
		
		return getRowCount(conn, schemaName, _table);
	}
	
	
	/**
	 *  Exstract the row count for the tabName table
	 * 
	 * @param conn - db connection
	 * @param schemaName - schema name, may be null or empty
	 * @param _table - table name
	 * @return row count
	 */
	public static long getRowCount(Connection conn, String schemaName, String _table) {
		String table = _table;
		long rowCount = -1;
				
		// With no schema given, an owner prefix in the table name is used; failing both, the
		// connection's current schema. The prefix is stripped from the table only when the table
		// text starts with exactly that schema and a dot.
		if (schemaName==null || schemaName.isEmpty())
			schemaName = getUserFromTableName(table);
		
		if (schemaName!=null && !schemaName.isEmpty()){
			if (table.startsWith(schemaName+"."))
				table = table.substring(schemaName.length()+1);
		}
		else
			schemaName = getOwner(conn);

		//first try with statistics
		
		String query = "select NUM_ROWS from ALL_TAB_STATISTICS where TABLE_NAME = ? and OWNER= ? and OBJECT_TYPE = 'TABLE'";
		// Statistics come from ALL_TAB_STATISTICS limited to the table-level row, so partition
		// rows are not read; NUM_ROWS NULL reads as 0.
		try(PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(schemaName));
			
			try(ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next()) {
					rowCount = rs.getInt(1);
				}
				rs.close();
			} catch (Exception ex){
				// Rethrown so execution and preparation errors share the outer log line.
				throw(ex);
			}
		} catch (Exception e){
			AnalysisLogger.logError("getRowCount: query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		
		//no statistics, trying in the table
		if (rowCount<=0) {
			// Zero is treated like missing statistics, because an unanalysed table reports NULL,
			// read as 0. The exact COUNT(*) then decides, and if it fails the -1 or 0 from above
			// is returned unchanged.
			try(Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
				rowCount = getRowCountFromTable(stmt, schemaName, table, rowCount);
			} catch (SQLException e) {
				AnalysisLogger.logError(e.getMessage());
			}
		}
		
		
		return rowCount;
	}

	/**
	 * Extracts the userName for a given "userName.table"
	 * 
	 * @param table
	 * @return user if exists (upper cased unless quoted), null otherwise
	 */
	public static String getUserFromTableName(String table) {
	    String user = null;
	    int ind = MiscUtil.indexOf(0, table, ".");
	    // When MiscUtil.indexOf reports a dot after position 0, the text before it is the owner,
	    // upper-cased unless it contains a quote: hr.EMP gives HR, "hr".EMP gives "hr". A name
	    // without a prefix gives null.
	    if (ind > 0) {
	        user = table.substring(0, ind);
	        if (!user.contains("\""))
	        	user = user.toUpperCase();
	    }
	    return user;
	}
	
	/**
	 * Exstract the row count for a specified userName table
	 * 
	 * @param stmt -connection statement
	 * @param user - userName
	 * @param table - table name
	 * @param rowCount - row count init value
	 * @return row count
	 */
	public static long getRowCountFromTable(Statement stmt, String user, String table, long rowCount) {
		
		// Owner and table are quoted where Oracle needs it, and the owner is omitted when null or
		// empty. rowCount is the value returned if the query fails, so each caller chooses its own
		// failure sentinel.
		String query = "select COUNT(*) from " + (user != null && !user.isEmpty() ? addDoubleQuoteForOracle(user) + "." : "")
				+ addDoubleQuoteForOracle(table);
		try (ResultSet rs = stmt.executeQuery(query);){
			if (rs.next()) {
				rowCount = rs.getInt(1);
			}
			rs.close();
		} catch (Exception e) {
			AnalysisLogger.logError(
					"row count query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}

		return rowCount;
	}

	/**
	 * Exstract the column count for a specified userName table
	 * 
	 * @param conn
	 *            db connection
	 * @param user
	 *            user Name
	 * @param table
	 *            table Name
	 * @return column count
	 */
	public static long getColumnCountFromTable(Connection conn, String user, String table) {
		// If no statement can be created, stmt stays null; the overload's query then fails inside
		// its try and is logged, giving 0.
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
		} catch (SQLException e) {

		}
		return getColumnCountFromTable(stmt, user, table);
	}

	/**
	 * Exstract the column count for a specified userName table
	 * 
	 * @param stmt
	 *            connection statement
	 * @param user
	 *            user Name
	 * @param table
	 *            table Name
	 * @return column count
	 */
	public static long getColumnCountFromTable(Statement stmt, String user, String table) {

		int colCount = 0;
		// WHERE 1=0 returns no rows, so only the result set metadata is read, giving the column
		// count without scanning data; unlike getRowCountFromTable, the owner is always prepended.
		String query = "select * from "
				+ addDoubleQuoteForOracle(user) + "." + addDoubleQuoteForOracle(table) + " where 1=0";
		try (ResultSet rs = stmt.executeQuery(query);){
			colCount = rs.getMetaData().getColumnCount();
		} catch (Exception e) {
			AnalysisLogger.logError(
					"column count query (" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		return colCount;
	}

	
	/**
	 * Verifies if a sql name is valid, otherwise returns an empty string.
	 * Allowed syntax: [<schema_name>.]<object_name>[@<dblink_name>]:
	 * CUSTOMERS
	 * HR.REGIONS@REMOTE_DB 
	 * "Total"
	 * 2"Total" 
	 * DBMS_ASSERT.SQL_OBJECT_NAME("2""Total""")
	 */
	
	public static String sanitizeSqlObjectName(Statement stmt, String name) {
		// DBMS_ASSERT.SQL_OBJECT_NAME returns its input when it names an existing SQL object and
		// raises an error otherwise; that error is caught, logged and turned into "". Single
		// quotes are doubled so the name stays inside the literal: O'Brien becomes 'O''Brien'. A
		// null name is appended as the text null.
		String query = "SELECT sys.DBMS_ASSERT.sql_object_name('" + (name == null ? null : name.replace("'", "''")) + "') FROM sys.dual";
		String retStr = "";
		try (ResultSet rs = stmt.executeQuery(query);){
			if (rs.next()) {
				retStr = rs.getString(1);
			}
			rs.close();
		} catch (Exception e) {
			AnalysisLogger.logError("(stmt) SQL object validation failed on SQL name:\n" + name + "\nException: " + e.getMessage());
		}
		return retStr;
	}

	/**
	 * Runs the same check through a forward-only, read-only statement that this method opens and
	 * closes; "" also results when the statement cannot be created.
	 */
	public static String sanitizeSqlObjectName(Connection conn, String name) {
		String retStr = "";
		try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			retStr = sanitizeSqlObjectName(stmt, name);
		} catch (SQLException e) {
			AnalysisLogger.logError("(conn) SQL object validation failed on SQL name:\n" + name + "\nException: " + e.getMessage());
		}
		return retStr;
	}
	
	public static String sanitizeSimpleSqlName(Statement stmt, String name) {
		// SIMPLE_SQL_NAME checks only the syntax of one unqualified identifier, not that an object
		// exists. A valid name comes back from the function; otherwise "" is returned after
		// logging. Example: EMP and "My Tab" pass, while HR.EMP fails because of the dot.
		String query = "SELECT sys.DBMS_ASSERT.simple_sql_name('" + (name == null ? null : name.replace("'", "''")) + "') FROM sys.dual";
		String retStr = "";

		try (ResultSet rs = stmt.executeQuery(query);) {
			if (rs.next()) {
				retStr = rs.getString(1);
			}
			rs.close();
		} catch (Exception e) {
			AnalysisLogger.logError("(stmt) SQL name validation failed on SQL name:\n" + name + "\nException: " + e.getMessage());
		}

		return retStr;
	}

	/**
	 * Opens and closes its own read-only statement for the check; "" when that statement cannot be
	 * created.
	 */
	public static String sanitizeSimpleSqlName(Connection conn, String name) {
		String retStr = "";

		try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);) {
			retStr = sanitizeSimpleSqlName(stmt, name);
		} catch (SQLException e) {
			AnalysisLogger.logError("(conn) SQL name validation failed on SQL name:\n" + name + "\nException: " + e.getMessage());
		}

		return retStr;
	}

	/**
	 * Delegates with no schema, so the owner is taken from a prefix on _table or from the
	 * connection.
	 */
	public static long[] getTableColumnDistinctCounts(Connection conn, String _table, String[] columnNames, long rowCount){
		return getTableColumnDistinctCounts(conn,null,_table, columnNames, rowCount);

	}
	
	/**
	 * Extracts the distinct counts of the given columns (indexes 1..n) and the row count (last slot).
	 * Column statistics are used when they are not older than the last table modification; if no
	 * distinct count is found that way, count distinct queries are executed on the table.
	 * 
	 * @param conn
	 * @param schemaName
	 * @param _table
	 * @param columnNames
	 * @param rowCount - known row count, or a negative value to look it up
	 * @return
	 */
	public static long[] getTableColumnDistinctCounts(Connection conn, String schemaName, String _table, String[] columnNames, long rowCount){
				
		double samplePercent = 100.0;
		// Slot i holds the distinct count for columnNames[i] for i from 1, slot 0 is never
		// written, and the last slot holds the row count. Example: columnNames {c0, ID, NAME}
		// gives cnts of length 4: cnts[1] for ID, cnts[2] for NAME, cnts[3] the row count.
		long[] cnts = new long[columnNames.length+1];
		
		String table = _table;
		// An explicit schema wins over a prefix on _table, and the connection schema is the last
		// resort; the prefix is stripped from the table only on an exact match.
		String user = (schemaName!=null && !schemaName.isEmpty()) ? schemaName : getUserFromTableName(_table);
		
		if (user != null && !user.isEmpty()) {
			if (table.startsWith(user + "."))
				table = table.substring(user.length() + 1);
		} else
			user = getOwner(conn);

		// last table modification and last statistics update
		Timestamp tableTimeStamp = new Timestamp(0);
		// Both start at the epoch so a missing or NULL dictionary value still compares; with no
		// recorded modifications and no statistics history both stay equal, which counts as fresh
		// below.
		Timestamp statisticsTimeStamp = new Timestamp(0);
		
		if (rowCount < 0)
			rowCount = getRowCount(conn, user + "." + table);
		
		// A negative rowCount was replaced just above by getRowCount on owner.table. It is stored
		// in the last slot before any distinct lookup, so the row count is returned even if every
		// distinct query fails.
		cnts[columnNames.length] = rowCount;
		
		//sample percent computed but never used in this method
		if (rowCount > MAX_SAMPLE_SIZE * 2)
			samplePercent = ((double) MAX_SAMPLE_SIZE) / (((double) rowCount) / 100d);

		
		
		// The latest DML timestamp recorded for the table stands for its last change; this view
		// keys the owner as TABLE_OWNER rather than OWNER.
		String query = "select MAX(timestamp) from ALL_TAB_MODIFICATIONS where TABLE_NAME= ? and TABLE_OWNER = ?";
		try(PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
			try (ResultSet rsTabModification = preparedStatement.executeQuery();){
				if (rsTabModification.next()) {
					tableTimeStamp = rsTabModification.getTimestamp(1);
					if (tableTimeStamp==null)
						tableTimeStamp = new Timestamp(0);
				}
			} catch (Exception ex){
				AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabModification exception table:"+_table+" - "+ex.getMessage());
			}
		} catch (Exception e){
			AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:prepareStatementTabModification exception table:"+_table+" - "+e.getMessage());			
		}

		// checking when the statistics were made
		query = "select MAX(STATS_UPDATE_TIME) from ALL_TAB_STATS_HISTORY where TABLE_NAME=? and OWNER=?";
		// The latest STATS_UPDATE_TIME in the statistics history is taken as the time statistics
		// were last gathered.
		try(PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
			preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
			try (ResultSet rsTabStats = preparedStatement.executeQuery();){
				if (rsTabStats.next()) {
					statisticsTimeStamp = rsTabStats.getTimestamp(1);
					if (statisticsTimeStamp==null)
						statisticsTimeStamp = new Timestamp(0);
				}
			} catch (Exception ex){
				AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabStats exception table:"+_table+" - "+ex.getMessage());
			}
		} catch (Exception e){
			AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:prepareStatementTabStats exception table:"+_table+" - "+e.getMessage());			
		}

		// Dictionary counts are used only when the table was not changed after statistics were
		// gathered, with equal times counting as fresh. A change five minutes after the last
		// gathering skips this block and leaves the counts at 0 for the query path below.
		if (!tableTimeStamp.after(statisticsTimeStamp)) {
			//getting column distinct from the table statistics
			query = "select NUM_DISTINCT,COLUMN_NAME FROM ALL_TAB_COLUMNS where TABLE_NAME = ? and OWNER = ? order by column_id";
			try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
				preparedStatement.setString(1, removeDoubleQuoteForPrepareStatement(table));
				preparedStatement.setString(2, removeDoubleQuoteForPrepareStatement(user));
				
				try(ResultSet rs = preparedStatement.executeQuery();){
					while (rs.next()) {
						long distinctCount = rs.getLong(1);
						// Dictionary names are quoted by the same rule, so columnNames are
						// expected in that form: EMP_ID stays EMP_ID, OrderId becomes "OrderId".
						// Matching ignores case and starts at index 1, and a dictionary column
						// absent from columnNames is skipped.
						String colName = addDoubleQuoteForOracle(rs.getString(2));
						int ind = 0;
						for (ind = 1; ind < columnNames.length; ind++) {
							if (colName.equalsIgnoreCase(columnNames[ind])) {
								cnts[ind] = distinctCount;
								break;
							}
						}
					}
				} catch (Exception ex){
					AnalysisLogger.logError("SQLOperations.getTableColumnDistionctCounts:resultsetTabCol exception table:"+_table+" - "+ex.getMessage());
				}
			} catch (Exception e){
				AnalysisLogger.logError("SQLOpeations.getTableColumnDistionctCounts:prepareStatementTabCol exception table:"+_table+" - "+e.getMessage());
			}
		}
		
		boolean okToUsePLSQLAVPackage = false;
		
		if (allZeros(cnts) && okToUsePLSQLAVPackage){
			// trying with the DBMS_AV data profile package
			long st = System.nanoTime();
			
			try {
				ArrayList<String[]> res = PLSQLAVPackage.fillStatistics(conn, user, table);
				for (String[] row:res){
					if (row!=null && row.length>2)
						for (int ind=1;ind<columnNames.length;ind++){
							if (columnNames[ind]!=null){
								int i = Arrays.asList(columnNames).indexOf(row[0]);
								if (i>=0 && row[2]!=null){								
									cnts[ind] = Integer.valueOf(row[2]);
								}
							}
						}
				}
				
			} catch (SQLException e) {
				AnalysisLogger.logWarn(e.getMessage());
			}
			
			AnalysisLogger.logDebug("debug: getting Statistics select from  dbms_data_profile - time [ms] "+(System.nanoTime()-st)/1000000);
		}
		
		
		// Runs when no column got a positive count, because statistics were stale, missing or all
		// 0. It issues one COUNT DISTINCT per non-null name from index 1. The original schemaName
		// and _table are passed, so a schema prefix is added only if one was given. Each call
		// scans the table, so the cost grows with the number of columns.
		if (allZeros(cnts)){
			String format = "Table:%s Statistics(%s) is older then last table update Time(%s) or Statistics do not exist, executing count distinct queries";
			AnalysisLogger.logWarn(String.format(format, _table,statisticsTimeStamp,tableTimeStamp));
			long st = System.nanoTime();
			for (int ind = 1; ind < columnNames.length; ind++) {
				if (columnNames[ind] != null){
					cnts[ind] = getCountDistinctColumnByQuery(conn, schemaName, _table, columnNames[ind]);
				}
			}
			
			// Elapsed nanoseconds are divided by 1000000 to log milliseconds.
			AnalysisLogger.logWarn("Time to calculate CD for columns of "+_table+" is: "+((System.nanoTime()-st)/1000000)+" [ms]");
		}
		

		return cnts;
	}

	/**
	 * True when no slot except the last is positive; the last slot holds the row count and is
	 * skipped, while index 0 is included. Example: {0,0,0,5000} counts as all zeros, {0,12,0,5000}
	 * does not; negative values count as zero.
	 */
	private static boolean allZeros(long[] cnts) {
		if (cnts==null)
			return true;
		for (int i=0;i<cnts.length-1;i++){
			if (cnts[i]>0)
				return false;
		}
		return true;
	}

	// time in ms to fetch 10K rows of about 100 bytes each
	public static long get10KR100BSizeTimeMS(Statement stmt){
		String rateQuery = "SELECT 'AX01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890' " +
												 "therow " +
                            				"FROM " +
												"(SELECT 1 just_a_column " +
												   "FROM sys.dual " +
												 "CONNECT BY LEVEL <= 10000 )";
		long st = System.currentTimeMillis();
		String temp = "";
		try (ResultSet rs = stmt.executeQuery(rateQuery);){
			while (rs.next()){
				temp = rs.getString(1);
			};
			rs.close();
		} catch (Exception e){
			AnalysisLogger.logError("bandwidth check (" + rateQuery + ") with row length " + temp.length()
					+ " was aborted due to Exception: " + e.getMessage());
		}
		
		return System.currentTimeMillis()-st;
	}

	public static ArrayList<String[]> getViewsOfSchema(Connection conn,String schemaName) throws Exception{
		// Collects VIEW_NAME and TEXT pairs. The schema is bound as given without quote removal,
		// so it must match the dictionary spelling, which is upper case for unquoted names. On an
		// execution error the message is logged, rethrown into the outer catch and logged again,
		// and the rows read so far are returned.
		ArrayList<String[]> res = new ArrayList<String[]>();
		String query = "Select VIEW_NAME,TEXT from ALL_Views where owner=?";
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			preparedStatement.setString(1, schemaName);
			
			try(ResultSet rs = preparedStatement.executeQuery();){
				while (rs.next()) {
					String[] row = new String[2];
					row[0] =rs.getString(1);
					row[1] =rs.getString(2);
					res.add(row);
				}
				rs.close();
			} catch (Exception ex) {
				AnalysisLogger.logError("getViewsOfSchema (resultset): query (" + query
						+ ") was aborted due to Exception: " + ex.getMessage());
				throw(ex);
			}
		} catch (Exception e) {
			AnalysisLogger.logError("getViewsOfSchema (prepare statement): query (" + query
					+ ") was aborted due to Exception: " + e.getMessage());
		}
		return res;
		
	}
	
	/**
	 * Counts fact rows whose column value has no equal value in the dimension column, using
	 * Oracle's (+) outer join: every fact row is kept, with NULL on the dimension side where
	 * nothing matched. count(f.col) skips NULL fact values, and repeated values count each time.
	 * Example: fact 1, 2, 9, 9, NULL against dimension 1, 2 gives 2. All names are spliced into
	 * the text, none bound.
	 */
	public static int  columnValuesNotContained(Connection conn,String schema_,String dimTable, String dimColumnName,String factTable, String factColumnName){
		int res = -1;
		// A non-empty schema becomes a quoted prefix with a trailing dot for both tables;
		// otherwise the names stay unqualified.
		String schema = (schema_ != null && !schema_.isEmpty())? addDoubleQuoteForOracle(schema_)+".":"";
		String query="select count(f."+ addDoubleQuoteForOracle(factColumnName)+") from " + schema+addDoubleQuoteForOracle(factTable)+" f, "+
				 schema+addDoubleQuoteForOracle(dimTable)+" d where d."+addDoubleQuoteForOracle(dimColumnName)+"(+) = f."+ addDoubleQuoteForOracle(factColumnName)+
				 " and d."+addDoubleQuoteForOracle(dimColumnName) + " is null" ;

		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			try(ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next())
					res = rs.getInt(1);
				
			} catch (Exception e){
				// Failures are logged with the query and the stack trace is printed; res stays -1.
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}
		} catch (Exception e){
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * The two-column version left-joins on both key pairs and counts fact rows with no dimension
	 * row matching both columns. A fact row with NULL in either key never matches and is counted.
	 * Example: fact keys (1,A), (1,B), (2,A) against dimension (1,A), (2,A) gives 1. Repeated
	 * dimension keys only repeat matched rows, which are filtered out; -1 on failure.
	 */
	public static int getNumberOfMissingRows(Connection conn, String schema_, String dimTable_, String dk1_, String dk2_,
												String factTable_, String fk1_, String fk2_){
		int res = -1;
		String schema = (schema_ != null && !schema_.isEmpty())? addDoubleQuoteForOracle(schema_)+".":"";
		String dk1 = addDoubleQuoteForOracle(dk1_);
		String dk2 = addDoubleQuoteForOracle(dk2_);
		String fk1 = addDoubleQuoteForOracle(fk1_);
		String fk2 = addDoubleQuoteForOracle(fk2_);
		String factTable = schema + addDoubleQuoteForOracle(factTable_);
		String dimTable = schema + addDoubleQuoteForOracle(dimTable_);
		
		// q aliases the keys as f1, f2, d1, d2 so the outer WHERE can test whether the dimension
		// side matched.
		String query= "with q as (select f."+ fk1+" f1  ,f."+ fk2+ " f2, d."+ dk1  +" d1,d."+ dk2+ " d2 from "+factTable+
						   " f left join "+dimTable+" d on f."+fk1+"=d."+dk1+" and f."+fk2+"=d."+dk2+
						   ") select count(*) from q where q.d1 is null or q.d2 is null" ;

		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			try(ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next())
					res = rs.getInt(1);
				
			} catch (Exception e){
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}
		} catch (Exception e){
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}
		
		return res;
	}	
	
	
	/**
	 * Counts the rows that belong to a repeated (column1, column2) pair by summing the sizes of
	 * groups seen more than once. Example: (1,A) three times, (2,B) twice, (3,C) once gives 5.
	 * With no repeats SUM returns NULL, read as 0. A failure also leaves 0, unlike the -1 of the
	 * two methods above.
	 */
	public static int getNumberOfDuplicateRows(Connection conn, String schema_, String name_, String columnName1, String columnName2){
		int res = 0;
		String schema = (schema_ != null && !schema_.isEmpty())? addDoubleQuoteForOracle(schema_)+".":"";
		String k1 = addDoubleQuoteForOracle(columnName1);
		String k2 = addDoubleQuoteForOracle(columnName2);
		String name = schema + addDoubleQuoteForOracle(name_);
		String query= "with t as (select "+k1+","+k2+", count(*) cnt_astric from "+
						name+" group by "+k1+","+k2+" having count(*)>1) select sum(cnt_astric) from t" ;
		
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);){
			try(ResultSet rs = preparedStatement.executeQuery();){
				if (rs.next())
					res = rs.getInt(1);
				
			} catch (Exception e){
				AnalysisLogger.log("Faild running:"+query);
				e.printStackTrace();
			}
		} catch (Exception e){
			AnalysisLogger.log("Faild running:"+query);
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Executes the given text through executeUpdate after logging it, closing the statement
	 * through try-with-resources. Any failure is logged and rethrown wrapped in a new Exception
	 * whose cause is the original.
	 */
	public static void runPlsqlNoResult(Connection conn, String sql) throws Exception {
		try (Statement stmt = conn.createStatement();){
				AnalysisLogger.log("running :" +sql);
				stmt.executeUpdate(sql);
				
			} catch(Exception e){
				AnalysisLogger.log("Faild running sql, ERROR:" +e.getMessage());
				
				throw new Exception(e);
			}
		
	}
	
	/**
	 * Verifies if the string volume is a restricted Oracle word
	 * 
	 * @param name
	 * @return
	 */
	private static boolean isOracleRestrictedWord(String name) {
		// The name is upper-cased before lookup because keys are stored upper case, so order,
		// Order and ORDER all match.
		return oracleRestrictedList.containsKey(name.toUpperCase());
	}
	
	/**
	 * Put an entry into the restricted word list with the name double quoted for Oracle
	 * 
	 * @param name
	 */
	private static void putInOracleRestrictedList(String name){
		// Stores the quoted form as value; adding the same word again replaces its entry.
		oracleRestrictedList.put(name, "\"" + name + "\"");
	}
	
	/**
	 * Fills the map with several hundred reserved words and keywords, all upper case to match the
	 * lookup in isOracleRestrictedWord; it is called only from the static initializer.
	 */
	private static void loadOracleRestrictedList(){
		putInOracleRestrictedList("ACCESS");
		putInOracleRestrictedList("ACCOUNT");
		putInOracleRestrictedList("ACTIVATE");
		putInOracleRestrictedList("ADD");
		putInOracleRestrictedList("ADMIN");
		putInOracleRestrictedList("ADVISE");
		putInOracleRestrictedList("AFTER");
		putInOracleRestrictedList("ALL");
		putInOracleRestrictedList("ALL_ROWS");
		putInOracleRestrictedList("ALLOCATE");
		putInOracleRestrictedList("ALTER");
		putInOracleRestrictedList("ANALYZE");
		putInOracleRestrictedList("AND");
		putInOracleRestrictedList("ANY");
		putInOracleRestrictedList("ARCHIVE");
		putInOracleRestrictedList("ARCHIVELOG");
		putInOracleRestrictedList("ARRAY");
		putInOracleRestrictedList("AS");
		putInOracleRestrictedList("ASC");
		putInOracleRestrictedList("AT");
		putInOracleRestrictedList("AUDIT");
		putInOracleRestrictedList("AUTHENTICATED");
		putInOracleRestrictedList("AUTHORIZATION");
		putInOracleRestrictedList("AUTOEXTEND");
		putInOracleRestrictedList("AUTOMATIC");
		putInOracleRestrictedList("BACKUP");
		putInOracleRestrictedList("BECOME");
		putInOracleRestrictedList("BEFORE");
		putInOracleRestrictedList("BEGIN");
		putInOracleRestrictedList("BETWEEN");
		putInOracleRestrictedList("BFILE");
		putInOracleRestrictedList("BITMAP");
		putInOracleRestrictedList("BLOB");
		putInOracleRestrictedList("BLOCK");
		putInOracleRestrictedList("BODY");
		putInOracleRestrictedList("BY");
		putInOracleRestrictedList("CACHE");
		putInOracleRestrictedList("CACHE_INSTANCES");
		putInOracleRestrictedList("CANCEL");
		putInOracleRestrictedList("CASCADE");
		putInOracleRestrictedList("CAST");
		putInOracleRestrictedList("CFILE");
		putInOracleRestrictedList("CHAINED");
		putInOracleRestrictedList("CHANGE");
		putInOracleRestrictedList("CHAR");
		putInOracleRestrictedList("CHAR_CS");
		putInOracleRestrictedList("CHARACTER");
		putInOracleRestrictedList("CHECK");
		putInOracleRestrictedList("CHECKPOINT");
		putInOracleRestrictedList("CHOOSE");
		putInOracleRestrictedList("CHUNK");
		putInOracleRestrictedList("CLEAR");
		putInOracleRestrictedList("CLOB");
		putInOracleRestrictedList("CLONE");
		putInOracleRestrictedList("CLOSE");
		putInOracleRestrictedList("CLOSE_CACHED_OPEN_CURSORS");
		putInOracleRestrictedList("CLUSTER");
		putInOracleRestrictedList("COALESCE");
		putInOracleRestrictedList("COLUMN");
		putInOracleRestrictedList("COLUMNS");
		putInOracleRestrictedList("COMMENT");
		putInOracleRestrictedList("COMMIT");
		putInOracleRestrictedList("COMMITTED");
		putInOracleRestrictedList("COMPATIBILITY");
		putInOracleRestrictedList("COMPILE");
		putInOracleRestrictedList("COMPLETE");
		putInOracleRestrictedList("COMPOSITE_LIMIT");
		putInOracleRestrictedList("COMPRESS");
		putInOracleRestrictedList("COMPUTE");
		putInOracleRestrictedList("CONNECT");
		putInOracleRestrictedList("CONNECT_TIME");
		putInOracleRestrictedList("CONSTRAINT");
		putInOracleRestrictedList("CONSTRAINTS");
		putInOracleRestrictedList("CONTENTS");
		putInOracleRestrictedList("CONTINUE");
		putInOracleRestrictedList("CONTROLFILE");
		putInOracleRestrictedList("CONVERT");
		putInOracleRestrictedList("COST");
		putInOracleRestrictedList("CPU_PER_CALL");
		putInOracleRestrictedList("CPU_PER_SESSION");
		putInOracleRestrictedList("CREATE");
		putInOracleRestrictedList("CURRENT");
		putInOracleRestrictedList("CURRENT_SCHEMA");
		putInOracleRestrictedList("CURREN_USER");
		putInOracleRestrictedList("CURSOR");
		putInOracleRestrictedList("CYCLE");
		putInOracleRestrictedList("DANGLING");
		putInOracleRestrictedList("DATABASE");
		putInOracleRestrictedList("DATAFILE");
		putInOracleRestrictedList("DATAFILES");
		putInOracleRestrictedList("DATAOBJNO");
		putInOracleRestrictedList("DATE");
		putInOracleRestrictedList("DBA");
		putInOracleRestrictedList("DBHIGH");
		putInOracleRestrictedList("DBLOW");
		putInOracleRestrictedList("DBMAC");
		putInOracleRestrictedList("DEALLOCATE");
		putInOracleRestrictedList("DEBUG");
		putInOracleRestrictedList("DEC");
		putInOracleRestrictedList("DECIMAL");
		putInOracleRestrictedList("DECLARE");
		putInOracleRestrictedList("DEFAULT");
		putInOracleRestrictedList("DEFERRABLE");
		putInOracleRestrictedList("DEFERRED");
		putInOracleRestrictedList("DEGREE");
		putInOracleRestrictedList("DELETE");
		putInOracleRestrictedList("DEREF");
		putInOracleRestrictedList("DESC");
		putInOracleRestrictedList("DIRECTORY");
		putInOracleRestrictedList("DISABLE");
		putInOracleRestrictedList("DISCONNECT");
		putInOracleRestrictedList("DISMOUNT");
		putInOracleRestrictedList("DISTINCT");
		putInOracleRestrictedList("DISTRIBUTED");
		putInOracleRestrictedList("DML");
		putInOracleRestrictedList("DOUBLE");
		putInOracleRestrictedList("DROP");
		putInOracleRestrictedList("DUMP");
		putInOracleRestrictedList("EACH");
		putInOracleRestrictedList("ELSE");
		putInOracleRestrictedList("ENABLE");
		putInOracleRestrictedList("END");
		putInOracleRestrictedList("ENFORCE");
		putInOracleRestrictedList("ENTRY");
		putInOracleRestrictedList("ESCAPE");
		putInOracleRestrictedList("EXCEPT");
		putInOracleRestrictedList("EXCEPTIONS");
		putInOracleRestrictedList("EXCHANGE");
		putInOracleRestrictedList("EXCLUDING");
		putInOracleRestrictedList("EXCLUSIVE");
		putInOracleRestrictedList("EXECUTE");
		putInOracleRestrictedList("EXISTS");
		putInOracleRestrictedList("EXPIRE");
		putInOracleRestrictedList("EXPLAIN");
		putInOracleRestrictedList("EXTENT");
		putInOracleRestrictedList("EXTENTS");
		putInOracleRestrictedList("EXTERNALLY");
		putInOracleRestrictedList("FAILED_LOGIN_ATTEMPTS");
		putInOracleRestrictedList("FALSE");
		putInOracleRestrictedList("FAST");
		putInOracleRestrictedList("FILE");
		putInOracleRestrictedList("FIRST_ROWS");
		putInOracleRestrictedList("FLAGGER");
		putInOracleRestrictedList("FLOAT");
		putInOracleRestrictedList("FLOB");
		putInOracleRestrictedList("FLUSH");
		putInOracleRestrictedList("FOR");
		putInOracleRestrictedList("FORCE");
		putInOracleRestrictedList("FOREIGN");
		putInOracleRestrictedList("FREELIST");
		putInOracleRestrictedList("FREELISTS");
		putInOracleRestrictedList("FROM");
		putInOracleRestrictedList("FULL");
		putInOracleRestrictedList("FUNCTION");
		putInOracleRestrictedList("GLOBAL");
		putInOracleRestrictedList("GLOBALLY");
		putInOracleRestrictedList("GLOBAL_NAME");
		putInOracleRestrictedList("GRANT");
		putInOracleRestrictedList("GROUP");
		putInOracleRestrictedList("GROUPS");
		putInOracleRestrictedList("HASH");
		putInOracleRestrictedList("HASHKEYS");
		putInOracleRestrictedList("HAVING");
		putInOracleRestrictedList("HEADER");
		putInOracleRestrictedList("HEAP");
		putInOracleRestrictedList("IDENTIFIED");
		putInOracleRestrictedList("IDGENERATORS");
		putInOracleRestrictedList("IDLE_TIME");
		putInOracleRestrictedList("IF");
		putInOracleRestrictedList("IMMEDIATE");
		putInOracleRestrictedList("IN");
		putInOracleRestrictedList("INCLUDING");
		putInOracleRestrictedList("INCREMENT");
		putInOracleRestrictedList("INDEX");
		putInOracleRestrictedList("INDEXED");
		putInOracleRestrictedList("INDEXES");
		putInOracleRestrictedList("INDICATOR");
		putInOracleRestrictedList("IND_PARTITION");
		putInOracleRestrictedList("INITIAL");
		putInOracleRestrictedList("INITIALLY");
		putInOracleRestrictedList("INITRANS");
		putInOracleRestrictedList("INSERT");
		putInOracleRestrictedList("INSTANCE");
		putInOracleRestrictedList("INSTANCES");
		putInOracleRestrictedList("INSTEAD");
		putInOracleRestrictedList("INT");
		putInOracleRestrictedList("INTEGER");
		putInOracleRestrictedList("INTERMEDIATE");
		putInOracleRestrictedList("INTERSECT");
		putInOracleRestrictedList("INTO");
		putInOracleRestrictedList("IS");
		putInOracleRestrictedList("ISOLATION");
		putInOracleRestrictedList("ISOLATION_LEVEL");
		putInOracleRestrictedList("KEEP");
		putInOracleRestrictedList("KEY");
		putInOracleRestrictedList("KILL");
		putInOracleRestrictedList("LABEL");
		putInOracleRestrictedList("LAYER");
		putInOracleRestrictedList("LESS");
		putInOracleRestrictedList("LEVEL");
		putInOracleRestrictedList("LIBRARY");
		putInOracleRestrictedList("LIKE");
		putInOracleRestrictedList("LIMIT");
		putInOracleRestrictedList("LINK");
		putInOracleRestrictedList("LIST");
		putInOracleRestrictedList("LOB");
		putInOracleRestrictedList("LOCAL");
		putInOracleRestrictedList("LOCK");
		putInOracleRestrictedList("LOCKED");
		putInOracleRestrictedList("LOG");
		putInOracleRestrictedList("LOGFILE");
		putInOracleRestrictedList("LOGGING");
		putInOracleRestrictedList("LOGICAL_READS_PER_CALL");
		putInOracleRestrictedList("LOGICAL_READS_PER_SESSION");
		putInOracleRestrictedList("LONG");
		putInOracleRestrictedList("MANAGE");
		putInOracleRestrictedList("MASTER");
		putInOracleRestrictedList("MAX");
		putInOracleRestrictedList("MAXARCHLOGS");
		putInOracleRestrictedList("MAXDATAFILES");
		putInOracleRestrictedList("MAXEXTENTS");
		putInOracleRestrictedList("MAXINSTANCES");
		putInOracleRestrictedList("MAXLOGFILES");
		putInOracleRestrictedList("MAXLOGHISTORY");
		putInOracleRestrictedList("MAXLOGMEMBERS");
		putInOracleRestrictedList("MAXSIZE");
		putInOracleRestrictedList("MAXTRANS");
		putInOracleRestrictedList("MAXVALUE");
		putInOracleRestrictedList("MIN");
		putInOracleRestrictedList("MEMBER");
		putInOracleRestrictedList("MINIMUM");
		putInOracleRestrictedList("MINEXTENTS");
		putInOracleRestrictedList("MINUS");
		putInOracleRestrictedList("MINVALUE");
		putInOracleRestrictedList("MLSLABEL");
		putInOracleRestrictedList("MLS_LABEL_FORMAT");
		putInOracleRestrictedList("MODE");
		putInOracleRestrictedList("MODIFY");
		putInOracleRestrictedList("MOUNT");
		putInOracleRestrictedList("MOVE");
		putInOracleRestrictedList("MTS_DISPATCHERS");
		putInOracleRestrictedList("MULTISET");
		putInOracleRestrictedList("NATIONAL");
		putInOracleRestrictedList("NCHAR");
		putInOracleRestrictedList("NCHAR_CS");
		putInOracleRestrictedList("NCLOB");
		putInOracleRestrictedList("NEEDED");
		putInOracleRestrictedList("NESTED");
		putInOracleRestrictedList("NETWORK");
		putInOracleRestrictedList("NEW");
		putInOracleRestrictedList("NEXT");
		putInOracleRestrictedList("NOARCHIVELOG");
		putInOracleRestrictedList("NOAUDIT");
		putInOracleRestrictedList("NOCACHE");
		putInOracleRestrictedList("NOCOMPRESS");
		putInOracleRestrictedList("NOCYCLE");
		putInOracleRestrictedList("NOFORCE");
		putInOracleRestrictedList("NOLOGGING");
		putInOracleRestrictedList("NOMAXVALUE");
		putInOracleRestrictedList("NOMINVALUE");
		putInOracleRestrictedList("NONE");
		putInOracleRestrictedList("NOORDER");
		putInOracleRestrictedList("NOOVERRIDE");
		putInOracleRestrictedList("NOPARALLEL");
		putInOracleRestrictedList("NOPARALLEL");
		putInOracleRestrictedList("NOREVERSE");
		putInOracleRestrictedList("NORMAL");
		putInOracleRestrictedList("NOSORT");
		putInOracleRestrictedList("NOT");
		putInOracleRestrictedList("NOTHING");
		putInOracleRestrictedList("NOWAIT");
		putInOracleRestrictedList("NULL");
		putInOracleRestrictedList("NUMBER");
		putInOracleRestrictedList("NUMERIC");
		putInOracleRestrictedList("NVARCHAR2");
		putInOracleRestrictedList("OBJECT");
		putInOracleRestrictedList("OBJNO");
		putInOracleRestrictedList("OBJNO_REUSE");
		putInOracleRestrictedList("OF");
		putInOracleRestrictedList("OFF");
		putInOracleRestrictedList("OFFLINE");
		putInOracleRestrictedList("OID");
		putInOracleRestrictedList("OIDINDEX");
		putInOracleRestrictedList("OLD");
		putInOracleRestrictedList("ON");
		putInOracleRestrictedList("ONLINE");
		putInOracleRestrictedList("ONLY");
		putInOracleRestrictedList("OPCODE");
		putInOracleRestrictedList("OPEN");
		putInOracleRestrictedList("OPTIMAL");
		putInOracleRestrictedList("OPTIMIZER_GOAL");
		putInOracleRestrictedList("OPTION");
		putInOracleRestrictedList("OR");
		putInOracleRestrictedList("ORDER");
		putInOracleRestrictedList("ORGANIZATION");
		putInOracleRestrictedList("OSLABEL");
		putInOracleRestrictedList("OVERFLOW");
		putInOracleRestrictedList("OWN");
		putInOracleRestrictedList("PACKAGE");
		putInOracleRestrictedList("PARALLEL");
		putInOracleRestrictedList("PARTITION");
		putInOracleRestrictedList("PASSWORD");
		putInOracleRestrictedList("PASSWORD_GRACE_TIME");
		putInOracleRestrictedList("PASSWORD_LIFE_TIME");
		putInOracleRestrictedList("PASSWORD_LOCK_TIME");
		putInOracleRestrictedList("PASSWORD_REUSE_MAX");
		putInOracleRestrictedList("PASSWORD_REUSE_TIME");
		putInOracleRestrictedList("PASSWORD_VERIFY_FUNCTION");
		putInOracleRestrictedList("PCTFREE");
		putInOracleRestrictedList("PCTINCREASE");
		putInOracleRestrictedList("PCTTHRESHOLD");
		putInOracleRestrictedList("PCTUSED");
		putInOracleRestrictedList("PCTVERSION");
		putInOracleRestrictedList("PERCENT");
		putInOracleRestrictedList("PERMANENT");
		putInOracleRestrictedList("PLAN");
		putInOracleRestrictedList("PLSQL_DEBUG");
		putInOracleRestrictedList("POST_TRANSACTION");
		putInOracleRestrictedList("PRECISION");
		putInOracleRestrictedList("PRESERVE");
		putInOracleRestrictedList("PRIMARY");
		putInOracleRestrictedList("PRIOR");
		putInOracleRestrictedList("PRIVATE");
		putInOracleRestrictedList("PRIVATE_SGA");
		putInOracleRestrictedList("PRIVILEGE");
		putInOracleRestrictedList("PRIVILEGES");
		putInOracleRestrictedList("PROCEDURE");
		putInOracleRestrictedList("PROFILE");
		putInOracleRestrictedList("PUBLIC");
		putInOracleRestrictedList("PURGE");
		putInOracleRestrictedList("QUEUE");
		putInOracleRestrictedList("QUOTA");
		putInOracleRestrictedList("RANGE");
		putInOracleRestrictedList("RAW");
		putInOracleRestrictedList("RBA");
		putInOracleRestrictedList("READ");
		putInOracleRestrictedList("READUP");
		putInOracleRestrictedList("REAL");
		putInOracleRestrictedList("REBUILD");
		putInOracleRestrictedList("RECOVER");
		putInOracleRestrictedList("RECOVERABLE");
		putInOracleRestrictedList("RECOVERY");
		putInOracleRestrictedList("REF");
		putInOracleRestrictedList("REFERENCES");
		putInOracleRestrictedList("REFERENCING");
		putInOracleRestrictedList("REFRESH");
		putInOracleRestrictedList("RENAME");
		putInOracleRestrictedList("REPLACE");
		putInOracleRestrictedList("RESET");
		putInOracleRestrictedList("RESETLOGS");
		putInOracleRestrictedList("RESIZE");
		putInOracleRestrictedList("RESOURCE");
		putInOracleRestrictedList("RESTRICTED");
		putInOracleRestrictedList("RETURN");
		putInOracleRestrictedList("RETURNING");
		putInOracleRestrictedList("REUSE");
		putInOracleRestrictedList("REVERSE");
		putInOracleRestrictedList("REVOKE");
		putInOracleRestrictedList("ROLE");
		putInOracleRestrictedList("ROLES");
		putInOracleRestrictedList("ROLLBACK");
		putInOracleRestrictedList("ROW");
		putInOracleRestrictedList("ROWID");
		putInOracleRestrictedList("ROWNUM");
		putInOracleRestrictedList("ROWS");
		putInOracleRestrictedList("RULE");
		putInOracleRestrictedList("SAMPLE");
		putInOracleRestrictedList("SAVEPOINT");
		putInOracleRestrictedList("SB4");
		putInOracleRestrictedList("SCAN_INSTANCES");
		putInOracleRestrictedList("SCHEMA");
		putInOracleRestrictedList("SCN");
		putInOracleRestrictedList("SCOPE");
		putInOracleRestrictedList("SD_ALL");
		putInOracleRestrictedList("SD_INHIBIT");
		putInOracleRestrictedList("SD_SHOW");
		putInOracleRestrictedList("SEGMENT");
		putInOracleRestrictedList("SEG_BLOCK");
		putInOracleRestrictedList("SEG_FILE");
		putInOracleRestrictedList("SELECT");
		putInOracleRestrictedList("SEQUENCE");
		putInOracleRestrictedList("SERIALIZABLE");
		putInOracleRestrictedList("SESSION");
		putInOracleRestrictedList("SESSION_CACHED_CURSORS");
		putInOracleRestrictedList("SESSIONS_PER_USER");
		putInOracleRestrictedList("SET");
		putInOracleRestrictedList("SHARE");
		putInOracleRestrictedList("SHARED");
		putInOracleRestrictedList("SHARED_POOL");
		putInOracleRestrictedList("SHRINK");
		putInOracleRestrictedList("SIZE");
		putInOracleRestrictedList("SKIP");
		putInOracleRestrictedList("SKIP_UNUSABLE_INDEXES");
		putInOracleRestrictedList("SMALLINT");
		putInOracleRestrictedList("SNAPSHOT");
		putInOracleRestrictedList("SOME");
		putInOracleRestrictedList("SORT");
		putInOracleRestrictedList("SPECIFICATION");
		putInOracleRestrictedList("SPLIT");
		putInOracleRestrictedList("SQL_TRACE");
		putInOracleRestrictedList("STANDBY");
		putInOracleRestrictedList("START");
		putInOracleRestrictedList("STATEMENT_ID");
		putInOracleRestrictedList("STATISTICS");
		putInOracleRestrictedList("STOP");
		putInOracleRestrictedList("STORAGE");
		putInOracleRestrictedList("STORE");
		putInOracleRestrictedList("STRUCTURE");
		putInOracleRestrictedList("SUCCESSFUL");
		putInOracleRestrictedList("SWITCH");
		putInOracleRestrictedList("SYS_OP_ENFORCE_NOT_NULL$");
		putInOracleRestrictedList("SYS_OP_NTCIMG$");
		putInOracleRestrictedList("SYNONYM");
		putInOracleRestrictedList("SYSDATE");
		putInOracleRestrictedList("SYSDBA");
		putInOracleRestrictedList("SYSOPER");
		putInOracleRestrictedList("SYSTEM");
		putInOracleRestrictedList("TABLE");
		putInOracleRestrictedList("TABLES");
		putInOracleRestrictedList("TABLESPACE");
		putInOracleRestrictedList("TABLESPACE_NO");
		putInOracleRestrictedList("TABNO");
		putInOracleRestrictedList("TEMPORARY");
		putInOracleRestrictedList("THAN");
		putInOracleRestrictedList("THE");
		putInOracleRestrictedList("THEN");
		putInOracleRestrictedList("THREAD");
		putInOracleRestrictedList("TIMESTAMP");
		putInOracleRestrictedList("TIME");
		putInOracleRestrictedList("TO");
		putInOracleRestrictedList("TOPLEVEL");
		putInOracleRestrictedList("TRACE");
		putInOracleRestrictedList("TRACING");
		putInOracleRestrictedList("TRANSACTION");
		putInOracleRestrictedList("TRANSITIONAL");
		putInOracleRestrictedList("TRIGGER");
		putInOracleRestrictedList("TRIGGERS");
		putInOracleRestrictedList("TRUE");
		putInOracleRestrictedList("TRUNCATE");
		putInOracleRestrictedList("TX");
		putInOracleRestrictedList("TYPE");
		putInOracleRestrictedList("UB2");
		putInOracleRestrictedList("UBA");
		putInOracleRestrictedList("UID");
		putInOracleRestrictedList("UNARCHIVED");
		putInOracleRestrictedList("UNDO");
		putInOracleRestrictedList("UNION");
		putInOracleRestrictedList("UNIQUE");
		putInOracleRestrictedList("UNLIMITED");
		putInOracleRestrictedList("UNLOCK");
		putInOracleRestrictedList("UNRECOVERABLE");
		putInOracleRestrictedList("UNTIL");
		putInOracleRestrictedList("UNUSABLE");
		putInOracleRestrictedList("UNUSED");
		putInOracleRestrictedList("UPDATABLE");
		putInOracleRestrictedList("UPDATE");
		putInOracleRestrictedList("USAGE");
		putInOracleRestrictedList("USE");
		putInOracleRestrictedList("USER");
		putInOracleRestrictedList("USING");
		putInOracleRestrictedList("VALIDATE");
		putInOracleRestrictedList("VALIDATION");
		putInOracleRestrictedList("VALUE");
		putInOracleRestrictedList("VALUES");
		putInOracleRestrictedList("VARCHAR");
		putInOracleRestrictedList("VARCHAR2");
		putInOracleRestrictedList("VARYING");
		putInOracleRestrictedList("VIEW");
		putInOracleRestrictedList("WHEN");
		putInOracleRestrictedList("WHENEVER");
		putInOracleRestrictedList("WHERE");
		putInOracleRestrictedList("WITH");
		putInOracleRestrictedList("WITHOUT");
		putInOracleRestrictedList("WORK");
		putInOracleRestrictedList("WRITE");
		putInOracleRestrictedList("WRITEDOWN");
		putInOracleRestrictedList("WRITEUP");
		putInOracleRestrictedList("XID");
		putInOracleRestrictedList("YEAR");
		putInOracleRestrictedList("ZONE");
	}
}
