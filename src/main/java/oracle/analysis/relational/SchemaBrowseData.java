/*
 * Holds the shared state of one schema analysis run: connection settings, a pool of JDBC
 * connection and statement pairs, per-table column metadata caches keyed by bare table name, and
 * the PK and FK arrays that other analysis code fills. initConnection opens one connection itself
 * and then starts background GenerateConnection threads. Callers borrow a pair with
 * getExclusiveRollingConnection and hand it back with returnExclusiveConnection.
 * getTableColumnNames loads column metadata lazily, either from a zero-row query on the table or,
 * for names in factTableName, from the JdbcReader given to setReaderInterface. The type,
 * nullability and distinct-count lookups read the same caches, whose arrays leave slot 0 empty.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.analysis.jdbc.JdbcReader;
import oracle.jdbc.OracleDriver;
import oracle.schema.analysis.core.MostCommonSubStr;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.Profiling;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.WordDistance;

public class SchemaBrowseData {

  /**
   * Table-name prefix that isEssbaseToAVExportTable tests before it checks the column layout.
   */
  private static final String EssbaseToAVExportPrefix = "AV_ESSBASE_";
  public String jdbcUrl;
  public String userid;
  public String password;
  public String schema;
  /**
   * Each entry pairs a Connection with a Statement created on it; a concurrent queue lets threads
   * poll and return entries without an outer lock.
   */
  private ConcurrentLinkedQueue<Pair<Connection, Statement>> connectionPool = new ConcurrentLinkedQueue<Pair<Connection, Statement>>();
  public Integer connSync = new Integer(0);
  public Integer cubeToDotSync = new Integer(0);
  public Long maxDimsRowCount = new Long(0);
  /**
   * Distinct counts per table, aligned by index with the column name array; getCD reads the last
   * element as the count for "*".
   */
  public ConcurrentHashMap<String, Long> rowCounts = new ConcurrentHashMap<String, Long>();
  public ConcurrentHashMap<String, long[]> columnDistinctCounts = new ConcurrentHashMap<String, long[]>();
  /**
   * Column names per table. Index 0 is left null and real columns start at 1, which is why the
   * loops below start at 1.
   */
  public ConcurrentHashMap<String, String[]> columnNames = new ConcurrentHashMap<String, String[]>();
  public ConcurrentHashMap<String, String[]> columnTypes = new ConcurrentHashMap<String, String[]>();
  /**
   * True where the driver reported the column as columnNoNulls (isNullable returned 0), not where
   * nulls are allowed.
   */
  public ConcurrentHashMap<String, boolean[]> columnNullAbles = new ConcurrentHashMap<String, boolean[]>();
  /**
   * Per table, the select-list query from generateDetailedQuery, or the reader's query for fact
   * tables.
   */
  public ConcurrentHashMap<String, String> cleanQuery = new ConcurrentHashMap<String, String>();
  public ConcurrentHashMap<String, String> analyzedDimTableList = new ConcurrentHashMap<String, String>();
  /**
   * Plain HashMap written from getTableColumnNames. It holds the column-name array length (columns
   * plus the empty slot 0) for ordinary tables and the plain column count for fact tables.
   */
  public Map<String, Integer> tableList = new HashMap<String, Integer>();
  public ConcurrentLinkedQueue<String> tableQueue = new ConcurrentLinkedQueue<String>();
  /**
   * Empty unless the URL is Oracle or setOracleDB is called. Identifiers are then wrapped in
   * double quotes.
   */
  public String doubleQuoteForOracle = "";
  /**
   * Fragment that closes one count(distinct(col)) term and opens the next. It is built here with
   * the empty quote, so the constructor and setOracleDB rebuild it whenever the quote changes.
   */
  public String countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;

  public boolean supportOAV;
  public long totalTimeForAnalysis;
  public ArrayList<String> skipNames;
  public ArrayList<String> factTableName;
  public ArrayList<String> tableNameList;
  public long startTimens;

  public AtomicInteger scannedTables = new AtomicInteger(0);
  public AtomicInteger columnLoaded = new AtomicInteger(0);
  public AtomicInteger factAnalyzed = new AtomicInteger(0);
  public AtomicInteger dimAnalyzed = new AtomicInteger(0);
  private AtomicInteger rolling = new AtomicInteger(0);
  public AtomicInteger pkIndex = new AtomicInteger(0);
  public AtomicInteger failedCDQueryCount = new AtomicInteger(0);
  public AtomicInteger failedDQueryCount = new AtomicInteger(0);


  public long minimalCd;
  public String[] joins;

  /**
   * Static initialisers run in order, so MaxThreadPoolSize must stay declared before the sizes
   * capped by it.
   */
  static int MaxThreadPoolSize = PropEnv.getPropEnv("SchemaBrowseMaxThreadPoolSize", 1);
  /**
   * Each default is capped by MaxThreadPoolSize. With the default of 1, every pool below defaults
   * to 1. With 32, the defaults are collect 16, bloom 16, dim 6 and fact 4.
   */
  static int CollectPKThreadPoolSize = PropEnv.getPropEnv("SchemaBrowseCollectPKThreadPoolSize", Integer.min(MaxThreadPoolSize, 16));
  static int BloomLoadPKThreadPoolSize = PropEnv.getPropEnv("SchemaBrowseBloomLoadPKThreadPoolSize", Integer.min(MaxThreadPoolSize, 16));
  public static int DimAnalysisThreadPoolSize = PropEnv.getPropEnv("SchemaBrowseDimAnalysisThreadPoolSize", Integer.min(MaxThreadPoolSize, 6));
  public static int FactAnalysisThreadPoolSize = PropEnv.getPropEnv("SchemaBrowseFactAnalysisThreadPoolSize", Integer.min(MaxThreadPoolSize, 4));

  /**
   * Both start at INIT_SIZE slots. findpKId scans only the first PKColumnCount slots, while
   * findFKId and the name-array getters scan the whole array and skip nulls.
   */
  public PK[] pk = null;
  public FK[] fk = null;
  public int PKColumnCount; //number of valid columns of pk
  public int FKColumnCount; //number of valid columns of fk
  public String fKprefix;
  public String fKpostfix;
  public String pKpostfix;
  public String pKprefix;
  public Integer syncFK = 0;
  public BloomFilter bf;
  public Integer syncPK = 0;
  public boolean analyzeSnowFlake = PropEnv.getPropEnv("SchemaBrowseAnalyzeSnowFlake", false);
  /**
   * When true, which is the default, isSingleConnection returns true without looking at the URL.
   */
  public static boolean singleConnection = PropEnv.getPropEnv("SchemaBrowseSingleConnection", true);
  public Connection conn;
  /**
   * Defaults of 95%; setAccuracy logs any change of the first.
   */
  private double accuracy = 0.95;
  private double pKAccuracy = 0.95;
  public ArrayList<String> constrainsList;
  public HashMap<String, String> tablePrimaryKey;
  public String NLS_DATE_FORMAT = "";
  int sampleSize = GlobalEnv.getInteger("sampleSize");
  private boolean emptyDimList;

  public static boolean avoidMemoryTrash = PropEnv.getPropEnv("SchemaBrowseAvoidMemoryTrash", true);
  public static boolean minimizeLogs = PropEnv.getPropEnv("SchemaBrowseMinimizeLogs", true);



  public Profiling timings = new Profiling();
  private float factDimRatio;
  int dimAlwaysAllowedRows;
  ;
  /**
   * Row target for createSampledStringIfNeeded, separate from the sampleSize read from GlobalEnv.
   */
  int SAMPLE_SIZE = 100000;


  public HashMap<String, Integer>[] factColumnsValues;
  public String[] dimTable;
  public Schema dimAndColumnFilterSchema;
  public boolean useNewFilter;
  public ArrayList<String> excludedDimTableList = new ArrayList<String>();

  private String projectName;
  /**
   * Becomes true the first time defaultConnection throws; after that, default connections are
   * never tried again.
   */
  private Boolean noDefaultConnection = false;
  /**
   * Used only to ask for the driver's default connection in generateAndAddConnectionToPool.
   */
  private OracleDriver ora = new OracleDriver();
  private JdbcReader readerInterface = null;
  private boolean firstTimePrint = true;
  /**
   * generateDetailedQuery and generateDetailedQueryToColonmList both build on these fragments, so
   * changing one changes what the other can parse.
   */
  private static final String queryPrefix = "select ";
  ;
  private static final String queryFrom = " from ";
  private static final String comma = ",";
  static final String dateString = "DATE";

  public SchemaBrowseData(String jdbcUrl, String userid, String password,
                          String schema, String projectName, int INIT_SIZE) {
    this.jdbcUrl = jdbcUrl;
    this.projectName = projectName;
    // Only an Oracle URL switches on identifier quoting here; setOracleDB can switch it on later.
    if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:oracle:")) {
      doubleQuoteForOracle = "\"";
    }
    countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;

    this.userid = userid;
    // With no user id, the schema name doubles as the login user.
    if (userid == null || userid.isEmpty()) {
      this.userid = schema;
    }
    // Unquoted names are upper-cased, matching how Oracle stores unquoted identifiers: "scott"
    // becomes "SCOTT", and a name containing a double quote is kept as given.
    if (this.userid != null && !this.userid.contains("\"")) {
      this.userid = this.userid.toUpperCase();
    }
    this.password = password;
    this.schema = schema;
    if (this.schema != null && !this.schema.contains("\"")) {
      this.schema = this.schema.toUpperCase();
    }

    // Initial capacity only; increaseFKArrays grows fk later.
    pk = new PK[INIT_SIZE];
    fk = new FK[INIT_SIZE];
    tableNameList = new ArrayList<>();

    if (avoidMemoryTrash && !minimizeLogs) {
      AnalysisLogger.log("MinimizeLogs should be set for avoidMemoryTrash to get the best result");
    }
    AnalysisLogger.log("            sampleSize=                " + sampleSize);
    AnalysisLogger.log("SchemaBrowseAnalyzeSnowFlake=          " + analyzeSnowFlake);
    AnalysisLogger.log("SchemaBrowseMaxThreadPoolSize=         " + MaxThreadPoolSize);
    AnalysisLogger.log("SchemaBrowseCollectPKThreadPoolSize=   " + CollectPKThreadPoolSize);
    AnalysisLogger.log("SchemaBrowseBloomLoadPKThreadPoolSize= " + BloomLoadPKThreadPoolSize);
    AnalysisLogger.log("SchemaBrowseDimAnalysisThreadPoolSize= " + DimAnalysisThreadPoolSize);
    AnalysisLogger.log("SchemaBrowseFactAnalysisThreadPoolSize=" + FactAnalysisThreadPoolSize);
    AnalysisLogger.log("SchemaBrowseAvoidMemoryTrash=          " + avoidMemoryTrash);
    AnalysisLogger.log("SchemaBrowseSingleConnection=          " + singleConnection);
    // DriverManager's login timeout is process-wide, so this also affects connections opened
    // elsewhere in the same JVM.
    DriverManager.setLoginTimeout(60); // 60 seconds
  }

  /**
   * Must be called before getTableColumnNames meets a fact table and before getCDA, since both
   * dereference the reader.
   */
  public void setReaderInterface(JdbcReader readerInterface){

    this.readerInterface =readerInterface;
  }

  public double getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(double accuracy) {
    // Logs the fraction as a percentage, so 0.9 prints "90.0%".
    AnalysisLogger.log("SchemaBrowseAccuracy=                  " + accuracy * 100.0 + "%");
    this.accuracy = accuracy;
  }

  /**
   * Forces quoting when the URL did not start with jdbc:oracle:. countDistinct is rebuilt because
   * it is derived from the quote.
   */
  public void setOracleDB() {
    doubleQuoteForOracle = "\"";
    countDistinct = doubleQuoteForOracle + ")),count(distinct(" + doubleQuoteForOracle;
  }

  /**
   * Exceptions from the first connection or the schema lookup are logged and not rethrown, so the
   * background fill still starts. An empty schema falls back to the user name in conn's metadata.
   */
  public void initConnection() throws SQLException {
    try {
      generateAndAddConnectionToPool();
      if (schema == null || schema.isEmpty())
        schema = conn.getMetaData().getUserName();
    } catch (Exception e) {
      AnalysisLogger.logError(e.getMessage());
    }
    generateAndAddAll2ConnectionPool();
  }


  /**
   * Starts MaxThreadPoolSize + 4 GenerateConnection threads, each given this object, and does not
   * wait for them; with the default of 1, five are started. getExclusiveRollingConnection polls
   * the pool until entries appear.
   */
  private void generateAndAddAll2ConnectionPool() {
    for (int i = 0; i < (MaxThreadPoolSize + 4); i++) {
      GenerateConnection gn = new GenerateConnection(this);
      gn.start();
    }
  }

  //open a connection and add it with a statement to the pool
  public void generateAndAddConnectionToPool() throws Exception {

    // lConn starts as conn, so it stays conn when defaultConnection throws and no branch below
    // replaces it.
    boolean connValid = (conn != null) && !conn.isClosed();
    Connection lConn = conn;
    Statement stmt = null;
    if (!noDefaultConnection) {
      try {
        lConn = ora.defaultConnection();
      } catch (Exception e) {
        synchronized (noDefaultConnection) {
          noDefaultConnection = true;
        }
      }
      // Logs the connection mode only on the first call.
      if (firstTimePrint) {
        if (noDefaultConnection)
          AnalysisLogger.log("Using " + ((isSingleConnection(conn)) ? "Single Connection" : "multi JDBC Connections"));
        else
          AnalysisLogger.log("Using Default Connections (OJVM)");
        firstTimePrint = false;
      }
    }
    if (noDefaultConnection) {
      if (connValid && !isSingleConnection(conn)) {
        //get a second connection for this thread
        lConn = DriverManager.getConnection(conn.getMetaData().getURL());
      } else if (!connValid) {
        //try to open a new connection with saved username/password
        lConn = DriverManager.getConnection(jdbcUrl, userid, password);
      }
    }
    try {
      // Forward-only, read-only statements fetching 8000 rows per round trip. Every pool entry and
      // replacement statement is made the same way.
      stmt = lConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      stmt.setFetchSize(8000);
      Pair p = new Pair(lConn, stmt);
      connectionPool.add(p);
    } catch (Exception e) {
      //connection problem
      if (conn != lConn && lConn != null && !lConn.isClosed()) {
        conn = lConn;
      }
    }

  }

  public boolean isSingleConnection() {
    return isSingleConnection(conn);
  }

  public static boolean isSingleConnection(Connection conn) {
    if (singleConnection)
      return true;
    String url = "";
    try {
      url = conn.getMetaData().getURL();
    } catch (SQLException e) {
      AnalysisLogger.log("Cant get url: " + e.getMessage());
    }
    boolean res = url.startsWith("jdbc:oracle:thin:") && !url.startsWith("jdbc:oracle:thin:@");
    return !res;
  }

  /**
   * Null and empty entries are skipped, so slot 0 of a column-name array never appears. For
   * example, {null, "A", "B"} with table "T" gives "select A,B from T". The table name is appended
   * as given.
   */
  public static String generateDetailedQuery(String[] cols, String table) {
    StringBuilder query = new StringBuilder(queryPrefix);
    int i = 0;
    for (String col : cols) {
      if (col == null || col.isEmpty())
        continue;
      if (i == 0) {
        query.append(col);
        i++;
      } else
        query.append(comma).append(col);
    }
    query.append(queryFrom).append(table);
    return query.toString();
  }

  /**
   * Inverse of generateDetailedQuery. It returns null unless the query starts with "select " and
   * ends with " from " plus the table, and otherwise splits the middle on commas: "select A,B from
   * T" with "T" gives {"A","B"}.
   */
  public static String[] generateDetailedQueryToColonmList(String query, String table) {
    String[] res = null;
    String queryPostFix = queryFrom + table;
    if (query != null && query.startsWith(queryPrefix) && query.endsWith(queryPostFix)) {
      String csvStr = query.substring(queryPrefix.length(), query.length() - queryPostFix.length());
      res = csvStr.split(",");
    }
    return res;
  }

  //get connection for exclusive use of the calling function
  public Pair<Connection, Statement> getExclusiveRollingConnection() {
    Pair<Connection, Statement> p = null;
    long st = System.currentTimeMillis();
    while (p == null && (System.currentTimeMillis() - st) < 30000) { //wait 30 seconds
      p = connectionPool.poll();
      try {
        if (p == null || p.getKey() == null || p.getKey().isClosed()) {
          if (p != null)
            AnalysisLogger.log("Removing connection(" + p.getKey() + ") - pool size " + connectionPool.size());
          p = null;
        }
      }
      catch (Exception e) {
        p = null;
      }
      // During the first second, it only waits for the background threads. After that, an empty
      // pool makes this thread open a connection itself. Any non-SQL failure, or SQL error 17002,
      // ends the wait early.
      if (p == null && System.currentTimeMillis() - st > 1000 && connectionPool.isEmpty()) {
        try {
          generateAndAddConnectionToPool();
        } catch (SQLException e) {
          AnalysisLogger.log(e.getMessage());
          //code 17002 means I/O error
          if (e.getErrorCode() == 17002) {
            break;
          }
        } catch (Exception e) {
          AnalysisLogger.log(e.getMessage());
          break;
        }
      }
      if (p == null) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          AnalysisLogger.logError(e.getMessage());
        }
      }
    }

    if (p == null) {
      AnalysisLogger.log("cant get connection from pool");
    } else {
      try {
        // A closed connection found here is only logged, and the entry is still returned.
        if (p.getKey() == null || p.getKey().isClosed()) {
          AnalysisLogger.log("closed or missing connection in pool entry");
        }

        else if (p.getValue() == null || p.getValue().isClosed()) {
          AnalysisLogger.log("closed or missing statment in pool entry");
          Connection lConn = p.getKey();
          Statement stmt = p.getKey().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
          stmt.setFetchSize(8000);
          p = new Pair<Connection, Statement>(lConn, stmt);
        }
      } catch (Exception e) {
        AnalysisLogger.log("issue in pool entry");
      }
    }
    return p;
  }

  //return connection to the pool
  public void returnExclusiveConnection(Pair<Connection, Statement> p) {
    try {
      if (p == null || p.getKey() == null
          || p.getValue() == null || p.getKey().isClosed()
          || p.getValue().isClosed() || connectionPool.contains(p)) { //do not put it back into the pool
        AnalysisLogger.log("issue in returned pool entry");
      } else {
        connectionPool.add(p);
      }
    } catch (SQLException e) {

    }
  }

  /**
   * Returns the cached array itself, or null if the table has not been loaded. These getters never
   * trigger loading.
   */
  public String[] getTableColumnTypes(String table) {
    return columnTypes.get(table);
  }

  public boolean[] getTableColumnNullAbles(String table) {
    return columnNullAbles.get(table);
  }

  //load columns of the given table
  public String[] getTableColumnNames(String table) {
    String cQuery = null;
    String[] columnName = null;

    if (table == null || table.isEmpty()) {
      return null;
    }
    // Read under the same monitor that the two-argument overload uses for its three-map lookup.
    synchronized (columnNames) {
      columnName = columnNames.get(table);
    }
    if (columnName == null) { //need to be loaded
      //lock connection for exclusive use
      Pair<Connection, Statement> p = getExclusiveRollingConnection();
      Statement stmt = p.getValue();
      try {
        columnName = getTableColumnNames(table, stmt);
      } catch (Exception e) {
        e.getMessage();
      }
      returnExclusiveConnection(p);
    }
    return columnName;
  }

  //load the DATABASE format for dated columns.
  public void setNLS_DATE_FORMAT() {
    String query = "select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_DATE_FORMAT'";
    Pair<Connection, Statement> p = getExclusiveRollingConnection();
    Statement stmt = p.getValue();
    try (ResultSet rset = stmt.executeQuery(query)) {
      rset.next();
      NLS_DATE_FORMAT = rset.getString(1);
    } catch (Exception e) {
      e.getMessage();
    }
    AnalysisLogger.log("DataBase NLS_DATE_FORMAT=           " + NLS_DATE_FORMAT);
    returnExclusiveConnection(p);
  }

  //load columns of the given table
  public String[] getTableColumnNames(String _table, Statement stmt) throws SQLException {
    String table = _table;
    String cQuery = null;
    String[] columnName = null;
    String[] columnType = null;
    boolean[] columnNullAble = null;
    String user = SQLOperations.getUserFromTableName(table);
    // When a user part is found, the table keeps only the text after it and one separator, so the
    // caches are keyed by bare names.
    if (user != null && !user.isEmpty()) {
      table = table.substring(user.length() + 1);
    } else
      user = schema;
    if (!user.contains("\""))
      user = user.toUpperCase();
    synchronized (columnNames) {
      columnName = columnNames.get(table);
      columnType = columnTypes.get(table);
      columnNullAble = columnNullAbles.get(table);
    }

    boolean isFactTable = factTableName.contains(table);
    String columnsCommaList = getWhiteListColumnsOfTable(table);

    if (columnName == null) {//need to be loaded
      if (!isFactTable) {//get only metadata of table without stats/data
        // "where 1=0" returns no rows but still carries the result-set metadata, so column names
        // and types come without reading data.
        String query = "select " + columnsCommaList + " from " + SQLOperations
            .addDoubleQuoteForOracle(user) + "." + SQLOperations
            .addDoubleQuoteForOracle(table) + " where 1=0 ";
        try (ResultSet rset = stmt.executeQuery(query)) {
          int i;
          int activeCId = 1;
          int columnCount = 0;
          ResultSetMetaData metadata = rset.getMetaData();
          columnCount = metadata.getColumnCount();
          // Sized columns+1 so real columns sit at 1..n. Each unsupported type below trims one
          // slot from the end: five columns with two unsupported start at length 6 and end at 4,
          // with slots 1..3 filled in order.
          columnName = new String[columnCount + 1];
          columnType = new String[columnCount + 1];
          columnNullAble = new boolean[columnCount + 1];

          for (i = 1; i <= columnCount; i++) {
            String colName = metadata.getColumnName(i);
            String colType = metadata.getColumnTypeName(i);
            int nullAble = metadata.isNullable(i);
            // Only types listed in JdbcReader.hashCDTypes are kept; the rest never enter the
            // caches or the generated query.
            if (JdbcReader.hashCDTypes.contains(colType)) {
              columnName[activeCId] = SQLOperations.addDoubleQuoteForOracle(colName);
              columnType[activeCId] = colType;
              columnNullAble[activeCId++] = (nullAble == 0);
            } else {
              if (!minimizeLogs)
                AnalysisLogger.log("Skip " + colName + " - " + colType);
              //remove last column which is empty
              columnName = Arrays.copyOf(columnName, columnName.length - 1);
              columnType = Arrays.copyOf(columnType, columnType.length - 1);
              columnNullAble = Arrays.copyOf(columnNullAble, columnNullAble.length - 1);
            }
          }

          if (activeCId == 1) {
            return new String[0];
          }
          cQuery = generateDetailedQuery(columnName, table);
          cleanQuery.put(table, cQuery);
          columnNames.put(table, columnName);
          columnTypes.put(table, columnType);
          columnNullAbles.put(table, columnNullAble);
          tableList.put(table, columnName.length);
        } catch (Exception e) {
          AnalysisLogger.log(table + " is " + e.getMessage());
          return new String[0];
        }
      } else { //is_fact
        // Fact-table metadata comes from the reader, not the database. The arrays are copied to
        // columnCount+1 entries, padding with null or trimming as needed.
        int columnCount = 0;
        columnCount= readerInterface.getColCount();

        cleanQuery.put(table, readerInterface.getQuery());
        tableList.put(table, columnCount);

        columnName = Arrays.copyOf(readerInterface.getColumnName(),columnCount+1);
        columnType = Arrays.copyOf(readerInterface.getColumnType(),columnCount+1);
        columnNullAble = Arrays.copyOf(readerInterface.getColumnNullAble(),columnCount+1);
        columnNames.put(table, columnName);
        columnTypes.put(table, columnType);
        columnNullAbles.put(table, columnNullAble);
      }
    }
    return columnName;
  }


  /**
   * Returns "*" unless the new filter is on and the filter schema lists columns for this table;
   * then it returns their names joined by commas, e.g. "A,B". On an exception it logs and returns
   * the text built up to that point.
   */
  public String getWhiteListColumnsOfTable(String table){
    StringBuilder res = new StringBuilder();
    try {
      if (!useNewFilter)
        return "*";
      if (dimAndColumnFilterSchema == null || dimAndColumnFilterSchema.getTables() == null)
        return "*";
      if (dimAndColumnFilterSchema.getTables().size() == 0)
        return "*";
      Table t = dimAndColumnFilterSchema.getTable(table);
      if (t == null)
        return "*";
      if (t.getColumns() == null || t.getColumns().size() == 0)
        return "*";
      for (Column c : t.getColumns())
        res.append(c.getName() + ",");
      res.deleteCharAt(res.length() - 1);
    }catch(Exception x){
      AnalysisLogger.logError("Problem getting white list of columns for table: " +table+ " reason: "+x.getMessage());
    }

    return res.toString();
  }

  /*
   * find the fk entry matching the given table and column.
   * return: index in fk, or -1 if not found
   */
  public int findFKId(String tableName, String columnName) {
    for (int fKId = 0; fKId < fk.length; fKId++) {
      if (fk[fKId] != null && fk[fKId].FKTableName != null && fk[fKId].FKTableName.equalsIgnoreCase(tableName) &&
          fk[fKId].FKColumnName != null && fk[fKId].FKColumnName.equalsIgnoreCase(columnName)
          ) {
        return fKId;
      }
    }
    return -1;
  }

  /**
   * Returns the smallest positive distinct count, including the trailing entry. cd takes each
   * value while it is still 0 or less. For example, {0,0,7,3,9} moves cd 0, 0, 7, 3, 3 and returns
   * 3. When all counts are zero the result is 0, and a table with no cached counts also gives 0.
   */
  public long getMinimalNonZeroCD(String tableName) {
    if (tableName == null)
      return 0;
    String[] fcn = getTableColumnNames(tableName);
    if (fcn == null || fcn.length == 0)
      return 0;
    long[] distincts = columnDistinctCounts.get(tableName);
    if (distincts == null)
      return 0;
    long cd = -1;
    for (int i = 0; i < distincts.length; i++) {
      if (cd <= 0 /*initial value*/)
        cd = distincts[i];
      if (distincts[i] > 0 && distincts[i] < cd)
        cd = distincts[i];
    }
    return cd;
  }

  //get cd of columnName in tableName
  public long getCD(String columnName, String tableName) {
    if (tableName == null || columnName == null) {
      return 0;
    }
    String[] fcn = getTableColumnNames(tableName);
    if (fcn == null || fcn.length == 0) {
      return 0;
    }
    long[] distincts = columnDistinctCounts.get(tableName);
    //TODO: prevent race condition by trying again later?
    if (distincts == null) {
      distincts = SQLOperations.getTableColumnDistinctCounts(conn, schema, tableName, fcn, -1);
      if (distincts != null)
        columnDistinctCounts.put(tableName, distincts);
    }

    if (distincts == null)
      return 0;

    if (columnName.equals("*"))
      return distincts[distincts.length - 1];

    List<String> fcnArray = Arrays.asList(fcn);
    int ndx = fcnArray.indexOf(columnName);
    if (ndx < 0)
      return 0;
    long cd = distincts[ndx];
    return cd;
  }

  /**
   * Loads column names if needed but returns only already-cached counts, or null.
   */
  public long[] getCD(String tableName, Statement stmt) {
    if (tableName == null || tableName.isEmpty()) {
      return null;
    }
    String[] fcn = getTableColumnNames(tableName);
    if (fcn == null || fcn.length == 0) {
      return null;
    }
    long[] distincts = columnDistinctCounts.get(tableName);
    //TODO: prevent race condition by trying again later?
    return distincts;
  }

  /**
   * Splits the join text into its first table and column and looks them up as an FK.
   */
  public int findFKId(String tableColumnJoin) {
    String table1 = JoinString.getTable1(tableColumnJoin);
    String column1 = JoinString.getColumn1(tableColumnJoin);
    return findFKId(table1, column1);
  }

  //returns -1 if pk not found
  public int findpKId(String tableName, String columnName) {
    for (int pKId = 0; pKId < PKColumnCount; pKId++) {
      if (pk[pKId] == null) {
        System.out.println("Null at pk[" + pKId + "]");
      }
      if (pk[pKId] != null &&
          pk[pKId].PKTableName != null &&
          pk[pKId].PKTableName.equals(tableName) &&
          pk[pKId].PKColumnName != null &&
          pk[pKId].PKColumnName.equals(columnName))
      {
        return pKId;
      }
    }
    return -1;
  }

  public void increaseFKArrays() {
    increaseFKArrays(1);
  }

  /**
   * Does not change FKColumnCount. When the count plus the addition reaches the array length, the
   * new size is twice FKColumnCount, or 2 when that is zero. For example, 4 used in a length-5
   * array plus 1 gives 5 >= 5, so the length becomes 8. Existing entries are copied only when
   * FKColumnCount > 0.
   */
  public void increaseFKArrays(int addedSize) {
    //find current size
    int oldSize = FKColumnCount;
    if ((oldSize + addedSize) >= fk.length) {
      //need to increase fk size, double size each time
      int newSize = oldSize * 2;
      if (newSize == 0)
        newSize = 2;

      if (oldSize > 0) {
        //copy data to new buffer
        fk = Arrays.copyOf(fk, newSize);
        //more values are null by default
      }
    }
  }

  /**
   * Scores every other table in tableNameList against the FK column and table, using "ROW_WID" as
   * the PK column name. Only an exact score of 0 is returned; otherwise the result is "". Among
   * several zero scores, a table whose name implies a dimension replaces a best that does not.
   */
  public String findBestProbableTableMatch(String fkc, String fkt) {
    double bestDist = 1;
    if (fkc == null || fkt == null)
      return "";
    String bestName = "";
    //loop all tables and find the one with highest match
    for (String pkt : tableNameList) {
      if (fkt.equals(pkt))
        continue;
      //get distance
      double currentDist = WordDistance.getbestOfTwoDist(fkc, "ROW_WID", fkt, pkt);
      if (currentDist < bestDist) {
        bestName = pkt;
        bestDist = currentDist;
      } else if (bestDist == 0 && currentDist == 0 && WordDistance.tableNameImplyDimension(pkt) && !WordDistance.tableNameImplyDimension(bestName))
        bestName = pkt;
    }
    return (bestDist == 0) ? bestName : "";
  }

  /**
   * rowCounts must already hold the table. The sample percentage is SAMPLE_SIZE*100/rowCount +
   * 0.01. For 1,000,000 rows that is 10.01, so a block sample clause is appended. For 50,000 rows
   * it is 200.01, and for 0 rows it is infinite; both exceed 100 and return the unsampled name.
   * The fixed SEED makes repeated runs read the same sample.
   */
  String createSampledStringIfNeeded(String table) {
    long rowCount = rowCounts.get(table);
    String schemaName = "";
    if (schema != null && !schema.isEmpty())
      schemaName = SQLOperations.addDoubleQuoteForOracle(schema) + ".";
    String tableSampled = schemaName + SQLOperations.addDoubleQuoteForOracle(table);
    double samplePercent = (SAMPLE_SIZE * 100.0) / rowCount + 0.01;
    if (samplePercent > 100)
      return tableSampled;

    if (rowCount > SAMPLE_SIZE)

      tableSampled += " sample block(" + samplePercent + ",1) SEED(139918438)";
    return tableSampled;
  }


  /**
   * Collects non-null entries in array order into an array trimmed to their count.
   */
  public String[] getFKColumnNamesArray() {
    String[] names = new String[fk.length];
    int cnt = 0;
    for (int i = 0; i < fk.length; i++) {
      if (fk[i] != null)
        names[cnt++] = fk[i].FKColumnName;
    }
    return Arrays.copyOf(names, cnt);
  }

  /**
   * Scans the whole pk array, not just PKColumnCount, skipping null slots.
   */
  public String[] getPKTableNamesArray() {
    String[] names = new String[pk.length];
    int cnt = 0;
    for (int i = 0; i < pk.length; i++) {
      if (pk[i] != null)
        names[cnt++] = pk[i].PKTableName;
    }
    return Arrays.copyOf(names, cnt);
  }

  /**
   * Needs at least three real columns, since slot 0 also counts toward the length. Slot 0 is
   * dropped before the common prefix is computed.
   */
  public String getPKTableColumnPrefix(String table) {
    String[] names = getTableColumnNames(table);
    if (names.length <= 3)
      return "";
    names = Arrays.copyOfRange(names, 1, names.length);
    MostCommonSubStr mcs = new MostCommonSubStr(names);
    String prefix = mcs.getMostCommonPrefix();
    return prefix;
  }

  /**
   * Returns the previous timeout so the caller can restore it. If reading or setting fails, it
   * logs and returns 0, or the value already read.
   */
  public static int setQueryTimeOut(Statement stmt, int time) {
    int oldTimeOut = 0;
    try {
      oldTimeOut = stmt.getQueryTimeout();
      stmt.setQueryTimeout(time);
    } catch (SQLException e1) {
      AnalysisLogger.logError(e1.getMessage());
    }
    return oldTimeOut;
  }

  //accessing global tables is THREAD SAFE
  public boolean isColumnTypeDate(String columnName, String tableName) {
    String[] name = columnNames.get(tableName);
    String[] type = columnTypes.get(tableName);
    for (int cId = 1; cId < name.length; cId++) {
      if (name[cId] != null && name[cId].equals(columnName)) {
        return type[cId].equals(dateString);
      }
    }
    return false;
  }

  //accessing global tables is THREAD SAFE
  public String getColumnType(String tableName, String columnName) {
    String[] name = columnNames.get(tableName);
    String[] type = columnTypes.get(tableName);
    if (name == null || type == null)
      return "unknown";
    for (int cId = 1; cId < name.length; cId++) {
      if (name[cId] != null && name[cId].equals(columnName)) {
        return type[cId];
      }
    }
    return "unknown";
  }

  public void setEmptyDimList(boolean emptyDimList) {
    this.emptyDimList = emptyDimList;
  }

  public boolean getEmptyDimList() {
    return this.emptyDimList;
  }

  /**
   * Logs only when the value changes, as a percentage.
   */
  public void setFactDimRatio(float factDimRatio) {
    if (this.factDimRatio != factDimRatio)
      AnalysisLogger.log("factDimRatio=                          " + (factDimRatio * 100.0f) + "%");
    this.factDimRatio = factDimRatio;
  }

  public long getDimAlwaysAllowedRows() {
    return dimAlwaysAllowedRows;
  }

  public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
    if (this.dimAlwaysAllowedRows != dimAlwaysAllowedRows)
      AnalysisLogger.log("dimAlwaysAllowedRows=                  " + dimAlwaysAllowedRows);
    this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
  }

  public double getFactDimRatio() {
    return factDimRatio;
  }

  public static String getEssbasetoavexportprefix() {
    return EssbaseToAVExportPrefix;
  }

  /**
   * Besides the prefix, the first real column must be MBR and the last must be TOP, compared
   * exactly with the cached names.
   */
  public boolean isEssbaseToAVExportTable(String table) {
    if (table != null && table.startsWith(EssbaseToAVExportPrefix)) {
      String[] name = getTableColumnNames(table);
      return name[1].equals("MBR") && name[name.length - 1].equals("TOP");
    }
    return false;
  }

  /**
   * Spaces are removed and the name upper-cased before a case-insensitive match, so "Product Line"
   * matches an FK column "productline". The first pk slot that matches is returned.
   */
  public int findEssbaseToAVExportPKId(String fKColumnName) {
    int id = -1;
    if (fKColumnName == null || fKColumnName.isEmpty()) {
      return id;
    }
    for (int pKId = 0; pKId < pk.length; pKId++) {
      if (pk[pKId] == null || pk[pKId].PKessbaseTopDimensionMemberName == null) {
        continue;
      }
      String tmp = pk[pKId].PKessbaseTopDimensionMemberName.replace(" ", "").toUpperCase();
      if (fKColumnName.equalsIgnoreCase(tmp)) {
        id = pKId;
        return id;
      }
    }
    return id;
  }

  public double getpKAccuracy() {
    return pKAccuracy;
  }

  public void setpKAccuracy(double pKAccuracy) {
    this.pKAccuracy = pKAccuracy;
  }

  /**
   * Shifts the later entries down in place in all four cached arrays, then stores copies one
   * shorter, and rebuilds cleanQuery. Only the first match is removed. Index columnNames.length is
   * read from the count array, so it must hold the trailing "*" entry one past the name slots;
   * that entry is moved down with the rest.
   */
  private void removeTableColumn(String tableName, String columnName) {
    long columnDistinctCount[] = columnDistinctCounts.get(tableName);
    String columnNames[] = this.columnNames.get(tableName);
    String columnTypes[] = this.columnTypes.get(tableName);
    boolean columnNullAbles[] = this.columnNullAbles.get(tableName);
    int cId = 0;
    for (int i = 1; i < columnNames.length; i++) {
      if (columnName.equals(columnNames[i])) {
        for (int j = i + 1; j < columnNames.length; j++) {
          columnNames[j - 1] = columnNames[j];
          columnTypes[j - 1] = columnTypes[j];
          columnNullAbles[j - 1] = columnNullAbles[j];
          columnDistinctCount[j - 1] = columnDistinctCount[j];
        }
        columnDistinctCount[columnNames.length - 1] = columnDistinctCount[columnNames.length];
        columnNames = Arrays.copyOf(columnNames, columnNames.length - 1);
        columnTypes = Arrays.copyOf(columnTypes, columnTypes.length - 1);
        columnNullAbles = Arrays.copyOf(columnNullAbles, columnNullAbles.length - 1);
        columnDistinctCount = Arrays.copyOf(columnDistinctCount, columnDistinctCount.length - 1);
        cId = i;
        break;
      }
    }
    if (cId != 0) {
      String cQuery = generateDetailedQuery(columnNames, tableName);
      cleanQuery.put(tableName, cQuery);
      this.columnNames.put(tableName, columnNames);
      this.columnTypes.put(tableName, columnTypes);
      this.columnNullAbles.put(tableName, columnNullAbles);
      columnDistinctCounts.put(tableName, columnDistinctCount);
      AnalysisLogger.log("remove: column(" + cId + ") " + columnName + " from table " + tableName);
    } else
      AnalysisLogger.log("remove: column " + columnName + " not found in table " + tableName);
  }

  /**
   * Walks from the last column down to 1, so each removal shifts only entries already visited and
   * cnts keeps valid values for lower indexes. Slot 0 is skipped. Distinct counts must be cached
   * before this is called.
   */
  public void removeEmptyColumns(Statement stmt, String table) {
    String[] columnName = null;
    try {
      columnName = getTableColumnNames(table, stmt);
    } catch (SQLException e) {
      AnalysisLogger.logError(e.getMessage());
    }
    long[] cnts = columnDistinctCounts.get(table);
    for (int i = columnName.length - 1; i > 0; i--) {
      if (cnts[i] == 0)
        removeTableColumn(table, columnName[i]);
    }
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  /**
   * Needs setReaderInterface to have been called.
   */
  public ColumnDataAttribute[] getCDA() {
    return readerInterface.getSaxExcelAnalysis().getColumnDatatAttribute();
  }

  /**
   * Returns names that already carry a user part unchanged. Otherwise it prefixes the schema,
   * upper-cased unless quoted, and quotes both parts as Oracle needs.
   */
  public String getSchemaDotTable(String _table) {
    String table = _table;
    String user = SQLOperations.getUserFromTableName(table);
    if (user != null && !user.isEmpty()) {
      return _table; //assume table with schema dot
    }
    user = schema;
    if (!user.contains("\""))
      user = user.toUpperCase();

    return SQLOperations.addDoubleQuoteForOracle(user)+"."
        + SQLOperations.addDoubleQuoteForOracle(table);
  }

}
