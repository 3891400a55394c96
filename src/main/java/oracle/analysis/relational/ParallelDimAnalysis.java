/*
 * A worker thread that analyses the dimension table named on the second side of a join string. It
 * reads the table's whitelisted columns, derives column types and one-to-many / one-to-one
 * relations, and feeds them with the PK, FK and constraint columns into AutoCubeData. The result
 * is an AutoCubeBuild and a text of relationships. The constructor claims the join's target column
 * in the shared analyzedDimTableList, so a later instance for the same target is marked skip. A
 * permit from a semaphore shared by all instances is taken in the constructor when dimJoin is
 * non-null and released in run's finally block under the same condition.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.ColumnType;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class ParallelDimAnalysis extends Thread {
	private boolean compositeKeyFilnd = false;
	public String dimJoin;
	public String dimTable = null;
	/**
	 * Rewritten by the constructor for a claimed join. It ends up inside the connection string
	 * passed to AutoCubeData.
	 */
	private String excelPath;
	public boolean skip = false;
	public AutoCubeBuild autoCubeBuild = null;
	private static final Semaphore okToexecute = new Semaphore(SchemaBrowseData.DimAnalysisThreadPoolSize);
	public String err = "";
	private SchemaBrowseData data;
	public boolean wasCopied = false;
	public String relations;
	private PLSQLAVPackage pLSQLResults = null;
	public UnifiedReader excelReaderd = null;

	private String progressIndicatorName = "";

	public String getProgressIndicatorName() {
		return progressIndicatorName;
	}

	public void setProgressIndicatorName(String progressIndicatorName) {
		this.progressIndicatorName = progressIndicatorName;
	}

	public ParallelDimAnalysis(String dimJoin, String excelPath, SchemaBrowseData data) {
		this.dimJoin = dimJoin;
		this.data = data;
		this.excelPath = excelPath;
		// This local shadows the field, which stays null until analysis sets it; the local only
		// feeds the thread name.
		String dimTable = "skipped";

		String dimTableColumn = null;
		if (dimJoin != null) {
			try {
				okToexecute.acquire();
			} catch (InterruptedException e) {
			}
			dimTableColumn = JoinString.getTableColumn2(dimJoin);
			dimTable  = JoinString.getTable2(dimJoin);
			// The first instance for a table-column claims it. Later ones for the same target are
			// named "skipped" and do no analysis.
			if (!data.analyzedDimTableList.containsKey(dimTableColumn)) {
				data.analyzedDimTableList.put(dimTableColumn, dimJoin);
				// Keeps everything up to and including the last ';' and appends "OAV:" plus the
				// table. For example, "a;b;c" with table DEPT becomes "a;b;OAV:DEPT". A path with
				// no ';', or one only at index 0, is left unchanged.
				int loc = excelPath.lastIndexOf(";");
				if (loc > 0) 
					this.excelPath = excelPath.substring(0, loc + 1) + "OAV:" + dimTable;
			}else{
				dimTable = "skipped";
				skip = true;
			}
		} 
		setName("ParallelDimAnalysis " + dimTable);
	}

	public void run() {
		if (dimJoin != null) {
			AnalysisLogger.log("-- Started " + this.getName());
			try {
				// Skipped instances still reach finally and release their permit.
				if (!skip)
					analyzeDim();
			} catch (SQLException e) {
				AnalysisLogger.logError(e.getMessage());
				try {
					// If the reader was never created, the call on null throws and is caught and
					// logged by the inner catch.
					excelReaderd.finish();
				} catch (Exception e1) {
					AnalysisLogger.logError("Failed dAnalyzeDim finish:" + e1.getMessage());
				}
				err = e.getMessage();
			} catch (Exception e) {
				err = e.getMessage();
				e.printStackTrace();
				AnalysisLogger.logError(e.getMessage());
			} finally {
				okToexecute.release();
			}
			AnalysisLogger.log("-- Finish " + this.getName());
		}
	}

	public AutoCubeBuild getAutoCubeBuild() {
		return autoCubeBuild;
	}

	public int getPlqsqlErrCount() {
		if (pLSQLResults != null) {
			return pLSQLResults.getPlsqlErrorCounter();
		} else {
			return 0;
		}
	}

	/**
	 * Takes the PK columns and the table from the join's second side. It counts the table as
	 * analysed only if analysis completes, and returns the connection in every case.
	 */
	private void analyzeDim() throws Exception {
		String[] pKColumnName = { null };
		if (dimJoin != null && !dimJoin.isEmpty()) {
			Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
			try {
				pKColumnName = JoinString.getColumn2s(dimJoin);
				analyzeDim(pKColumnName, p, JoinString.getTable2(dimJoin));
				data.dimAnalyzed.getAndIncrement();
			} finally {
				data.returnExclusiveConnection(p);
			}
		}
	}

	/**
	 * Analyses an explicit table with no PK column set. A non-null dimJoin is still required,
	 * because the FK column is read from it.
	 */
	public void analyzeDim(String dimTable) throws Exception {
		if (dimJoin != null && !dimJoin.isEmpty()) {
			String[] pKColumnName = { null };
			Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
			try {
				analyzeDim(pKColumnName, p, dimTable);
				data.dimAnalyzed.getAndIncrement();
			} finally {
				data.returnExclusiveConnection(p);
			}
		}
	}
	
	private void analyzeDim(String[] pKColumnName, Pair<Connection, Statement> p, String dimTable) throws Exception {
		this.dimTable = dimTable;

		pLSQLResults = new PLSQLAVPackage(p.getKey(), data.getProjectName());

		pLSQLResults.setProgressIndicatorName(progressIndicatorName);

		String fKColumnName = JoinString.getColumn1(dimJoin);
		String colNames = data.getWhiteListColumnsOfTable(dimTable);
		String query = "select " + colNames + " from " + SQLOperations.addDoubleQuoteForOracle(data.schema) + "."
				+ SQLOperations.addDoubleQuoteForOracle(dimTable);

		// Carries the rewritten excelPath into AutoCubeData alongside the query.
		String secureConnectionString = "jdbcConnection:" + excelPath;
		JdbcReader readerInterface = new JdbcReader(query, p.getKey(), pLSQLResults);
		readerInterface.setSchema(data.dimAndColumnFilterSchema);

		excelReaderd = new UnifiedReader(readerInterface);

		TableFormatScanner scanExceld = new TableFormatScanner(excelReaderd);
		scanExceld.loadExcel(excelReaderd);
		// Finished before any result is read, so the matrices and column types cover every row.
		excelReaderd.finish();

		// Replaces the scanner's relation matrices with those the PL/SQL package computed. Both
		// the scanner and its analysis object are updated, so any later reader of either sees the
		// same arrays.
		if (GlobalEnv.usePLSQL4O2M) {
			scanExceld.o2m = pLSQLResults.getO2m();
			scanExceld.o2o = pLSQLResults.getO2o();
			scanExceld.saxExcelAnalysis.o2m = scanExceld.o2m;
			scanExceld.saxExcelAnalysis.o2o = scanExceld.o2o;
		}

		AnalysisLogger.logDebug(
				"o2m:" + dimTable + "\n" + scanExceld.saxExcelAnalysis.toString(scanExceld.o2m));

		ColumnType[] columnTypesd = scanExceld.setAndRetrieveColumnsType();
		AutoCubeData autoCubeDatad = new AutoCubeData(scanExceld, columnTypesd, secureConnectionString, query);

		// Snowflake analysis selects the snowflake designation mode; otherwise the plain dimension
		// mode is used.
		autoCubeDatad.dimDesignationMode = (!data.analyzeSnowFlake)
				? AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
				: AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		autoCubeDatad.setPKColumn(pKColumnName);
		autoCubeDatad.setFKColumn(fKColumnName);
		autoCubeDatad.setTableName(dimTable);
		autoCubeDatad.setColumnsCounts(scanExceld.getColumns());
		autoCubeDatad.setColumnOffset(scanExceld.getColumnOffset());
		// All settings are applied before the Analyze is built, since its preparation reads this
		// data.
		autoCubeDatad.setAccuracy(data.getAccuracy());


		Analyze analyzeExceld = generateAnalyze(autoCubeDatad);
		

		// Uses the header text that AutoCubeData holds, so this runs after the setters and before
		// cube generation reads the constraint list.
		ArrayList<Integer> constraintCId = getConstrait(dimTable, autoCubeDatad.headerText);
		autoCubeDatad.setConstraint(constraintCId);

		autoCubeBuild = autoCubeDatad.generateCubeData(analyzeExceld, scanExceld, false);

		// Column names are generated before the relationships text, which is produced from this
		// build.
		autoCubeBuild.generateColumnNames();
		relations = analyzeExceld.allRelationships(autoCubeBuild);
		AnalysisLogger.logDebug(relations);

		// Runs last, after relations have been produced from the dimension structure.
		autoCubeDatad.cleanMemoryFromDimStructure();
	}

	/**
	 * Scans the shared constraint joins for those whose first-side table is this dimension. Each
	 * one adds the index of the first header, from index 1, whose quoted name equals the join's
	 * first column. For example, a matching constraint on a column at header position 2 adds 2.
	 * The result is null when no constraint names the table, and an empty list when the table
	 * matches but no header does.
	 */
	private ArrayList<Integer> getConstrait(String dimTable2, ArrayList<String> headerText) {
		ArrayList<Integer> res = null;

		Iterator<String> it = data.constrainsList.iterator();
		while (it.hasNext()) {
			String join = it.next();
			String tableName = JoinString.getTable1(join);
			if (dimTable2.equals(tableName)) {
				String columnName = JoinString.getColumn1(join);
				if (res == null)
					res = new ArrayList<Integer>();
				for (int cId = 1; cId < headerText.size(); cId++) {
					if (columnName.equals(SQLOperations.addDoubleQuoteForOracle(headerText.get(cId)))) {
						res.add(cId);
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Prints a ruler of each column index's last digit, then one row per column with a blank for
	 * true and '*' for false. Each row is followed by the header text and getCD value. With no
	 * scanner, the rows build up and are logged as one final line. The matrix is read as square
	 * from index 1.
	 */
	private void debugPrint(String string, boolean[][] o2m, TableFormatScanner tableFormatScanner) {
		AnalysisLogger.log(string);
		StringBuilder sbLog = new StringBuilder();
		sbLog.append("\t");
		for (int i = 1; i < o2m.length; i++) {
			sbLog.append(i % 10);
			sbLog.append(" ");
		}
		AnalysisLogger.log(sbLog.toString());
		sbLog = new StringBuilder();
		for (int i = 1; i < o2m.length; i++) {
			sbLog.append(i);
			sbLog.append("\t");
			for (int j = 1; j < o2m.length; j++) {
				sbLog.append(o2m[i][j] ? "  " : "* ");
			}
			if (tableFormatScanner != null) {
				AnalysisLogger.log(sbLog.toString() + tableFormatScanner.getHeaderText(i) + "(" + getCD(i) + ")");
				sbLog = new StringBuilder();
			}
		}
		AnalysisLogger.log(sbLog.toString());
	}

	/**
	 * Same layout as the single-matrix form, but '*' marks cells where the two matrices differ.
	 */
	private void debugPrint(String string, boolean[][] o2m1, boolean[][] o2m2, TableFormatScanner tableFormatScanner) {
		AnalysisLogger.log(string);
		StringBuilder sbLog = new StringBuilder();
		sbLog.append("\t");
		for (int i = 1; i < o2m1.length; i++) {
			sbLog.append(i % 10);
			sbLog.append(" ");
		}
		AnalysisLogger.log(sbLog.toString());
		sbLog = new StringBuilder();
		for (int i = 1; i < o2m1.length; i++) {
			sbLog.append(i);
			sbLog.append("\t");
			for (int j = 1; j < o2m1.length; j++) {
				sbLog.append(o2m1[i][j] == o2m2[i][j] ? "  " : "* ");
			}
			if (tableFormatScanner != null) {
				AnalysisLogger.log(sbLog.toString() + tableFormatScanner.getHeaderText(i) + "(" + getCD(i) + ")");
				sbLog = new StringBuilder();
			}
		}
		AnalysisLogger.log(sbLog.toString());
	}

	/**
	 * Logs every o2o entry on one line separated by spaces, then ends the line.
	 */
	private void debugPrint(String string, int[] o2o) {
		AnalysisLogger.log(string);
		for (int i = 0; i < o2o.length; i++) {
			AnalysisLogger.logNoLF(o2o[i] + " ");
		}
		AnalysisLogger.log();
	}

	/**
	 * Valid only once analysis has created the PL/SQL package.
	 */
	long getCD(int colId) {
		return pLSQLResults.getCD(colId);
	}

	/**
	 * Prepares the tabular data before returning, so callers get an Analyze that is ready to use.
	 */
	private Analyze generateAnalyze(AutoCubeData autoCubeData) {
		Analyze analyze;
		analyze = new Analyze(autoCubeData);
		analyze.prepareAnalyzeTabularData();
		return analyze;
	}
}
