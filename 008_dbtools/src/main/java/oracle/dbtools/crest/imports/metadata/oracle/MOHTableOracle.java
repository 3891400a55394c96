package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.imports.metadata.oracle.v10g.MOHBitmapIndexesv10g;
import oracle.dbtools.crest.model.UpdatableStatus;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.StorageDesignOraclev20c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Oracle table import handler: reads the selected tables schema by schema, in batches, then fills
 * columns, comments, indexes, constraints, triggers, partitioning and storage for each batch.
 */
public abstract class MOHTableOracle
  extends MOHTable
{
  private boolean isPartitioned;
  
  private boolean containsClusterRefs;
  private boolean containsXMLTypeTables;
  private boolean maskTemplatesAdded = false;
  
  private static final Logger LOGGER = new Logger(MOHTableOracle.class);

  
  /**
   * Evaluates to " IS NOT NULL", with a leading space.
   */
  private final String NOT_NULL_PATTERN = " IS" + ' ' + "NOT" + ' ' + "NULL";
  
  private final Map ukMap = new TreeMap<Object, Object>();
  
  private final List fkTempList = new ArrayList();
  
  protected Map colMap = new TreeMap();
  
  private PreparedStatement reg_mview_statement = null;
  
  private PreparedStatement mview_comments = null;
  
  private PreparedStatement rb_st = null;
  
  public static final String NEW_AS = "NEW AS";
  
  public static final String OLD_AS = "OLD AS";
  
  public static final String PARENT_AS = "PARENT AS";
  
  public final String DESC = "DESC";
  
  protected static String SYSTEM_NAME_PREFIX = "SYS_";
  
  /**
   * Chooses the dba_ dictionary views when true, the all_ views otherwise; the one-argument
   * constructor leaves it false.
   */
  protected boolean dbaUser = false;
  
  protected MOHViewOracle viewHandlerOracle;
  
  protected MOHBitmapIndexesv10g bitmapJoinIndexHandler;
  
  public MOHTableOracle(AbstractDBMExtractionHandler dbmeHandler)
  {
    super(dbmeHandler);
  }
  
  public MOHTableOracle(AbstractDBMExtractionHandler dbmeHandler, boolean dbaUser)
  {
    super(dbmeHandler);
    this.dbaUser = dbaUser;
  }
  
  private String getTablesQuery(StorageDesign storageDesign, String inClause)
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("SELECT").append(' ');
    buffer.append("a.").append("OWNER").append(',');
    buffer.append("a.").append("TABLE_NAME").append(',');
    buffer.append("TABLESPACE_NAME").append(',');
    buffer.append("CLUSTER_NAME").append(',');
    buffer.append("PCT_FREE").append(',');
    buffer.append("PCT_USED").append(',');
    buffer.append("INI_TRANS").append(',');
    buffer.append("MAX_TRANS").append(',');
    buffer.append("INITIAL_EXTENT").append(',');
    buffer.append("NEXT_EXTENT").append(',');
    buffer.append("MIN_EXTENTS").append(',');
    buffer.append("MAX_EXTENTS").append(',');
    buffer.append("PCT_INCREASE").append(',');
    buffer.append("FREELISTS").append(',');
    buffer.append("FREELIST_GROUPS").append(',');
    buffer.append("LOGGING").append(',');
    buffer.append("DEGREE").append(',');
    buffer.append("CACHE").append(',');
    buffer.append("PARTITIONED").append(',');
    buffer.append("IOT_TYPE").append(',');
    buffer.append("OBJECT_ID_TYPE").append(',');
    buffer.append("TABLE_TYPE_OWNER").append(',');
    buffer.append("a.").append("TABLE_TYPE").append(',');
    buffer.append("TEMPORARY").append(',');
    buffer.append("DURATION").append(',');
    buffer.append("BUFFER_POOL").append(',');
    buffer.append("ROW_MOVEMENT").append(',');
    
    if ((storageDesign instanceof StorageDesignOraclev9i))
    {
      buffer.append("MONITORING").append(',');
    }
    else
    {
      buffer.append("DEPENDENCIES").append(',');
      buffer.append("COMPRESSION").append(',');
      if ((storageDesign instanceof StorageDesignOraclev11g))
      {
        buffer.append("COMPRESS_FOR").append(',');
        // The INMEMORY columns are added only when the design is both a v11g and a v12cR2
        // instance, because this test sits inside the v11g test.
        if ((storageDesign instanceof StorageDesignOraclev12cR2))
        {
          buffer.append("INMEMORY").append(',');
          buffer.append("INMEMORY_PRIORITY").append(',');
          buffer.append("INMEMORY_DISTRIBUTE").append(',');
          buffer.append("INMEMORY_COMPRESSION").append(',');
          buffer.append("INMEMORY_DUPLICATE").append(',');
        }
      }
    }
    buffer.append("QUERY").append(',');
    buffer.append("UPDATABLE").append(',');
    buffer.append("MASTER_ROLLBACK_SEG").append(',');
    buffer.append("REWRITE_ENABLED").append(',');
    buffer.append("REFRESH_MODE").append(',');
    buffer.append("REFRESH_METHOD").append(',');
    buffer.append("BUILD_MODE").append(',');
    buffer.append("USE_NO_INDEX").append(',');
    // The last fixed column has no trailing comma; the optional v12cR2 column brings its own
    // leading comma.
    buffer.append("UNKNOWN_TRUSTED_FD").append(' ');
    if ((storageDesign instanceof StorageDesignOraclev12cR2)) {
      buffer.append(',').append("ON_QUERY_COMPUTATION").append(' ');
    }
    buffer.append("FROM").append(' ');
    buffer.append(dbaUser ? "dba_all_tables" : "all_all_tables").append(' ').append("a").append(',');
    buffer.append(dbaUser ? "dba_mviews" : "all_mviews").append(' ').append("b").append(' ');
    buffer.append("WHERE").append(' ');
    buffer.append("a.").append("OWNER").append('=');
    buffer.append('?').append(' ');
    // inClause is appended with no trailing separator before the next AND, so it must end in
    // whitespace or the SQL text runs together.
    buffer.append("AND").append(' ').append(inClause);
    buffer.append("AND").append(' ');
    // Outer joins on both owner and name keep every table whose name has no materialized view; the
    // view columns then come back null.
    buffer.append("a.").append("OWNER").append('=').append("b.").append("OWNER").append(' ').append("(+)").append(' ');
    buffer.append("AND").append(' ');
    buffer.append("a.").append("TABLE_NAME").append('=').append("b.").append("MVIEW_NAME").append(' ').append("(+)").append(' ');
    
    return buffer.toString();
  }
  
  public int getCountOfObjectsToProcess(List selected)
  {
    int res = 0;
    Iterator it = selected.iterator();
    // res is incremented for every object and decremented again for any type other than TABLE or
    // EXTERNAL TABLE, so it counts just those; an empty list gives 0.
    for (; it.hasNext(); res++)
    {
      DBObject dbo = (DBObject)it.next();
      if ((!"TABLE".equalsIgnoreCase(dbo.getType())) && 
        (!"EXTERNAL TABLE".equalsIgnoreCase(dbo.getType()))) {
        res--;
      }
    }
    return res;
  }
  
  /**
   * Batch size handed to prepareNameMapsRestricted when the selected tables are split into
   * per-schema lists.
   */
  static int batchCount = 800;
  
  public void generate(Connection sqlConnection, List selectedObjects, ImportLogger importLog)
    throws Exception
  {
    try
    {
      // Exceptions from the full import are printed here and not rethrown, so callers of this
      // overload never receive one.
      generate(sqlConnection, selectedObjects, importLog, null, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void generate(Connection sqlConnection, List objects, ImportLogger importLog, String indexOwner, String indName)
    throws Exception
  {
    // Instance fields carry over between calls, so the flags and collected keys are reset before
    // each import.
    this.maskTemplatesAdded = false;
    this.containsClusterRefs = false;
    this.containsXMLTypeTables = false;
    String extCheckDDL = "select 1 from " + (this.dbaUser ? "dba_external_tables" : "all_external_tables") + " where owner = ?" + " and table_name = ?";
    



    this.ukMap.clear();
    this.fkTempList.clear();
    boolean checkExt = getDesign().getSettings().isCheckForExternalTable();
    boolean columnsOnly = getDesign().getSettings().isImportColumnsOnly();
    PreparedStatement ext_statement = null;
    
    StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();
    

    int cont_id = 0;
    boolean importCommentsInRDBMS = getDesign().getSettings().isImportCommentsInRDBMS();
    
    // The container ID is queried only when comments are imported for a v12c design; otherwise, or
    // if the query fails, it stays 0.
    if ((importCommentsInRDBMS) && ((storageDesign instanceof StorageDesignOraclev12c)))
    {
      String sql = "select SYS_CONTEXT('USERENV', 'CON_ID') ID FROM DUAL";
      

      PreparedStatement ps = null;
      try
      {
        ps = sqlConnection.prepareStatement(sql);
        try (ResultSet rs = ps.executeQuery())
        {
          if ((rs != null) && (rs.next())) {
            cont_id = rs.getInt(1);
          }
          rs.close();
        }
      }
      catch (Exception e)
      {
        LOGGER.error("MOHTableOracle.Error in getting container ID", e);
      } finally { Closeables.close(ps);
      }
    }
    

    PreparedStatement statement = null;
    boolean allProps = true;
    

    long allObjects = getDbmeHandler().getAllObjects();
    long allProcessed = getDbmeHandler().getAllProcessed();
    UpdatableStatus upst = getDbmeHandler().getUpdatableStatus();
    
    List<DBObject> selectedObjects = new ArrayList();
    for (int i = 0; i < objects.size(); i++)
    {
      DBObject dbo = (DBObject)objects.get(i);
      // Only TABLE and EXTERNAL TABLE objects, matched ignoring case, are imported; the flag on
      // external ones is set here.
      if (("TABLE".equalsIgnoreCase(dbo.getType())) || ("EXTERNAL TABLE".equalsIgnoreCase(dbo.getType())))
      {
        if ("EXTERNAL TABLE".equalsIgnoreCase(dbo.getType())) {
          dbo.externalTable = true;
        }
        selectedObjects.add(dbo);
      }
    }
    // The external-table lookup runs only when exactly one table is selected, checking is enabled
    // and it is not already marked external.
    if (selectedObjects.size() == 1)
    {
      DBObject dbo = (DBObject)selectedObjects.get(0);
      if ((checkExt) && (!dbo.externalTable))
      {

        ResultSet rs = null;
        
        try
        {
          ext_statement = sqlConnection.prepareStatement(extCheckDDL);
          ext_statement.setString(1, dbo.getSchema());
          ext_statement.setString(2, dbo.getName());
          
          rs = ext_statement.executeQuery();
          if (rs.next())
          {
            dbo.setType("EXTERNAL TABLE");
            dbo.externalTable = true;
            
            rs.close();
          }
        }
        catch (Exception ex) {}finally{ Closeables.close(new AutoCloseable[] {rs, ext_statement});
        }
      }
    }
    TimeLog.log("Tables begin");
    Map<String, List<List<DBObject>>> masterMap = new HashMap();
    List<String> schList = new ArrayList();
    
    Map<String, DBObject> nmap = new HashMap();
    
    prepareNameMapsRestricted(schList, masterMap, nmap, selectedObjects, batchCount);
    

    int count = getCountOfObjectsToProcess(selectedObjects);
    int processedCount = 0;
    
    List<DBObject> dbos = new ArrayList();
    try
    {
      for (String schema : schList)
      {
        List<List<DBObject>> lists = (List)masterMap.get(schema);
        for (List<DBObject> list : lists)
        {
          String incl;
          // Oracle rejects an IN list of more than 1000 expressions; lists longer than 990 names
          // go through the overload that also takes 600.
          if (list.size() > 990)
          {
            incl = getInParamExpr(list.size(), "table_name", 600);
          }
          else
          {
            incl = getInParamExpr(list.size(), "table_name");
          }
          ResultSet rs = null;
          try
          {
            String stat = getTablesQuery(storageDesign, incl);
            statement = sqlConnection.prepareStatement(stat);
            statement.setFetchSize(100);
            
            // Placeholder 1 is the owner from the WHERE clause; table-name placeholders follow
            // from index 2 in list order, so k must end at list.size() + 1 to match the expression
            // built above.
            statement.setString(1, schema);
            int k = 1;
            for (DBObject d : list)
            {
              k++;
              statement.setString(k, d.getName());
            }
            rs = statement.executeQuery();
            
            TableProxyOracle tableProxy = null;
            Table table = null;
            if (rs != null) {
              try
              {
                while (rs.next())
                {
                  String tname = rs.getString("TABLE_NAME");
                  // Rows are matched back by "schema.TABLE_NAME"; a row with no entry in nmap is
                  // skipped and creates no table.
                  DBObject dbo = (DBObject)nmap.get(schema + "." + tname);
                  if (dbo == null) {
                    continue;
                  }
                  String schName = dbo.getSchema();
                  // Names and schema come from the selected object, not the result set, so their
                  // case is kept as selected.
                  tname = dbo.getName();
                  // Reset for every row so the partition check below reflects only the current
                  // table.
                  this.isPartitioned = false;
                  table = getDesign().getRelationalDesign().createTable();
                  table.setSchema(dbo.getSchema());
                  table.setDwhType(dbo.dwhType);
                  if ((dbo.joins != null) && (dbo.joins.size() > 0)) {
                    table.getImpliedFKeys().addAll(dbo.joins);
                  }
                  if ((!dbo.getSchema().equals(dbo.getSchema().toUpperCase())) && (table.getSchemaObject() != null))
                  {
                    table.getSchemaObject().setNameHasQuotes(true);
                  }
                  table.setName(dbo.getName());
                  // A name that differs from its upper-case form is flagged as quoted; "Emp" is
                  // quoted, "EMP" is not.
                  if (!dbo.getName().equals(dbo.getName().toUpperCase())) {
                    table.setNameHasQuotes(true);
                  }
                  dbo.setTable(table);
                  
                  dbos.add(dbo);
                  stampModelObject(table, dbo);
                  
                  String ob_id = rs.getString("OBJECT_ID_TYPE");
                  String towner = rs.getString("TABLE_TYPE_OWNER");
                  String type = rs.getString("TABLE_TYPE");
                  initObjectType(table, towner, type, ob_id, dbo);
                  if ((storageDesign instanceof StorageDesignOracle))
                  {
                    // The proxy is looked up first on the table, then in the proxy set by object
                    // ID; only if both miss is the table added to the set and looked up again.
                    tableProxy = (TableProxyOracle)table.getPhysicalPropertiesObject();
                    if (tableProxy == null) {
                      tableProxy = (TableProxyOracle)storageDesign.getTableProxySet().getProxy(table.getObjectID());
                    }
                    if (tableProxy == null)
                    {
                      storageDesign.getTableProxySet().add(table);
                      tableProxy = (TableProxyOracle)storageDesign.getTableProxySet().getProxy(table.getObjectID());
                    }
                    dbo.setTableProxy(tableProxy);
                    if (tableProxy != null)
                    {
                      tableProxy.setName(dbo.getName());
                      if (table.getSchemaObject() == null) {
                        setUser(tableProxy, storageDesign, dbo.getSchema());
                      }
                      setCluster(tableProxy, storageDesign, rs);
                      
                      setProperties(tableProxy, storageDesign, rs, allProps);
                      String tsName = rs.getString("TABLESPACE_NAME");
                      setTableSpace(tableProxy, storageDesign, tsName);
                    }
                    else
                    {
                      LOGGER.error("Unable to find TableProxy for table ID: " + table.getObjectID() + "  name " + table.getLongName());
                    }
                  }
                  else
                  {
                    LOGGER.error("Unable to find Storage Design!");
                  }
                  if ((this.isPartitioned) && (tableProxy != null)) {
                    dbo.partitioned = true;
                  }
                  // External tables stay in dbos but skip the snapshot, the statement counter,
                  // handled-object registration and the processed count.
                  if (dbo.externalTable) {
                    continue;
                  }
                  if (!columnsOnly) {
                    initSnapshot(sqlConnection, rs, tableProxy, dbo);
                  }
                  importLog.incrementImportedStatements();
                  
                  addToHandledObjects(dbo);
                  processedCount++;
                  // Progress is reported every 20 tables as allProcessed + processedCount out of
                  // allObjects.
                  if ((upst != null) && (processedCount % 20 == 0))
                  {
                    int compl = processedCount * 100 / count;
                    compl = (int)(compl * 0.6D);
                    upst.updateStatus(allProcessed + processedCount, allObjects, "Import of tables - " + dbo.getSchema() + "." + dbo.getName());
                  }
                }
                rs.close();
              }
              catch (Exception overall)
              {
                overall.printStackTrace();
                LOGGER.error("MOHTableOracle.generate():", overall);
              }
              finally
              {
                Closeables.close(new AutoCloseable[] { rs });
              }
            }
          }
          finally
          {
            Closeables.close(new AutoCloseable[] { rs, statement });
          }
        }
      }
    }
    finally
    {
      // Only the last batch's statement is still open here; the field statements are closed once,
      // after every batch.
      Closeables.close(new AutoCloseable[] { statement, this.reg_mview_statement, this.mview_comments, this.rb_st, ext_statement });
    }
    TimeLog.log("End Tables");
    // With no table found, nothing later runs and the processed count is never set.
    if (dbos.size() == 0) {
      return;
    }
    // With both an index owner and a name given, only columns, indexes and partitioning are loaded
    // for all found tables in one pass; comments, constraints, triggers and the processed count
    // are skipped.
    if ((indexOwner != null) && (indName != null) && (!indexOwner.isEmpty()) && (!indName.isEmpty()))
    {
      initColumns(sqlConnection, dbos);
      
      initIndexes(sqlConnection, dbos, importLog, indexOwner, indName);
      setPartitionInfo(sqlConnection, storageDesign, dbos);
      setIndexPartitioning(sqlConnection, storageDesign, dbos);
      
      return;
    }
    for (String schema : schList)
    {
      List<List<DBObject>> lists = (List)masterMap.get(schema);
      for (List<DBObject> list : lists)
      {
        // From here dbos is the whole batch as selected, not only the objects whose rows the query
        // returned.
        dbos = list;
        
        TimeLog.log("process Snapshot Refresh");
        processSnapshotRefresh(sqlConnection, dbos, this.dbaUser);
        
        TimeLog.log("process Snapshot Comments");
        processSnapshotComments(sqlConnection, dbos, this.dbaUser);
        if ((storageDesign instanceof StorageDesignOraclev20c))
        {
          processBlockChainTables(sqlConnection, dbos, this.dbaUser);
        }
        if ((this.containsXMLTypeTables) && (!columnsOnly))
        {
          initXMLTypeTables(sqlConnection, dbos);
          TimeLog.log("End XMLType Tables");
        }
        // Columns are loaded after snapshots and XMLType tables and before comments, clusters,
        // spatial data, indexes, constraints and triggers.
        initColumns(sqlConnection, dbos);
        TimeLog.log("End Columns");
        if (importCommentsInRDBMS)
        {
          processTableComments(sqlConnection, dbos, cont_id, this.dbaUser);
          processColumnComments(sqlConnection, dbos, cont_id, this.dbaUser);
          TimeLog.log("End Column comments");
        }
        if (columnsOnly) {
          return;
        }
        if (this.containsClusterRefs)
        {
          initClusterColumns(sqlConnection, dbos);
          TimeLog.log("End Cluster Columns");
        }
        initSpatialTable(sqlConnection, dbos);
        TimeLog.log("End Spatial");
        if (getDesign().getSettings().isImportIndexes())
        {
          initIndexes(sqlConnection, dbos, importLog, indexOwner, indName);
          
          TimeLog.log("End Indexes");
        }
        if (getDesign().getSettings().isImportConstraints())
        {
          TimeLog.log("End Indexes");
          // ukMap and fkTempList keep growing across batches; they are cleared only at the start
          // of generate, and the list again after foreign keys are built.
          initUK_PK_FK_Constraints(sqlConnection, dbos, this.ukMap, this.fkTempList);
          TimeLog.log("End Constraints");
          
          TimeLog.log("End Constraints");
          TimeLog.log("Check Constraints begin");
          CheckConstraintsImport ci = new CheckConstraintsImport(storageDesign, this.dbaUser, this.dbmeHandler);
          ci.initCHECK_Constraints(sqlConnection, dbos);
          TimeLog.log("Check Constraints  end");
          if (getDesign().getSettings().isImportJSON_DataGuide()) {
            initJSON_DataGuides(sqlConnection, dbos, this.dbaUser);
          }
        }
        if (getDbmeHandler().isTriggers())
        {
          initTableTriggers(sqlConnection, dbos, true);
          TimeLog.log("End Triggers");
          if (upst != null)
          {
            int size = storageDesign.getTriggerSet().size();
            if (size > 0)
            {
              processedCount += size;
              upst.updateStatus(allProcessed + processedCount, allObjects + size, "Import of tables - processing triggers");
              // A cancel seen after triggers ends the import at once; later batches, foreign keys
              // and storage steps do not run.
              if (upst.isCancelled()) {
                return;
              }
            }
          }
        }
      }
    }
    // Foreign keys are built only after every batch has filled ukMap and fkTempList, so a key can
    // refer to a table from any batch.
    if (getDesign().getSettings().isImportConstraints()) {
      createFKeys(sqlConnection, this.fkTempList, this.ukMap);
    }
    this.fkTempList.clear();
    TimeLog.log("End FKeys");
    for (String schema : schList)
    {
      List<List<DBObject>> lists = (List)masterMap.get(schema);
      for (List<DBObject> list : lists)
      {
        dbos = list;
        
        // Without partition import, only the segment data for partitioned tables is set.
        if (getDbmeHandler().isPartitions())
        {
          setPartitionInfo(sqlConnection, storageDesign, dbos);
          TimeLog.log("End Table Partitions");
          setIndexPartitioning(sqlConnection, storageDesign, dbos);
          TimeLog.log("End Index Partitions");
        }
        else
        {
          setSegmentForPartitionedTable(sqlConnection, storageDesign, dbos);
        }
        if (getDesign().getSettings().isIncludeStorageInDDL())
        {
          setTableLobStorage(storageDesign, sqlConnection, dbos);
          if (getDbmeHandler().isPartitions()) {
            setTablePartLobStorage(storageDesign, sqlConnection, dbos);
          }
          TimeLog.log("End Lob Storage");
        }
        if (getDesign().getSettings().isIncludeSupplementalLogInDDL())
        {
          initSupplementalLog(sqlConnection, dbos);
          TimeLog.log("End SupplementalLog");
        }
        // Redaction policies are read only for a DBA-level user.
        if ((this.dbaUser) && (getDesign().getSettings().isIncludeRedactionInDDL())) {
          addRedactionPolicies(sqlConnection, dbos);
        }
        if (this.maskTemplatesAdded) {}
        TimeLog.log("End Redaction Policies");
        TimeLog.log("Tables end");
      }
    }
    setCountOfProcessedObjedcts(processedCount);
  }
}
