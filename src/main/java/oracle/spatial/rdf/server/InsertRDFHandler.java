/*
 * Loads quads into an RDF staging table by batching JDBC inserts of sdo_rdf_triple_s values. The
 * constructor resolves the connection, the network and the target table. init must run next,
 * because it prepares the INSERT and creates the CLOB list that processQuad uses. Each processQuad
 * call binds one row and adds it to the batch, which is executed every 500 rows. commit sends the
 * rest, commits the connection and closes the statement, and temporary CLOBs are freed after each
 * batch runs.
 */
package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.spatial.rdf.server.parser.QuadHandler;
import oracle.sql.CLOB;

public class InsertRDFHandler implements QuadHandler {

  private String modelOwner;
  private String modelName;
  private String tableName;
  private String columnName;
  private String networkOwner;
  private String networkName;
  private String destGraph;
  /**
   * Static, so every instance built without a connection shares the one connection opened with the
   * kprb URL.
   */
  private static Connection sConn;
  private Connection conn;
  private PreparedStatement ps;
  /**
   * Temporary CLOBs bound in the pending batch, kept until that batch executes, then freed and
   * cleared.
   */
  private List<Clob> clobs = null;
  private static final int DEFAULT_BATCH_SIZE = 500;
  private int quadsInBatch;

  private String options;
  private boolean debug;
  private static final String DEBUG_FLAG = "DEBUG=T";

  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  public InsertRDFHandler(String modelOwner, String modelName, String tableName,
                          String columnName, String destGraph, Connection conn, String options, 
                          String networkOwner, String networkName) throws SQLException {
    this.modelOwner = modelOwner;
    this.modelName = modelName;
    this.tableName = tableName;
    this.columnName = columnName;
    this.destGraph = destGraph;
    
    if (conn == null) {
      this.conn = getConnection();
    } else {
      this.conn = conn;
    }

    this.options = options;
    
    this.networkOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    this.networkName = QueryUtils.getNetworkNameOrEmptyString(networkName);
    // An empty name becomes null, so parameter 6 of the insert is bound as null.
    if ( this.networkName.length() == 0 ) {
      this.networkName = null; 
    }

    // With no table given, the target is the network-prefixed RDFT_ table of the model, in column
    // TRIPLE; model "sales" gives a name ending in RDFT_SALES.
    if (this.tableName == null) {
      this.tableName = QueryUtils.getNetworkNamePfx(this.networkName) + "RDFT_" + this.modelName.toUpperCase();
      this.columnName = "TRIPLE";
    }

  }

  public void init() throws RDFException {
    try {

      if (!QueryUtils.getDatabaseVersion(this.conn).isCompatible(OracleDatabaseVersion.V_19c)) {
        throw new RDFException("Database version not compatible - must be 19c or later");
      }

      setOptions();

      String sql;

      // For unmanaged, use modelOwner
      String ownerName = this.networkOwner.equals("\"MDSYS\"") ? QueryUtils.enquoteNameSQLName(this.modelOwner)
                                                               : QueryUtils.enquoteNameSQLName(this.networkOwner);

      // The six placeholders are, in order, model (with optional graph), subject, predicate,
      // object, network owner and network name, as bound in processQuad.
      sql = "INSERT INTO " + ownerName + "." + QueryUtils.enquoteNameSQLName(this.tableName)
          + "(" +
          QueryUtils.enquoteNameSQLName(this.columnName) +
          ") VALUES (sdo_rdf_triple_s(?,?,?,?,?,?))";

      log("Insert statement:\n" + sql, debug);

      this.ps = this.conn.prepareStatement(sql);
      this.quadsInBatch = 0;
      this.clobs = new ArrayList();

    } catch (SQLException sqle) {
      throw new RDFException("Exception initializing quad handler:" + sqle.getMessage(), sqle);
    }
  }

  public void processQuad(String subject, String predicate, String object,
                          String graph) throws RDFException {

    try {
      // Model name to be used in rdf_tp record
      String m = this.modelName;
      // The destination graph overrides the quad's own graph: model "m" with destGraph "g1" gives
      // "m:g1" for every quad, and with neither set it stays "m".
      if ( this.destGraph != null ) {
        m += ":" + this.destGraph;
      } else if ( graph != null ) {
        m += ":" + graph;
      }

      log("Adding quad to batch:[" + m + "," + subject + "," + predicate + "," + object + "]", debug);

      this.ps.setString(1, m);
      this.ps.setString(2, subject);
      this.ps.setString(3, predicate);

      // Objects up to 4000 characters bind as plain strings; a 4001-character literal goes through
      // a temporary CLOB, recorded so it is freed after the batch.
      if (object.length() <= 4000) {
        this.ps.setString(4, object);
      } else {
        // Long values are bound through a temporary CLOB
        Clob clob = CLOB.createTemporary(this.conn,false,10);
        clob.setString(1, object);
        this.ps.setClob(4, clob);
        this.clobs.add(clob);
      }
      
      this.ps.setString(5, this.networkOwner);
      this.ps.setString(6, this.networkName);

      this.ps.addBatch();

      this.quadsInBatch++;

      // The 500th pending row triggers executeBatch, and the counter restarts at zero.
      if (this.quadsInBatch == DEFAULT_BATCH_SIZE) {
        executeAndClean();
      }

    } catch (SQLException sqle) {
      closePreparedStatement();
      throw new RDFException("Exception processing quad:" + sqle.getMessage(), sqle);
    }
  }

  public void commit() throws RDFException {
    try {
      if (this.quadsInBatch > 0) {
        executeAndClean();
      }

      log("Committing inserts", debug);

      this.conn.commit();

    } catch (SQLException sqle) {
      throw new RDFException("Exception during commit:" + sqle.getMessage(), sqle);

    } finally {
      // The statement is closed whether or not the commit succeeds, so a handler takes no more
      // quads after commit.
      closePreparedStatement();
    }
  }

  private void setOptions() {

    String[] opts = {""};
    if ( this.options != null ) {
      opts[0] = this.options.toUpperCase();
    }

    // Matching works on the upper-cased options, so "debug=t" turns logging on; null options leave
    // it off.
    this.debug = opts[0].contains(DEBUG_FLAG);

  }

  private Connection getConnection() throws SQLException {
    if (this.sConn == null) {
      this.sConn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    return this.sConn;
  }

  private void executeAndClean() throws SQLException {
    try {
      log("Executing batch of size " + this.quadsInBatch, debug);
      ps.executeBatch();
    } finally {
      // Resetting the count and freeing CLOBs in finally keeps the state consistent even when
      // executeBatch throws.
      this.quadsInBatch = 0;
      cleanupClobs();
    }
  }

  private void cleanupClobs() {
    if (this.clobs != null) {
      for (Clob clob : this.clobs) {
        try {
          if (clob != null) {
            // An error freeing one CLOB is only logged, so the remaining CLOBs are still freed.
            clob.free();
          }
        } catch (SQLException sqle) {
          log("Exception found cleaning clob:" + sqle.getMessage(), debug);
        }
      }

      this.clobs.clear();
    }
  }

  private void closePreparedStatement() {
    try {
      if (this.ps != null) {
        this.ps.close();
      }
    } catch (SQLException sqle) {
      log("Exception found closing prepared statement:" + sqle.getMessage(), debug);
    }
  }

  private static void log(String s, boolean enabled) {
    if (enabled) {
      String time;
      // SimpleDateFormat is not thread-safe and this one is static and shared, so formatting is
      // serialized on it.
      synchronized(dateFormat) {
        time = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("LOAD_TTL ["+time+"]: " + s + "\n");
    }
  }

}
