package oracle.schema.analysis.upload;

import java.util.concurrent.Semaphore;

import oracle.analysis.relational.SchemaBrowseData;
import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.ColumnType;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;

/**
 * Analyses a fact table on its own thread while the schema around it is browsed for dimension
 * tables: scans its rows, types its columns and designs the cube of the fact (measures and the
 * columns that look like foreign keys). The browse joins the thread before it matches the keys.
 */
public class ParallelFactAnalysis implements Runnable
{
	/**
	 * Shared by every instance, so at most SchemaBrowseData.FactAnalysisThreadPoolSize analyses
	 * run at once; further threads start but wait in acquire. The size is read once, when this
	 * class loads.
	 */
	private static final Semaphore okToexecute = new Semaphore(SchemaBrowseData.FactAnalysisThreadPoolSize);

	/**
	 * Set by start(); run() reads its name before the try, so run() expects start() to have been
	 * called.
	 */
	public Thread thread = null;
	public AutoCubeData autoCubeData = null;
	public AutoCubeBuild autoCubeBuild = null;
	public Analyze analyzeExcel = null;
	/**
	 * Empty while no failure occurred. Once the thread is joined, a non-empty value is the message
	 * of the exception that stopped the analysis, and autoCubeData or autoCubeBuild may then be
	 * null or partly built.
	 */
	public String err = "";
	public boolean emptyDimList;
	/**
	 * Read on the analysis thread only to cap dimension rows, so it must be set before start().
	 */
	public long factTableRowCount = 0;

	private UnifiedReader reader;
	private TableFormatScanner scan;
	private String factTable;
	private String excelPath;
	private PLSQLAVPackage pLSQLResults;
	private double accuracy = 0.95;
	/**
	 * 0 leaves the dimension row cap off.
	 */
	private float factDimRatio = 0.0f;
	private int dimAlwaysAllowedRows = 0;

	/**
	 * @param excelPath the source the cube is designed from, kept as its connection
	 * @param emptyDimList true when the fact table has no dimension tables to join
	 */
	public ParallelFactAnalysis(UnifiedReader reader, TableFormatScanner scan, String factTable, String excelPath,
			boolean emptyDimList, PLSQLAVPackage pLSQLResults)
	{
		this.reader = reader;
		this.scan = scan;
		this.factTable = factTable;
		this.excelPath = excelPath;
		this.emptyDimList = emptyDimList;
		this.pLSQLResults = pLSQLResults;
	}

	public void start()
	{
		thread = new Thread(this, "ParallelFactAnalysis " + factTable);
		thread.start();
	}

	public void run()
	{
		AnalysisLogger.log("-- Started " + thread.getName());
		try
		{
			// Acquired outside the inner try, so release only runs when a permit was taken; an
			// interrupt while waiting goes to the catch with nothing to return.
			okToexecute.acquire();
			try
			{
				analyzeFact();
			}
			finally
			{
				okToexecute.release();
			}
		}
		catch (Exception e)
		{
			// Some exceptions carry no message; toString gives at least the class name, so err is
			// never left empty after a failure.
			err = e.getMessage() == null ? e.toString() : e.getMessage();
			AnalysisLogger.logError("Fact analysis of " + factTable + " failed: " + err);
		}
		AnalysisLogger.log("-- Finish " + thread.getName());
	}

	private void analyzeFact() throws Exception
	{
		scan.loadExcel(reader);

		// The package's o2m and o2o results replace the scanner's own only when it produced o2m;
		// the scanner and its SAX analysis must share the same maps.
		if (GlobalEnv.usePLSQL4O2M && pLSQLResults != null && pLSQLResults.getO2m() != null)
		{
			scan.o2m = pLSQLResults.getO2m();
			scan.o2o = pLSQLResults.getO2o();
			scan.saxExcelAnalysis.o2m = scan.o2m;
			scan.saxExcelAnalysis.o2o = scan.o2o;
		}

		ColumnType[] columnTypes = scan.setAndRetrieveColumnsType();
		String query = reader.getExcelReaderInternal().getQuery();
		autoCubeData = new AutoCubeData(scan, columnTypes, "jdbcConnection:" + excelPath, query);
		autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
		autoCubeData.origDimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
		autoCubeData.setTableName(factTable);
		autoCubeData.setQuery(query);
		autoCubeData.setColumnsCounts(scan.getColumns());
		autoCubeData.setColumnOffset(scan.getColumnOffset());
		autoCubeData.setAccuracy(accuracy);
		// Columns with more distinct values than a dimension table may have rows are kept out of
		// the dimensions.
		if (factDimRatio > 0.0f && factTableRowCount > dimAlwaysAllowedRows)
		{
			// The cast truncates: 1,000,000 rows with a ratio of 0.05 allow dimensions of at most
			// 50,000 rows.
			autoCubeData.setMaxAlowedDimRows((long) (factTableRowCount * factDimRatio));
		}

		analyzeExcel = new Analyze(autoCubeData);
		analyzeExcel.prepareAnalyzeTabularData();

		autoCubeBuild = autoCubeData.generateCubeData(analyzeExcel, scan, false);
		autoCubeBuild.generateColumnNames();
	}

	public String getFactTable()
	{
		return factTable;
	}

	/**
	 * True when the fact table is read from a database.
	 */
	public boolean isOracleDB()
	{
		// A null reader gives false.
		return reader != null && reader.getReaderType() == ReaderType.READER_JDBC;
	}

	/**
	 * This setter and the two below must be called before start(); the values are read on the
	 * analysis thread.
	 */
	public void setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
	}

	public void setFactDimRatio(float factDimRatio)
	{
		this.factDimRatio = factDimRatio;
	}

	public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows)
	{
		this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
	}
}
