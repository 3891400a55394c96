/*
 * Worker thread that takes tables from the shared queue in SchemaBrowseData and, for each one,
 * looks for columns whose distinct-value count is close to the table's row count, recording them
 * as primary-key candidates. poolRun holds one exclusive connection for the whole run and calls
 * getBestCandidateForPK per table, then adds its timings to the shared totals. Distinct counts
 * come from the shared cache or SQLOperations and are kept in cnts, with the row count in the last
 * slot. Candidates are appended to data.pk under syncPK, and the per-instance query builders are
 * reset to their prefixes before each use.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class BestCandidateForPKInTable extends Thread {
	public String table;
	public String err = "";

	public String[] pkColNameList = null;
	/**
	 * One slot per column plus one: indexes 1 to n-1 hold per-column distinct counts, the last
	 * slot holds the row count, and index 0 is set to a row count (full or sampled) depending on
	 * the path taken.
	 */
	public long[] cnts = null;
	public String[] columnName = null;

	private SchemaBrowseData data;
	private int threadNum;
	
	/**
	 * Compared with rowCount times columnCount in getTableColumnsDistinctCount; at or above it the
	 * sampled, column-by-column path is used instead of the full pass.
	 */
	private static final long maxTableValuesToExecuteOnPararllel = 100000000; // 40K columns and 2.5Krows
	private static final String querySelectCountCD = "select count(*), count(distinct(";
	private static final String querySelectCountDistinct = "select count(*) from (select distinct * from ";
	private static final String querySelectCount = "select count(*) from ";

	private static final String querySelectCD = "select count(distinct(";
	/**
	 * Not final because initQueryBuilders wraps it in doubleQuoteForOracle, so it closes the
	 * column identifier, adds the from keyword and opens the table identifier.
	 */
	private String queryCDFrom = ")) from ";

	/**
	 * Oracle SAMPLE clause reading about 0.1 percent of rows; initQueryBuilders prefixes it so it
	 * first closes the table identifier.
	 */
	private String querySampleSample = " sample(0.1)";

	private StringBuilder queryCD = new StringBuilder( querySelectCD );
	/**
	 * Each builder is paired with the length of its fixed prefix, and every use deletes back to
	 * that length before appending, so one builder serves every table this thread handles.
	 */
	private int queryCDBaseLength = 0;

	private StringBuilder querySample=new StringBuilder( querySelectCountCD );
	private int querySampBaseleLength=0;
	
	private StringBuilder queryColumn=new StringBuilder( querySelectCD );
	private int queryColumnBaseLength=0;
	
	private StringBuilder queryRows=new StringBuilder( querySelectCount );
	private int queryRowsBaseLength=0;
	
	private StringBuilder queryDistinctRows=new StringBuilder( querySelectCountDistinct );
	private int queryDistinctRowsBaseLength=0;

	
	private String[] columnType;
	private boolean[] columnNullAble;
	long executeQueryExecutionTime = 0;
	long totalExecutionTime = 0;
	private int numOfQueries = 0; 
	public String essbaseToAVExportTopValue;
	long factRowCount = -1;

	/**
	 * Appends doubleQuoteForOracle to every prefix and records the base lengths, and also prepends
	 * it to queryCDFrom and querySampleSample, so it must run once per instance or those pieces
	 * get doubled. With a double quote, queryColumn later becomes select count(distinct("COL"))
	 * from "TAB".
	 */
	private void initQueryBuilders() {
		queryCD.ensureCapacity(8192);
		queryCD.append(data.doubleQuoteForOracle);
		queryCDBaseLength = queryCD.length();
		
		querySample.ensureCapacity(8192);
		querySample.append(data.doubleQuoteForOracle);
		querySampBaseleLength = querySample.length();
		
		queryColumn.ensureCapacity(1024);
		queryColumn.append(data.doubleQuoteForOracle);
		queryColumnBaseLength = queryColumn.length();
		
		queryRows.ensureCapacity(1024);
		queryRows.append(data.doubleQuoteForOracle);
		queryRowsBaseLength = queryRows.length();
		
		queryDistinctRows.ensureCapacity(1024);
		queryDistinctRows.append(data.doubleQuoteForOracle);
		queryDistinctRowsBaseLength = queryDistinctRows.length();
		
		queryCDFrom=data.doubleQuoteForOracle + queryCDFrom + data.doubleQuoteForOracle;
		
		querySampleSample = data.doubleQuoteForOracle + querySampleSample;
	}
	
	public BestCandidateForPKInTable(int threadNum, SchemaBrowseData data2) {
		this.threadNum = threadNum;
		this.data = data2;
		setName("BestCandidateForPKInTable(" + threadNum + ") ");
		initQueryBuilders();
	}

	public void run() {
		poolRun();
	}
	
	public void poolRun()
	{
		// The connection stays with this thread for every table it processes and is handed back
		// only after the queue is drained.
		Pair<Connection, Statement> p=data.getExclusiveRollingConnection();
		DatabaseMetaData dbMetaData = null;
		// A metadata failure is only logged; dbMetaData then stays null and is still passed to
		// getTablePrimaryKeys.
		try {
			dbMetaData = p.getKey().getMetaData();
		} catch (SQLException e1) {
			AnalysisLogger.logError(e1.getMessage());
		}
		long tt = System.nanoTime();
		// The first fact table's row count is the reference for the dimension-size exclusion test
		// in getBestCandidateForPK.
		factRowCount= data.rowCounts.get(data.factTableName.get(0));
		AnalysisLogger.log("poolRun:factRowCount="+factRowCount+" "+data.factTableName.get(0));
		int cnt=0;
		while ( ( table = data.tableQueue.poll() ) != null ) {

			try {
				if(data.tablePrimaryKey!=null)
					data.tablePrimaryKey.put(table,JDBCScans.getTablePrimaryKeys(data.schema,
						dbMetaData, table));
				getBestCandidateForPK(p.getKey(), p.getValue());
				if (err.length() > 0)
					AnalysisLogger.log(err);
			} catch (SQLException e) {
				AnalysisLogger.log(table + " thread stopped abnormaly: " + e.getMessage());
			}
			// Post-increment means statistics are shown after the first table and then after every
			// 100th (minimizeLogs) or 10th one.
			if (cnt++ % (data.minimizeLogs?100:10) ==0)
				synchronized (data.cubeToDotSync) {
					CubeToDot.displayInfoStatistics(data);
				}
		}
		data.returnExclusiveConnection(p);
		// The thread's totals are added to the shared timings only once, after the queue is empty.
		totalExecutionTime += System.nanoTime() - tt;
		synchronized (data.timings.totalBestCandidateForPKInTable) {
			data.timings.totalBestCandidateForPKInTable += totalExecutionTime;
		}
		synchronized (data.timings.queryBestCandidateForPKInTable) {
			data.timings.queryBestCandidateForPKInTable += executeQueryExecutionTime;
		}
		AnalysisLogger.log("BestCandidateForPKInTable(" + numOfQueries + ")-> Total exec: " + totalExecutionTime
				/ 1000000 + " [ms]," + "query exec: " + executeQueryExecutionTime / 1000000 + " [ms]");
		
	}

	/**
	 * Returns early with no candidates for empty tables, tables of two or fewer columns, missing
	 * counts, skipped names, oversized dimensions, or when the distinct count falls to minimalCd
	 * or below.
	 */
	private void getBestCandidateForPK(Connection conn, Statement stmt) throws SQLException {

		int potentialPKs = 0;
		long rowCount, vrc;
		int columnCount = 0;
		rowCount = -1;
		String _table = data.getSchemaDotTable(table);
		try {
			if (data.rowCounts != null && data.rowCounts.containsKey(table))
				rowCount = data.rowCounts.get(table);
			// A cached count of zero or below is re-queried, and a table that still has no rows is
			// dropped.
			if (rowCount <= 0) {
				rowCount = SQLOperations.getRowCount(stmt, data.schema, _table);
				if (!data.rowCounts.containsKey(table))
					data.rowCounts.put(table, rowCount);
				if (rowCount <= 0)
					return;
			}
			columnName = data.getTableColumnNames(table, stmt);
			columnType = data.getTableColumnTypes(table);
			columnNullAble = data.getTableColumnNullAbles(table);

			columnCount = columnName.length;
			if (columnCount <= 2)
				return;
			cnts = data.columnDistinctCounts.get(table);
			if (cnts == null) {
				cnts = SQLOperations.getTableColumnDistinctCounts(conn, data.schema, _table, columnName, rowCount);
				if (cnts != null)
					data.columnDistinctCounts.put(table, cnts);
			}
			data.removeEmptyColumns(stmt, table);

		} catch (Exception e) {
			AnalysisLogger.logError(e.getMessage());
		}
		if (cnts == null || data.skipNames.contains(table))
			return;
		// For example, with dimAlwaysAllowedRows 1000, a ratio of 0.5 and 10000 fact rows, a
		// 6000-row table exceeds both 1000 and 5000 and is excluded.
		if (data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows && data.getFactDimRatio() > 0
			     && rowCount >  data.getFactDimRatio()  * factRowCount) {
				data.excludedDimTableList.add(table);
				AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " too large ("
						+ rowCount + ")");
				return;
			}
		if(data.isEssbaseToAVExportTable(table))	
			  setEssbaseToAVExportTopName(table, stmt);
		else
			  essbaseToAVExportTopValue = null;
		// The last slot of cnts is the row count; the shared map keeps whichever count is larger.
		vrc = rowCount = cnts[cnts.length - 1];
		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		else {
			long r = data.rowCounts.get(table);
			if (r < rowCount)
				data.rowCounts.put(table, rowCount);
		}
		long distinctRowCount = 0;
		
		String[] resultColumnName = new String[columnCount + 1];
		// A column qualifies when its distinct count divided by vrc reaches getAccuracy; mx tracks
		// the largest non-qualifying count. If none qualify, the distinct-row count is queried
		// once and the loop may run a second time with vrc lowered.
		do {
			if (vrc <= data.minimalCd)
				return;
			long mx = 0;
			for (int i = 1; i < columnCount; i++) {
				long cnt = cnts[i];
				// For example, with vrc 1000 and accuracy 0.99, a column with 995 distinct values
				// gives 0.995 and qualifies, while 980 does not.
				if (cnt / (vrc * 1.0) >= data.getAccuracy())
					resultColumnName[potentialPKs++] = columnName[i];
				else if (mx < cnt)
					mx = cnt;
			}
			if (potentialPKs <= 0 && distinctRowCount == 0) {// no candidate yet: count the distinct rows once
				if (mx > 1) {
					long st=System.nanoTime();
					distinctRowCount = getColumnDistinctCount("**", table, data, 0, stmt);
					executeQueryExecutionTime += System.nanoTime()- st;
					numOfQueries++;
					// For example, 1000 rows, best column 800, distinct rows 800: vrc becomes 800,
					// that column reaches a ratio of 1.0, and 200 duplicates are logged. A failed
					// query (-1) or a mismatch leads to no second qualifying pass.
					if (distinctRowCount == mx) {
						cnts[0] = rowCount;
						vrc = cnts[cnts.length - 1] = distinctRowCount;
						AnalysisLogger.log("Table " + table + " has "
								+ (rowCount - distinctRowCount)
								+ " duplicate rows: ignoring duplicates");
					}
				}
			} else if (potentialPKs <=0)
				return;
		} while (distinctRowCount>0 && potentialPKs <=0);
		long maxDistinctMemberCount = 0;
		// The maximum skips index 0 and the row count slot. It raises the shared maxDimsRowCount
		// under syncPK.
		for (int i = 1; i < cnts.length-1; i++)
			 if (maxDistinctMemberCount < cnts[i])
				 maxDistinctMemberCount = cnts[i];
		synchronized (data.syncPK) {
			 if (data.maxDimsRowCount < maxDistinctMemberCount)
				 data.maxDimsRowCount = maxDistinctMemberCount;
		        }
		// Only the filled prefix of resultColumnName is kept.
		pkColNameList = Arrays.copyOfRange(resultColumnName, 0, potentialPKs);
		AnalysisLogger.log(
				"getTableColumnsDistinctCount: Query CD from table " + table + " (" + pkColNameList.length + " PKs) --> " + Arrays.toString(cnts));
		addPKToData();
	}

	/**
	 * Reads the TOP column of one row; a failed query or an empty table (getString after a false
	 * next) leaves the value null.
	 */
	private void setEssbaseToAVExportTopName(String table, Statement stmt) {
		String query="select TOP from  " + SQLOperations.addDoubleQuoteForOracle(table) + " where rownum <2";
		try (ResultSet rset = stmt.executeQuery(query)) {
			rset.next();
			essbaseToAVExportTopValue = rset.getString(1);
			return;
		} catch (SQLException e) {
			essbaseToAVExportTopValue =null;
		}
		
	}

	private long[] getTableColumnsDistinctCountFromStatistics(int columnCount, Statement stmt) {
		return null;
	}

	/**
	 * Returns null for empty or oversized non-fact tables. Otherwise it fills a fresh cnts, caches
	 * it in columnDistinctCounts and counts the table as scanned.
	 */
	private long[] getTableColumnsDistinctCount(int columnCount, Statement stmt, Connection conn) {
		cnts = new long[columnCount + 1];
		String query;
		boolean failed=false;
		System.nanoTime();
		long tableValue = 0;
		numOfQueries++;
		long st4 = System.nanoTime();
		
		long rowCount = cnts[cnts.length - 1] = SQLOperations.getRowCount(stmt, table);
		executeQueryExecutionTime += (System.nanoTime() - st4);
		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		long factRowCount= data.rowCounts.get(data.factTableName.get(0));
		// Fact tables bypass the emptiness and size checks.
		if(!data.factTableName.contains(table)) {
			if (rowCount<=0) {
				AnalysisLogger.log("getTableColumnsDistinctCount: Empty Query CD from table " + table );
				return null;
			}
			if (data.dimAlwaysAllowedRows > 0 && rowCount > data.dimAlwaysAllowedRows && data.getFactDimRatio() > 0
				     && rowCount > data.getFactDimRatio() * factRowCount) {
					data.excludedDimTableList.add(table);
					AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table " + table + " too large ("
							+ rowCount + ")");
					return null;
				}
		}

		long st1 = 0;
		if ((tableValue = rowCount * columnCount) < maxTableValuesToExecuteOnPararllel && columnCount > 1) {
			generateCDQuery(queryCD);
			numOfQueries++;
			st1 = System.nanoTime();
			failed=execFullCDQuery(conn, stmt, queryCD, failed, 1);
			executeQueryExecutionTime += System.nanoTime() - st1;
		}
		// The sampled path runs when the table is too large or the full pass reported failure.
		if(columnCount>1 && (tableValue >= maxTableValuesToExecuteOnPararllel || failed))  {
			if(failed)
			AnalysisLogger.log("large count distinct query failed on table " + table + " (" + rowCount + " x " + columnCount + ")\ndividing to smaller queries");
			generateCDSampleQuery(querySample);
			numOfQueries++;
			st1 = System.nanoTime();
			execFullCDQuery(conn, stmt, querySample, failed, 0);
			executeQueryExecutionTime += System.nanoTime() - st1;
			for(int i = 1; i < columnName.length; i++)
			{
				long st2 = System.nanoTime();
				if (columnName[i] == null || columnName[i].isEmpty()) {
					cnts[i]=-1;
				} else {
					// Columns whose sampled distinct count is near the sample size are re-counted
					// exactly. For example, with accuracy 0.9, 100 sampled rows of 1000: 0.9^0.1 ≈
					// 0.9895, threshold ≈ 98.95, so a column with 99 is queried.
					double sampleAccuracy= Math.pow(data.getAccuracy(),(cnts[0]*1.0)/rowCount);
					if (cnts[0] * sampleAccuracy < cnts[i] && cnts[0] > 1)
					{
						if (queryColumnBaseLength < queryColumn.length()) {
							queryColumn.delete(queryColumnBaseLength, queryColumn.length());
						}
						queryColumn.append(columnName[i]);
						queryColumn.append(queryCDFrom).append(table).append(data.doubleQuoteForOracle); 
						numOfQueries++;
						st1 = System.nanoTime();
						query = queryColumn.toString();
						try (ResultSet rset = stmt.executeQuery(query)) {
							executeQueryExecutionTime += System.nanoTime() - st1;
							rset.next();
							cnts[i] = rset.getInt(1);
						} catch (SQLException e) {
							// A failed exact count marks the column -1 and is counted in
							// failedCDQueryCount.
							cnts[i] = -1;
							data.failedCDQueryCount.incrementAndGet();
							AnalysisLogger.log(
									"small count distinct query failed on table " + table + "." + columnName[i] + " (" + rowCount + " x " + columnCount + ")");
						}
					}
				}
				st2 = System.nanoTime() - st2;
				// Integer division means only columns taking two seconds or more are logged.
				if(st2/1000000000> 1)
					AnalysisLogger.log(table+"("+columnName.length+")."+columnName[i]+"("+i+") processed in "+st2/1000000+"ms");
			}
		}
		AnalysisLogger.log(
				"getTableColumnsDistinctCount: Query CD from table " + table + " --> " + Arrays.toString(cnts));
		data.columnDistinctCounts.put(table, cnts);
		data.scannedTables.incrementAndGet();
		return cnts;
	}

	/**
	 * Counts each non-empty column through getCountDistinctColumnMixed and returns failed
	 * unchanged. With start 0, cnts[0] first gets the row count, but a non-empty columnName[0]
	 * then replaces it.
	 */
	private boolean execFullCDQuery(Connection conn, Statement stmt, StringBuilder cntQuery, boolean failed, int start) {
		int id=1;
		if (start==0)
			cnts[0]=SQLOperations.getRowCount(stmt,table);
		for (int i = start; i < columnName.length; i++)
		{
			if (columnName[i] == null || columnName[i].isEmpty()) {
				continue;
			}
			cnts[i]=SQLOperations.getCountDistinctColumnMixed( conn,stmt,table,columnName[i]);
		}
		return failed;
	}

	/**
	 * Builds one statement counting distinct values of every non-empty column from index 1, joined
	 * by data.countDistinct.
	 */
	private void generateCDQuery(StringBuilder queryCD) {
		boolean firstColumnAdded = false;
		if (queryCDBaseLength < queryCD.length()) {
			queryCD.delete(queryCDBaseLength, queryCD.length());
		}
		for (int i = 1; i < columnName.length; i++) {
			if (columnName[i] == null || columnName[i].isEmpty()) {
				continue;
			}
			if (firstColumnAdded) {
				queryCD.append(data.countDistinct);
			} else
				firstColumnAdded = true;
			queryCD.append(columnName[i]);
		}
		queryCD.append(queryCDFrom).append(table).append(data.doubleQuoteForOracle);
	}
	
	
	/**
	 * Same as generateCDQuery but with the count(*) prefix and the sample clause, so cnts[0] can
	 * receive the sampled row count.
	 */
	private void generateCDSampleQuery(StringBuilder querySample) {
		boolean firstColumnAdded = false;
		if (querySampBaseleLength < querySample.length()) {
			querySample.delete(querySampBaseleLength, querySample.length());
		}
		for (int i = 1; i < columnName.length; i++) {
			if (columnName[i] == null || columnName[i].isEmpty()) {
				continue;
			}
			if (firstColumnAdded) {
				querySample.append(data.countDistinct);
			} else
				firstColumnAdded = true;
			querySample.append(columnName[i]);
		}
		querySample.append(queryCDFrom).append(table).append(querySampleSample);
	}

	/**
	 * Appends one PK per non-empty candidate name, flagged idByBloom, while holding syncPK so
	 * concurrent threads do not collide on PKColumnCount.
	 */
	private void addPKToData() {
		synchronized (data.syncPK) {
			for (int i = 0; i < pkColNameList.length; i++) {
				if (pkColNameList[i] == null || pkColNameList[i].isEmpty())
					continue;
				// The array doubles in length when full.
				if (data.pk.length <= data.PKColumnCount)
					data.pk = Arrays.copyOfRange(data.pk, 0, data.pk.length * 2);
				data.pk[data.PKColumnCount] = new PK(table, pkColNameList[i],essbaseToAVExportTopValue, data);
				data.pk[data.PKColumnCount++].idByBloom=true;
			}
		}
	}

	/**
	 * Selects the query by the name passed in: "*" counts rows, "**" counts distinct rows, and
	 * anything else counts distinct values of that column.
	 */
	private int getColumnDistinctCount(String columnName, String table, SchemaBrowseData data, long rowCount,
			 Statement stmt) {

		String query;
		int cnt=0;
		if (columnName.equals("*")) {
			if (queryRowsBaseLength < queryRows.length())
				queryRows.delete(queryRowsBaseLength, queryRows.length());
			queryRows.append(table).append(data.doubleQuoteForOracle);
			query = queryRows.toString();
		} else if (columnName.equals("**")) {
			if (queryDistinctRowsBaseLength < queryDistinctRows.length())
				queryDistinctRows.delete(queryDistinctRowsBaseLength, queryDistinctRows.length());
			queryDistinctRows.append(table).append(data.doubleQuoteForOracle).append(")");
			query = queryDistinctRows.toString();
		} else {
			if (queryColumnBaseLength < queryColumn.length())
				queryColumn.delete(queryColumnBaseLength, queryColumn.length());
			queryColumn.append(columnName).append(queryCDFrom).append(table).append(data.doubleQuoteForOracle);
			query = queryColumn.toString();
		}

		String tmp = "";
		// The statement's previous timeout is returned here and restored after the query, so later
		// queries on the shared statement keep their own limit.
		int stmtTimeOut=SchemaBrowseData.setQueryTimeOut(stmt, JdbcReader.TIME_OUT);
		try (ResultSet rset = stmt.executeQuery(query)) {
			rset.next();
			cnt = rset.getInt(1);
		} catch (SQLException e) {
			// A failure gives -1, which callers treat as a non-match.
			cnt = -1;
			data.failedCDQueryCount.incrementAndGet();
		}
		SchemaBrowseData.setQueryTimeOut(stmt, stmtTimeOut);
		return cnt;
	}

}
