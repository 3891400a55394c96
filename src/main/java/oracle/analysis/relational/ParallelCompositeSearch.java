/*
 * A worker thread that reads every whitelisted column of one table over a borrowed JDBC connection
 * and keeps the per-column data attributes the scan produces. It also collects composite-key
 * candidates that callers add for this table. The constructor takes a permit from a semaphore
 * shared by all instances, on the creating thread. run gives it back in its finally block, so
 * constructing more searches than the pool size blocks until earlier ones have run. Column
 * attributes and getCD are only filled after a search has finished.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class ParallelCompositeSearch extends Thread {
	public ColumnDataAttribute[] getCda() {
		return cda;
	}

	public String dimTable = null;
	public boolean skip = false;
	public AutoCubeBuild autoCubeBuild = null;
	/**
	 * Static, so the limit counts every instance of this class together. ParallelDimAnalysis has
	 * its own semaphore of the same size.
	 */
	private static final Semaphore okToexecute = new Semaphore(SchemaBrowseData.DimAnalysisThreadPoolSize);
	public String err = "";
	private SchemaBrowseData data;
	public boolean wasCopied = false;
	public String relations;
	private PLSQLAVPackage pLSQLResults = null;
	public UnifiedReader excelReaderd = null;

	private String progressIndicatorName = "";
	private ColumnDataAttribute[] cda;

	public ArrayList<Pair<Integer, Integer>> possibleMatchesList = new ArrayList<>();


	private ArrayList<CK> cKList = new ArrayList<>();

	public ArrayList<CK> getcKList() {
		return cKList;
	}

	public String getProgressIndicatorName() {
		return progressIndicatorName;
	}

	public void setProgressIndicatorName(String progressIndicatorName) {
		this.progressIndicatorName = progressIndicatorName;
	}

	public ParallelCompositeSearch(String table, SchemaBrowseData data) {
		this.data = data;
		this.dimTable = table;

		// Blocks the creating thread while all permits are taken. An InterruptedException is
		// ignored and construction goes on.
		try {
			okToexecute.acquire();
		} catch (InterruptedException e) {
		}
		
		setName("ParallelCompositeSearch " + dimTable);
	}

	public void run() {
		if (dimTable != null) {
			AnalysisLogger.log("-- Started " + this.getName());
			try {
				// A caller can set skip before start to bypass the scan; the permit is still
				// released below.
				if (!skip)
					searchCompositeDim();
			} catch (SQLException e) {
				AnalysisLogger.logError(e.getMessage());
				// If the failure came before the reader was created, the call on the null reader
				// throws, and that exception is caught and logged by the inner catch.
				try {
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
				// In finally, so the permit is returned whether the search succeeds or fails.
				okToexecute.release();
			}
			AnalysisLogger.log("-- Finish " + this.getName());
		}
	}

	public AutoCubeBuild getAutoCubeBuild() {
		return autoCubeBuild;
	}

	/**
	 * Returns 0 until a search has created the PL/SQL package.
	 */
	public int getPlqsqlErrCount() {
		if (pLSQLResults != null) {
			return pLSQLResults.getPlsqlErrorCounter();
		} else {
			return 0;
		}
	}

	private void searchCompositeDim() throws Exception {
		if (dimTable != null && !dimTable.isEmpty()) {
			// The connection is held exclusively for the whole scan and handed back in finally.
			// The dimAnalyzed counter only grows when the scan completes without an exception.
			Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
			try {
				searchCompositeDim("excelPath", p, dimTable);
				data.dimAnalyzed.getAndIncrement();
			} finally {
				data.returnExclusiveConnection(p);
			}
		}
	}

	/**
	 * Runs a search for the given table on the calling thread. It neither takes nor releases a
	 * semaphore permit.
	 */
	public void searchCompositeDim(String dimTable) throws Exception {
		if (dimTable != null && !dimTable.isEmpty()) {
			Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
			try {
				searchCompositeDim("", p, dimTable);
				data.dimAnalyzed.getAndIncrement();
			} finally {
				data.returnExclusiveConnection(p);
			}
		}
	}

	/**
	 * Overwrites the dimTable field, so later addCK calls record this table as the key's parent
	 * side.
	 */
	private void searchCompositeDim(String excelPath, Pair<Connection, Statement> p, String dimTable) throws Exception {
		this.dimTable = dimTable;

		pLSQLResults = new PLSQLAVPackage(p.getKey(), data.getProjectName());

		pLSQLResults.setProgressIndicatorName(progressIndicatorName);

		String colNames = data.getWhiteListColumnsOfTable(dimTable);
		// Builds a select of the whitelisted columns, with schema and table each passed through
		// the Oracle double-quote helper.
		String query = "select " + colNames + " from " + SQLOperations.addDoubleQuoteForOracle(data.schema) + "."
				+ SQLOperations.addDoubleQuoteForOracle(dimTable);

		JdbcReader readerInterface = new JdbcReader(query, p.getKey(), pLSQLResults);
		readerInterface.setSchema(data.dimAndColumnFilterSchema);

		excelReaderd = new UnifiedReader(readerInterface);

		TableFormatScanner scanExceld = new TableFormatScanner(excelReaderd);
		scanExceld.loadExcel(excelReaderd);
		// The reader is finished before the analysis is read, so the attributes reflect all rows.
		excelReaderd.finish();
		
		
		cda = excelReaderd.getSaxExcelAnalysis().getColumnDatatAttribute();
	}

	/**
	 * Delegates to the PL/SQL package, which exists only after a search has run.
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
	
	/**
	 * Records a two-column key that links two fact-table columns to two columns of the table
	 * searched here.
	 */
	public void addCK(String factTable, String fck1, String fck2, String pck1, String pck2) {
		cKList.add(new CK(factTable, fck1, fck2, dimTable, pck1, pck2));
	}

	/**
	 * The list keeps insertion order, so this is the first candidate added. An empty list throws
	 * IndexOutOfBoundsException.
	 */
	public String getBestCompositeKey() {
		return cKList.get(0).toString();
	}

}
