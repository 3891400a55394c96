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
import oracle.dbtools.common.util.Closeables;
import java.sql.SQLException;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.TableProxyOraclev20c;
import oracle.dbtools.crest.util.string.StringUtilities;
import java.sql.Array;
import java.sql.Struct;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SpatialColumnDefObject;
import oracle.dbtools.crest.model.design.storage.StructuredTypeProxy;
import oracle.dbtools.crest.model.design.storage.oracle.StructuredTypeProxySetOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.SnapshotOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;
import java.util.Collections;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import java.sql.Clob;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.ValidTimeDimension;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.ClusterColumnOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ClusterOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableCheckConstraintOracle;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.SchemaObjectSet;
import oracle.dbtools.crest.model.design.storage.oracle.BitmapJoinIndexOracle;
import java.util.StringTokenizer;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.IndexProxyOraclev9i;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LocalIndexProperties;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.TemporaryTablespaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexGlobalPartitionsListOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.TableProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.PKProxyOraclev9i;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.UniqueOraclev9i;
import java.sql.SQLSyntaxErrorException;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionListOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.PartitionListOraclev9i;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.ListPartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.LobStorageOraclev11g;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionLobItemOracle;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.Trigger;
import oracle.dbtools.crest.model.design.storage.oracle.TriggerOracle;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.storage.oracle.FKProxyOracle;
import oracle.dbtools.crest.exports.ddl.SQLAnalyzer;
import oracle.dbtools.crest.model.MaskTemplate;
import oracle.dbtools.crest.model.design.storage.oracle.SupplementalLogGroup;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;
import oracle.dbtools.crest.swingui.editor.viewbuilder.SQLNameHelper;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Oracle table import handler: reads the selected tables schema by schema, in batches, then fills
 * columns, comments, indexes, constraints, triggers, partitioning and storage for each batch.
 * <p>
 * It reads the Oracle data dictionary views per schema, the dba_ views when dbaUser is set and the
 * all_ views otherwise, and copies the results into already-imported model objects: table
 * constraints, triggers and constraint columns into the relational model and its Oracle storage
 * proxies, and partitioning and storage settings into table proxies and the storage design
 * (tablespaces, clusters, segments, index partition details, and LOB partition, subpartition and
 * template storage), adapting the queries and model types to the design's version. The static
 * helpers bind the schema as parameter 1 and the object names from parameter 2 on, so the order of
 * placeholders in the SQL must match the order of the setString calls.
 * <p>
 * The statements kept in fields are prepared on first use and reused for every later object, so
 * the dba_ or all_ view choice is fixed by the value of dbaUser at that first use.
 */
public abstract class MOHTableOracle
  extends MOHTable
{
  /**
   * Only ever set to true here, so it stays true once any imported table is partitioned.
   */
  private boolean isPartitioned;
  
  private boolean containsClusterRefs;
  private boolean containsXMLTypeTables;
  private boolean maskTemplatesAdded = false;
  
  private static final Logger LOGGER = new Logger(MOHTableOracle.class);

  
  /**
   * Evaluates to " IS NOT NULL", with a leading space.
   */
  private final String NOT_NULL_PATTERN = " IS" + ' ' + "NOT" + ' ' + "NULL";
  
  /**
   * A sorted map of unique keys, cleared at the start of each postGenerateProcessing run.
   */
  private final Map ukMap = new TreeMap<Object, Object>();
  
  private final List fkTempList = new ArrayList();
  
  /**
   * Read in initIndexes with keys "schema:table:columnPosition" giving a column object id. It is
   * cleared at the end of each initIndexes call.
   */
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
   * Chooses the dba_ dictionary views when true, the all_ views otherwise (instead of the user_ or
   * all_ views), in every query built here: for example dba_lobs and dba_part_lobs when true,
   * all_lobs and all_part_lobs otherwise. The one-argument constructor leaves it false. It is read
   * only when a cached statement is first prepared, so changing it afterwards does not switch views
   * for this instance.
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
      DBObject dbo = selectedObjects.get(0);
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
                  DBObject dbo = nmap.get(schema + "." + tname);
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


    public static void processBlockChainTables(Connection con,List selectedObjects, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,selectedObjects);
        String incl;
        for (int i = 0; i < schList.size(); i++) {
            schema = schList.get(i);
            List<String> list = tmap.get(schema);
            // Oracle rejects an IN list longer than 1000 expressions. Lists above 990 names are
            // therefore split into OR'ed groups of 600 placeholders each; shorter lists use one
            // plain IN list.
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name, TABLE_INACTIVITY_RETENTION, ROW_RETENTION , ROW_RETENTION_LOCKED , HASH_ALGORITHM from " + (dbaUser?"DBA_BLOCKCHAIN_TABLES":"ALL_BLOCKCHAIN_TABLES");
            sql += " where schema_name = ? and " + incl;
            try {
                statement = con.prepareStatement(sql);
                statement.setString(1, schema);
                // Parameter 1 holds the schema, so names are bound from index 2 up to
                // list.size()+1.
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString(1);
                        String tret = rs.getString(2);
                        String rowret = rs.getString(3);
                        String locked = rs.getString(4);
                        String hash = rs.getString(5);
                        DBObject dbo =nmap.get(schema + "." + tname);
                        TableProxy t = dbo.getTableProxy();
                        // Only 20c-level proxies take blockchain settings; rows for other proxies
                        // are read and ignored.
                        if (t != null && (t instanceof TableProxyOraclev20c)) {
                            TableProxyOraclev20c tp = (TableProxyOraclev20c)t;
                            tp.setBlockChainTable(true);
                            // A null retention keeps the proxy's previous value. The lock is only
                            // ever set to true, never reset, while the hash algorithm is assigned
                            // even when it is null.
                            if (tret != null) {
                                tp.setTableDropRetentionDays(tret);
                            }
                            if (rowret != null) {
                                tp.setRowDeleteRetentionDays(rowret);
                            }
                            if ("YES".equalsIgnoreCase(locked)) {
                                tp.setRowDeleteRetentionLock(true);
                            }
                            tp.setBlockChainHashAlgorithm(hash);
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
                LOGGER.error(e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
    }

    public static void processSnapshotRefresh(Connection con,List<DBObject> selectedObjects, boolean dbaUser) {
        List<DBObject> mviews = new ArrayList<DBObject>();
        for (DBObject dbo:selectedObjects) {
            // The snapshot flag is cleared here so that the loop after the queries can find the
            // views that got no row. Views on a prebuilt table are left out of both the query and
            // that loop.
            if (dbo.getTableProxy() != null && ((TableProxyOracle)dbo.getTableProxy()).getSnapshot() != null) {
                SnapshotOracle sn = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                if (sn.getOnPrebuildTable() == null) {
                    sn.setRefreshQueryProcessed(false);
                    mviews.add(dbo);
                }
            }
        }
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,mviews);
        String incl;
        for (int i = 0; i < schList.size(); i++) {
            schema = schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "name",600);
            } else {
                incl = getInParamExpr(list.size(), "name");
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("SELECT").append(' ').append("NAME").append(',');
            buffer.append("REFRESH_METHOD").append(' ');
            buffer.append("FROM").append(' ').append((dbaUser?"dba_registered_mviews":"all_registered_mviews")).append(' ');
            buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
            buffer.append("AND").append(' ').append(incl);
            ResultSet rs = null;
            try {
                statement = con.prepareStatement(buffer.toString());
                statement.setString(1, schema);
                // Fetch size only sets how many rows come back per round trip; it does not limit
                // the result.
                statement.setFetchSize(200);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString("NAME");
                        DBObject dbo =nmap.get(schema + "." + tname);
                        SnapshotOracle snapshot = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                        if (snapshot != null) {
                            String refreshMethod = rs.getString("REFRESH_METHOD");
                            if (refreshMethod != null) {
                                // Only PRIMARY KEY and ROWID are copied. Any other value leaves
                                // "with" as it was, but the view still counts as processed.
                                if (refreshMethod.equalsIgnoreCase("PRIMARY KEY")) {
                                    snapshot.setWith("PRIMARY KEY");
                                }
                                else if (refreshMethod.equalsIgnoreCase("ROWID")) {
                                    snapshot.setWith("ROWID");
                                }
                            }
                            snapshot.setRefreshQueryProcessed(true);
                        }
                    }
                    rs.close();
                }


            } catch (Exception e) {
                LOGGER.error("MOHTableOracle.processSnapshotRefresh():", e);
            } finally {
                // Runs for each schema even after a failure, so no statement stays open across
                // iterations.
                Closeables.close(rs, statement);
            }
        }
        // Fallback for views with no row in the registered-mview view: if the implemented table
        // has a primary key, "with" is set to ROWID.
        for (DBObject dbo:mviews) {
            if (dbo.getTableProxy() != null && ((TableProxyOracle)dbo.getTableProxy()).getSnapshot() != null) {
                SnapshotOracle sn = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                if (sn.getOnPrebuildTable() == null && ! sn.isRefreshQueryProcessed()) {
                    TableProxyOracle tp = sn.getImplementedTable();
                    if (tp != null) {
                        ContainerWithKeyObject cont = (ContainerWithKeyObject)tp.getObject();
                        if (cont.getPK() != null) {
                            sn.setWith("ROWID");
                        }
                    }
                }
            }
        }
    }

    public static void processSnapshotComments(Connection con,List<DBObject> selectedObjects, boolean dbaUser) {
        List<DBObject> mviews = new ArrayList<DBObject>();
        for (DBObject dbo:selectedObjects) {
            if (dbo.getTableProxy() != null && dbo.getTable().isMaterializedQueryTable())
                mviews.add(dbo);
            }
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,mviews);
        String incl;

        for (int i = 0; i < schList.size(); i++) {
            schema = schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "mview_name",600);
            } else {
                incl = getInParamExpr(list.size(), "mview_name");
            }
            String sql = "select mview_name, comments from " + (dbaUser?"dba_mview_comments":"all_mview_comments");
            // instr(...) <> 1 drops only comments that begin with 'snapshot table for snapshot '.
            // That text may still appear later in a comment.
            sql += " where owner = ? and " + incl + " and comments is not null and instr(comments,'snapshot table for snapshot ') <> 1";
            try {
                statement = con.prepareStatement(sql);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString(1);
                        String comments = rs.getString(2);
                        // Rows whose name has no entry in nmap are skipped.
                        DBObject dbo =nmap.get(schema + "." + tname);
                        if (dbo != null) {
                            dbo.getTable().setCommentInRDBMS(comments);
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                LOGGER.error(e);
            } finally {
                Closeables.close(rs, statement);
            }
        }
    }
    /**
     * Groups the objects per schema into batches of at most batchCount, keeping schemas in
     * first-seen order. nmap keeps the last object for a duplicate schema.name key.
     */
    static void prepareNameMapsRestricted(List<String> schList,Map<String, List<List<DBObject>>> masterMap, Map<String,DBObject> nmap, List selectedObjects, int batchCount) {
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            schema = dbo.getSchema();
            name = dbo.getName();
            nmap.put(schema + "." + name, dbo);
            List<List<DBObject>> master = masterMap.get(schema);
            if (master == null) {
                master = new ArrayList<List<DBObject>>();
                masterMap.put(schema,master);
            }
            List<DBObject> list = getFreeList(master,batchCount);
            list.add(dbo);
            if (!schList.contains(schema)) {
                schList.add(schema);
            }
        }
    }

    /**
     * Returns the first batch with room, otherwise appends a new one. Example: batchCount=2 and
     * five objects give batches of 2, 2 and 1. With batchCount of 0 or below no batch ever has
     * room, so each object gets its own list.
     */
    static List<DBObject> getFreeList(List<List<DBObject>> master, int batchCount) {
        for (List<DBObject> l:master) {
            if (l.size() < batchCount) {
                return l;
            }
        }
        List<DBObject> list = new ArrayList<DBObject>();
        master.add(list);

        return list;
    }
    static void prepareNameMaps(List<String> schList,Map<String, List<String>> tmap, Map nmap, List selectedObjects) {
        prepareNameMaps(schList,tmap,nmap,selectedObjects,false);
    }
    /**
     * Objects with no table, and external tables when skipExternal is set, are not added. A name
     * added twice is not removed, so it gets two placeholders in the query. schList keeps schemas
     * in first-seen order.
     */
    static void prepareNameMaps(List<String> schList,Map<String, List<String>> tmap, Map nmap, List selectedObjects,boolean skipExternal) {
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            if (dbo.getTable() != null && (!skipExternal || !dbo.externalTable)) {
                schema = dbo.getSchema();
                name = dbo.getName();
                nmap.put(schema + "." + name, dbo);
                List<String> list = tmap.get(schema);
                if (list == null) {
                    list = new ArrayList<String>();
                    tmap.put(schema,list);
                }
                list.add(name);
                if (!schList.contains(schema)) {
                    schList.add(schema);
                }
            }
        }
    }

    public static void processColumnComments(Connection con, List selectedObjects, int con_id, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        PreparedStatement statement = null;
        String incl;
        Map nmap = new HashMap();
        String name,schema;
        prepareNameMaps(schList,tmap,nmap,selectedObjects);
        ResultSet rs = null;
        for (int i = 0; i < schList.size(); i++) {
            schema = schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name, column_name, comments from " + (dbaUser?"dba_col_comments":"all_col_comments");
            sql += " where owner = ? and " + incl + " and comments is not null";
            // With con_id of 0 or below, rows are not filtered by container. The extra placeholder
            // is bound after all names, at k+1.
            if (con_id > 0) {
                sql += " and ORIGIN_CON_ID = ? ";
            }
            try {
                statement = con.prepareStatement(sql);
                statement.setFetchSize(100);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();
                    k++;
                    statement.setString(k, name);
                }
                if (con_id > 0) {
                    statement.setInt(k + 1, con_id);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        name = rs.getString(1);
                        String cname = rs.getString(2);
                        String comments = rs.getString(3);
                        DBObject dbo =(DBObject) nmap.get(schema + "." + name);
                        FKContainer table = dbo.getTable();
                        if (table != null) {
                            // Columns that the model does not contain are ignored.
                            FKElement col = (FKElement)table.getElementByName(cname);
                            if (col != null) {
                                col.setCommentInRDBMS(comments);
                            }
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                LOGGER.error(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
    }
    
    public static void processTableComments(Connection con, List selectedObjects, int con_id, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        String incl;
        Map nmap = new HashMap();
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            // Materialized query tables are left out here because processSnapshotComments sets
            // their comments. Unlike the other methods, nmap here maps to the FKContainer rather
            // than the DBObject.
            if (dbo.getTable() != null && (!(dbo.getTable() instanceof Table) || !dbo.getTable().isMaterializedQueryTable())) {
                schema = dbo.getSchema();
                name = dbo.getName();
                nmap.put(schema + "." + name, dbo.getTable());
                List<String> list = tmap.get(schema);
                if (list == null) {
                    list = new ArrayList<String>();
                    tmap.put(schema,list);
                }
                list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
            }
        }
        for (int i = 0; i < schList.size(); i++) {
            schema = schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name,  comments from " + (dbaUser?"dba_tab_comments":"all_tab_comments");
            sql += " where owner = ? and " + incl + " and comments is not null";
            if (con_id > 0) {
                sql += " and ORIGIN_CON_ID = ? ";
            }
            try {
                statement = con.prepareStatement(sql);
                statement.setFetchSize(100);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();
                    k++;
                    statement.setString(k, name);
                }
                if (con_id > 0) {
                    statement.setInt(k + 1, con_id);
                }
                rs = statement.executeQuery();
                while (rs.next()) {
                    name = rs.getString(1);
                    String comments = rs.getString(2);
                    FKContainer table =(FKContainer) nmap.get(schema + "." + name);
                    if (table != null) {
                        table.setCommentInRDBMS(comments);
                    }
                }
                // Closing again in the finally block has no effect, since JDBC makes close on a
                // closed ResultSet a no-op.
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                Closeables.close(rs);
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    

    /**
     * Builds an IN list with inline quoted literals instead of placeholders; quotes inside names
     * go through fixSingleQuoteInName.
     */
    private String getInExpr(List<String> tables, String col) {
        String t, res = "";
        boolean first = true;
        res = col + " in (";
        for (Iterator i = tables.iterator(); i.hasNext();) {
            t = (String) i.next();
            if (first) {
                res += ("'" + StringUtilities.fixSingleQuoteInName(t) + "'");
                first = false;
            } else {
                res += (",'" + StringUtilities.fixSingleQuoteInName(t) + "'");
            }
        }
        res += ")";
        return res;
    }
    
    /**
     * Same grouping as getInParamExpr(int, String, int), but with inline literals. Example: names
     * A, B, C with num=2 give "((col in ('A','B')) OR (col in ('C')))".
     */
    private String getInExpr(List<String> tables, String col, int num) {
        String t, res = "(";
        boolean first = true;
        String cx = "(" + col + " in (";
        res += cx;
        int k = 0;
        int rem = 1;
        for (Iterator i = tables.iterator(); i.hasNext();) {
            t = (String)i.next();
            if (first) {
                res += ("'" + StringUtilities.fixSingleQuoteInName(t) + "'");
                first = false;
            } else {
                res += (",'" + StringUtilities.fixSingleQuoteInName(t) + "'");
            }
            k++;
            rem = k%num;
            if (rem == 0) {
                res += "))";
                if(k < tables.size()) {
                    res += " OR " + cx;
                }    
                first = true;
            }    
        }
        if (rem > 0) res += "))";
        res += ")";
        return res;
    }

    public static String getInParamExpr(int tablesNum, String col) {
        String res = "";
        boolean first = true;

        res = col + " in (";
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += " ? ";
                first = false;
            } else {
                res += ", ? ";
            }
        }
        res += ")";
        return res;
    }
    
    // Splits the placeholders into OR'ed IN lists of at most num entries each
    public static String getInParamExpr(int tablesNum, String col, int num) {
        String res = "(";
        boolean first = true;
        String cx = "(" + col + " in (";
        res += cx;
        int k = 0;
        int rem = 1;
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += " ? ";
                first = false;
            } else {
                res += ", ? ";
            }
            k++;
            rem = k%num;
            if (rem == 0) {
                res += "))";
                if(k < tablesNum) {
                    res += " OR " + cx;
                }    
                first = true;
            }    
        }
        if (rem > 0) res += "))";
        res += ")";
        return res;
    }


    /**
     * Example: tablesNum=2 gives "((?,?),(?,?))"; 0 gives "()". Two parameters are bound per
     * entry.
     */
    public static String getInParamExprTwoNames(int tablesNum) {
        String res = "";
        boolean first = true;

        res = "(";
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += "(?,?)";
                first = false;
            } else {
                res += ",(?,?)";
            }
        }
        res += ")";
        return res;
    }

    /**
     * Splits each "SCHEMA.NAME" entry at the first dot, so the name part may itself contain dots.
     * Entries with no dot, or with a dot in first position, are skipped. Tables and views share
     * one schList.
     */
    private void processObjects(Map<String, List<String>> tmap, Map<String, List<String>> vmap, List<String> schList, List<String> tables, List<String> views) {
        String s,name,schema;
        if (tables != null) {
            for (Iterator<String> objectIterator= tables.iterator() ; objectIterator.hasNext() ;) {
                s = objectIterator.next();
                int ind = s.indexOf('.');
                if (ind > 0) {
                    schema = s.substring(0, ind);
                    name = s.substring(ind + 1);

                    List<String> list = tmap.get(schema);
                    if (list == null) {
                        list = new ArrayList<String>();
                        tmap.put(schema,list);
                    }
                    list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
                }
            }
        }

        if (views != null) {
            for (Iterator<String> objectIterator= views.iterator() ; objectIterator.hasNext() ;) {
                s = objectIterator.next();
                int ind = s.indexOf('.');
                if (ind > 0) {
                    schema = s.substring(0, ind);
                    name = s.substring(ind + 1);

                    List<String> list = vmap.get(schema);
                    if (list == null) {
                        list = new ArrayList<String>();
                        vmap.put(schema,list);
                    }
                    list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
                }
            }
        }
    }

    
       
    /**
     * Builds a snapshot from one materialized view row and does nothing when QUERY is null. The
     * order matters: refresh-group values override the master rollback segment, and the refresh
     * mode block resets Action after the start-date logic has cleared it.
     */
    private void initSnapshot(Connection sqlConnection, ResultSet rs, TableProxyOracle tableProxy, DBObject dbo) throws SQLException {
    	String query = rs.getString("QUERY");
        if (query!=null){    
        	StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();
        	SnapshotOracle sn = storageDesign.getSnapshotSet().createSnapshot();
            sn.setUser(tableProxy.getUser());
            sn.setName(tableProxy.getName());
            sn.setNameHasQuotes(tableProxy.getNameHasQuotes());
            tableProxy.setSnapshot(sn);
            sn.setImplementedTableProxy(tableProxy);
            stampModelObject(sn, dbo.getSchema(), tableProxy.getName());
            ((Table)tableProxy.getObject()).setTypeID("4");
            String updatable = rs.getString("UPDATABLE");//Y/N
            String rollback_seg = rs.getString("MASTER_ROLLBACK_SEG");
            String rewrite = rs.getString("REWRITE_ENABLED");//Y/N
            String refresh_mode = rs.getString("REFRESH_MODE");
            String refresh_method = rs.getString("REFRESH_METHOD");
            String build_mode = rs.getString("BUILD_MODE");
            String no_index = rs.getString("USE_NO_INDEX");
            boolean realTime = false;
            if (storageDesign instanceof StorageDesignOraclev12cR2) {
            	String rt = rs.getString("ON_QUERY_COMPUTATION");
            	if ("Y".equalsIgnoreCase(rt)) {
            		realTime = true;
            	}
            }
            String trustedConstraints = rs.getString("UNKNOWN_TRUSTED_FD");
            Table table = (Table)tableProxy.getObject();
            
            if (table != null){
	            table.setMaterializedQueryTable(true);
	            table.setUserDefinedSQL(query);
	            table.setSnapshot(sn);
	            // A materialized view without a primary key has an index on M_ROW$$. When that
	            // index is found, it is removed from the model and the snapshot is marked WITH
	            // ROWID. Every key is cast to Index here.
	            if (table.getPK()==null){
	            	KeyObject[] keys = table.getKeys();
    	            KeyObject key = null;
    	            for (int k=0;k<keys.length; k++){
    	            	Index ind = (Index) keys[k];
    	            	if (!"".equals(ind.getIndexExpression())){
    	            		if ("M_ROW$$".equalsIgnoreCase(ind.getIndexExpression().trim())){
    	            			key = keys[k];
    	            			break;
    	            		}
    	            	} 
	            	}
    	            if (key != null){ 
	            		sn.setWith("ROWID");
	            		key.remove();
	            	}
	            }
            }
            // Only an exact "N" means not updatable. Null, lowercase or any other value gives YES.
            if ("N".equals(updatable))
            	sn.setForUpdate("NO");
            else
            	sn.setForUpdate("YES");
            
            // Only 10g-derived snapshots take a using-constraint setting. Anything other than "Y",
            // including null, maps to ENFORCED.
            if (sn instanceof SnapshotOraclev10g){
            	if ("Y".equals(trustedConstraints))
            		((SnapshotOraclev10g)sn).setUsingConstraint(SnapshotOraclev10g.TRUSTED);
            	else
            		((SnapshotOraclev10g)sn).setUsingConstraint(SnapshotOraclev10g.ENFORCED);
            }
            
            // The master rollback segment is set first. A non-empty segment from the refresh group
            // below replaces it as LOCAL.
            if ((rollback_seg != null) && (!"".equals(rollback_seg))){
            	sn.setDefaultSegment("NO");
            	sn.setSegmentType("MASTER");
            	sn.setRollbackSegmentName(rollback_seg);
            }
            
            if (rb_st == null) {
            	String view_name = dbaUser ? "sys.dba_refresh":"sys.all_refresh";
            	String sql = "select rollback_seg, to_char(next_date,'YYYY-MM-DD'), INTERVAL from "+view_name+" where rowner = ? and rname = ?";
        		rb_st = sqlConnection.prepareStatement(sql);
        	}

            // Looks up the refresh group by the object's own schema and name. Only the first
            // matching row is read.
            rb_st.setString(1, dbo.getSchema());
            rb_st.setString(2, dbo.getName());
        	try (ResultSet rsr = rb_st.executeQuery();){
                if (rsr != null){
                	if (rsr.next()) {
                		rollback_seg = rsr.getString(1);
                		String startDate = rsr.getString(2);
                		String interval = rsr.getString(3);
                		if ((rollback_seg != null) && (!rollback_seg.isEmpty())){
                        	sn.setDefaultSegment("NO");
                        	sn.setSegmentType("LOCAL");
                        	sn.setRollbackSegmentName(rollback_seg);
                    	}
                		// The date is read as YYYY-MM-DD and wrapped back into a TO_DATE
                		// expression with the same mask. A null date gives an empty string.
                		sn.setStartDate(startDate!=null?"TO_DATE('"+startDate+"','YYYY-MM-DD')":"");
                		sn.setNextDate(interval!=null?interval.trim():"");
                		// if StartDate or Interval is set then Action should be empty
                		if ((startDate!=null && !startDate.isEmpty()) || (interval!=null && !interval.isEmpty())) {
                			sn.setAction("");
                		}
                		
                	}
                	
                }
        	}	
            
            // Only "N", in any case, disables query rewrite. Null enables it.
            if ("N".equalsIgnoreCase(rewrite))
            	sn.setQueryRewrite("DISABLE");
            else
            	sn.setQueryRewrite("ENABLE");
            
            // USE_NO_INDEX is inverted: "N" means an index is used, so UseIndex becomes YES.
            if ("N".equals(no_index))
            	sn.setUseIndex("YES");
            else
            	sn.setUseIndex("NO");
            
            // Assumes a 12cR2 storage design always creates a snapshot of the v10g class.
            if (storageDesign instanceof StorageDesignOraclev12cR2) {
            	((SnapshotOraclev10g)sn).setOnQueryComputation(realTime);
            }

            // Any mode other than NEVER is written as an action. For example, a refresh mode of
            // DEMAND gives "ON DEMAND". This runs after the start-date check, so it sets Action
            // again even when that check cleared it.
            if ("NEVER".equalsIgnoreCase(refresh_mode))
            	sn.setRefresh("NEVER");
            else{
            	sn.setRefresh("YES");
            	sn.setRefreshType(refresh_method);
            	sn.setAction("ON "+refresh_mode);
            }
            // For a prebuilt table, the link is reversed: the proxy drops its snapshot, and the
            // snapshot points to the proxy as its prebuilt table. Build and storage clauses are
            // copied only in the other branch.
            if (build_mode.equalsIgnoreCase("PREBUILT")){
            	table.setOnPrebuiltTable(true);
            	tableProxy.setSnapshot(null);
            	sn.setOnPrebuildTable(tableProxy);
            }
            else {
            	sn.setBuild(build_mode);
            	sn.setTablespace(tableProxy.getTableSpace());
            	sn.setParalelClause(tableProxy.getParallel());
            	sn.setCache(tableProxy.getCache());
            	try {
            		// A degree that is not a plain integer leaves the snapshot's degree unchanged.
            		sn.setDegree(Integer.parseInt(tableProxy.getDegree()));
            	}catch(NumberFormatException nfe) {}
            }
            // The registered refresh method is looked up only for snapshots not on a prebuilt
            // table.
            if (sn.getOnPrebuildTable() == null ){
            	if(reg_mview_statement==null){
	                StringBuffer buffer = new StringBuffer();
	                buffer.append("SELECT").append(' ').append("REFRESH_METHOD").append(' ');
	                buffer.append("FROM").append(' ').append(dbaUser ? "dba_registered_mviews" : "all_registered_mviews").append(' ');
	                buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
	                buffer.append("AND").append(' ').append("NAME").append('=').append('?');
	
	                reg_mview_statement = sqlConnection.prepareStatement(buffer.toString());
	            }
	            addRefreshMethod(reg_mview_statement, dbo.getSchema(), sn);
            }
            
            if(mview_comments==null){
            	String sql = "select comments from "+(dbaUser?"dba_mview_comments":"all_mview_comments")+" where owner = ? and mview_name = ?";
                mview_comments = sqlConnection.prepareStatement(sql);
            }
            mview_comments.setString(1, dbo.getSchema());
            mview_comments.setString(2, dbo.getName());
            try (ResultSet rsc = mview_comments.executeQuery();){
                if (rsc != null){
                    // If several comment rows come back, the last one wins.
                    while(rsc.next()){
                    	String comments = rsc.getString(1);
                    	table.setCommentInRDBMS(comments);
                    }
                    rsc.close();
               }
            }
        }
    }

    /**
     * Add refresh method(Primary key or  Row id) and processing state to the snapshot.
     * @param owner
     * @param snapshot
     */
    private void addRefreshMethod(PreparedStatement reg_mview_statement, String owner, SnapshotOracle snapshot) throws SQLException {
        // Reads the registered refresh method and records whether any row was found. The last
        // row's value wins. An error is logged, not thrown, and the flag keeps whatever value it
        // had reached.
        ResultSet rs = null;
        boolean processed = false;
        try {
        	reg_mview_statement.setString(1, owner);
        	reg_mview_statement.setString(2, snapshot.getName());
            rs = reg_mview_statement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                	processed = true;
                    String refreshMethod = rs.getString("REFRESH_METHOD");
                    if (refreshMethod != null) {
                        if (refreshMethod.equalsIgnoreCase("PRIMARY KEY")) {
                            snapshot.setWith("PRIMARY KEY");
                        } else if (refreshMethod.equalsIgnoreCase("ROWID")) {
                            snapshot.setWith("ROWID");
                        }
                    }
                }
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.error("MOHTableOracle.addRefreshMethod():" , e);
        } finally {
            Closeables.close(rs);
        }
        snapshot.setRefreshQueryProcessed(processed);
        // With no registration row, a snapshot whose implemented table has a primary key falls
        // back to WITH ROWID.
        if (!processed) {
        	TableProxyOracle tp = snapshot.getImplementedTable();
        	if (tp != null) {
	        	ContainerWithKeyObject cont = (ContainerWithKeyObject) tp.getObject();
	        	if (cont.getPK() != null) {
	        		snapshot.setWith("ROWID");
	        	}
        	}
        }
    }

	/**
	 * Reads spatial metadata for each non-external table. One statement is shared across all
	 * tables and closed once at the end.
	 */
	private void initSpatialTable(Connection sqlConnection, List dbos) throws SQLException {
        // reads spatial column metadata
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');    //$NON-NLS-1$
        buffer.append("TABLE_NAME").append(',');
        buffer.append("COLUMN_NAME").append(',');
        buffer.append("DIMINFO").append(',');
        buffer.append("SRID").append(' ');
        buffer.append("FROM").append(' ').append("all_sdo_geom_metadata").append(' ');  //$NON-NLS-1$
        buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');  //$NON-NLS-1$
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');
        String sql = buffer.toString();
        PreparedStatement statement = null;
        try {
        Iterator it = dbos.iterator();
        while (it.hasNext()){
        DBObject dbo = (DBObject) it.next();
            if(!dbo.externalTable &&  dbo.getTable()!=null){
                Table table = dbo.getTable();
                // The dictionary is queried for every table when spatial properties are requested.
                // Otherwise it is queried only for tables with a column that looks like
                // SDO_GEOMETRY.
                boolean doQuery = getDbmeHandler().isSpatialProperties();
                if (!doQuery) {
	                Iterator colIt = table.getElementsCollection().iterator();
	                while (colIt.hasNext()){
	                    Column column = (Column)colIt.next();
	                    String type = column.getNativeDataType();
	                    StructuredType colStructType = column.getStructuredType();
	                    if ((colStructType != null) && (column.getUse()==3)){// 3-spatial column
	    	                	if (colStructType.getName().equals("SDO_GEOMETRY")){
	    	                		doQuery = true;
	    	                		break;
	    	                	}
	                    }
	                    // When scanning for used structured types, only the structured-type check
	                    // above counts and the native type name is ignored.
	                    if (getDesign().getSettings().isScanForUsedStructuredTypes()) {
	                    	continue;
	                    }
	                    
	                    if (type == null) {
	                    	continue;
	                    }
	                    
	                    if ("MDSYS.SDO_GEOMETRY".equals(type)) {
	                    	doQuery = true;
	                    	break;
	                    }
	                   
	                    if ("SDO_GEOMETRY".equals(type)) {
	                    	doQuery = true;
	                    	break;
	                    }
	               }
                }
               if (doQuery) {
            	String ownerName = dbo.getSchema();
		           ResultSet rs = null;
		           try {
		           	if(statement==null){
		           		statement = sqlConnection.prepareStatement(sql);
		           	}
		        	// Owner and table name are compared in upper case.
		        	statement.setString(1, ownerName.toUpperCase());
		        	statement.setString(2, table.getName().toUpperCase());
		            rs = statement.executeQuery();
		            if (rs != null){
		                while(rs.next()){
		                    String table_name = rs.getString("TABLE_NAME");
		                    String column_name = rs.getString("COLUMN_NAME");                    
		                    if (!table_name.equals("")){
		                        table.setSpatialTable(true);
		                        SpatialColumnDefObject spaObject = new SpatialColumnDefObject(table);
		                        table.addSpatialDefinition(spaObject);
		                        // fetch TableDimension array
		                        Array diminfo = (Array)rs.getObject("DIMINFO");
		                        Object[] objects = (Object[]) diminfo.getArray();
		                        SpatialColumnDefObject.TableDimension dimension;
		                        for (int i = 0; i < objects.length; i++){
		                            Struct str = (Struct)objects[i];
		                            Object[] elems = str.getAttributes();
		                            dimension = spaObject.new TableDimension();
		                            // Attributes are read by position: name, lower bound, upper
		                            // bound, tolerance.
		                            dimension.setName(elems[0].toString());
		                            dimension.setLowBoundary(elems[1].toString());
		                            dimension.setUpperBoundary(elems[2].toString());
		                            dimension.setTolerance(elems[3].toString());
		                        }
		                        diminfo.free();
		                        String srid = rs.getString("SRID");
		                        if (srid!=null){
		                           spaObject.setSystemID(srid);
		                        }
		                        // fetch SpatialColumn
		                        Column column = (Column)table.getElementByName(column_name);
		                        if (column!=null){
		                            spaObject.setSpatialColumn(column);
		                        }else{
		                            spaObject.setFunction(true);
		                            spaObject.setFuncExpression(column_name);
		                        }
		                    }                 
		                }
		                rs.close();
		            }
		        }catch (Exception e) {
		            LOGGER.error("MOHTableOracle.initSpatialTable():" , e);
		        } finally {
		            Closeables.close(rs);
		        }      
               }
            }
        }
        } finally {
        	Closeables.close(statement);
        }
    }


	/**
	 * The long name is recorded as owner.type even when the type is not in the proxy set, so it
	 * can be resolved later by name. The OID counts as the primary key only for USER-DEFINED.
	 */
	private void initObjectType(Table table, String typeOwner, String typeName, String objectIDType, DBObject dbo) {
        if (typeName != null){
            StructuredTypeProxy stp = ((StructuredTypeProxySetOracle)getStorageDesign().getStructuredTypeProxySet()).getByLongName(typeName, typeOwner);
            if (stp != null && stp.getStructuredType() != null) {
                table.setBasedOnStructuredType(stp.getStructuredType());
                table.setBasedOnStructuredTypeLongName(typeOwner + "."+typeName);
            } else {
                table.setBasedOnStructuredTypeLongName(typeOwner + "."+typeName);
            }
            table.setOidIsPK("USER-DEFINED".equals(objectIDType));
            if (typeName.equalsIgnoreCase("XMLTYPE")){
	        	containsXMLTypeTables = true;
	        }  
		}
	}
	
	/**
	 * Reads XML table storage options for tables based on XMLTYPE. The ANYSCHEMA and NONSCHEMA
	 * columns are selected only for 11g designs.
	 */
	protected void initXMLTypeTables(Connection sqlConnection, List dbos)
    throws Exception {
        boolean oraclev11g = getStorageDesign() instanceof StorageDesignOraclev11g;
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("XMLSCHEMA").append(',');
        buffer.append("ELEMENT_NAME").append(',');
        buffer.append("STORAGE_TYPE");
        if (oraclev11g ){
        	buffer.append(',');
        	buffer.append("ANYSCHEMA").append(',');
        	buffer.append("NONSCHEMA");
        }
        buffer.append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_xml_tables" : "all_xml_tables").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("TABLE_NAME").append('=').append('?').append(' ');
        String sql = buffer.toString();
        PreparedStatement statement = null;
        try {
	        Iterator it = dbos.iterator();
	        while (it.hasNext()) {
	            DBObject dbo = (DBObject)it.next();
	            if(dbo.externalTable)
	                continue;
	            Table table = dbo.getTable();
	            // Only tables based on a structured type are considered.
	            if(!table.isBST())
	                continue;
	            StructuredType basedOnType = table.getBasedOnStructuredType();
	            String basedOnTypeName;
	            if(basedOnType != null)
	            {
	                basedOnTypeName = basedOnType.getName();
	            } else
	            {
	                String basedOnTypeLongName = table.getBasedOnStructuredTypeLongName();
	                // Takes the part after the first dot, so "SYS.XMLTYPE" gives "XMLTYPE".
	                // Without a dot, indexOf returns -1 and the whole name is kept.
	                basedOnTypeName = basedOnTypeLongName.substring(basedOnTypeLongName.indexOf('.') + 1);
	            }
	            if(!basedOnTypeName.equalsIgnoreCase("XMLTYPE"))
	                continue;
	            TableProxyOracle tableProxy = (TableProxyOracle)getStorageDesign().getTableProxySet().getProxy(table.getObjectID());
	            if(tableProxy == null)
	                continue;
	            ResultSet rs = null;
	            try{
		            if(statement==null){
		        		statement = sqlConnection.prepareStatement(sql);
		        	}
		            statement.setString(1, dbo.getSchema());
		            statement.setString(2, table.getName());
		            rs = statement.executeQuery();
		            if(rs != null)
		            {
		                // Only the first row is used.
		                if(rs.next())
		                {
		                    String xmlSchema = rs.getString("XMLSCHEMA");
		                    String xmlElementName = rs.getString("ELEMENT_NAME");
		                    String xmlStorageType = rs.getString("STORAGE_TYPE");
		                    String anySchema = null;
		                    String nonSchema = null;
		                    if (oraclev11g){
		                    	anySchema = rs.getString("ANYSCHEMA");
		                    	nonSchema = rs.getString("NONSCHEMA");
		                    }
		                    if(xmlSchema != null)
		                        tableProxy.setXmlSchemaUrl(xmlSchema);
		                    if(xmlElementName != null)
		                        tableProxy.setXmlSchemaElement(xmlElementName);
		                    if(xmlStorageType != null)
		                    {
		                        // Dictionary values are mapped to DDL wording: BINARY becomes
		                        // "BINARY XML" and OBJECT-RELATIONAL becomes "OBJECT RELATIONAL".
		                        // Other values pass through unchanged.
		                        if(xmlStorageType.equals("BINARY"))
		                            xmlStorageType = "BINARY XML";
		                        else
		                        if(xmlStorageType.equals("OBJECT-RELATIONAL"))
		                            xmlStorageType = "OBJECT RELATIONAL";
		                        tableProxy.setStoreAs(xmlStorageType);
		                    }
		                    // Non-null only for 11g designs, which is what makes the v11g cast
		                    // hold.
		                    if(anySchema != null)
		                    	((TableProxyOraclev11g)tableProxy).setAllowAnySchema(anySchema);
		                    if(nonSchema != null)
		                    	((TableProxyOraclev11g)tableProxy).setAllowNonSchema(nonSchema);
		                }
		                rs.close();
		            }
	            }catch (Exception e) {
	                LOGGER.error("MOHTableOraclev9i.initXMLTypeTables():", e);
	            } finally {
	                Closeables.close(rs);
	            } 
	        }
        } finally {
        	Closeables.close(statement);
        } 
    }
	
	/**
	 * Identifies a primary or unique key by owner and name, with its table and column list.
	 */
	public static class PK_UK_helper{
    	public String owner;
    	public String name;
    	public String tname;
    	public String columns;
    	KeyObject index;
    	public boolean onView = false;
    	KeyObject relatedIndex = null;
    	
    	public PK_UK_helper(KeyObject index) {
    		this(index, null);
    	}
    	
    	public PK_UK_helper(KeyObject index, KeyObject relatedIndex) {
    		this.index = index;
    		this.relatedIndex = relatedIndex;
    		name = index.getName();
    		tname = index.getContainerObject().getName();
    		owner = index.getContainerObject().getSchema();
    		StorageDesign sd = ((RelationalDesign)index.getDesignPart()).getStorageDesign();
    		columns = index.getColumnsAsString(sd);
    		// When a related index is given, its columns replace the key's own.
    		if (relatedIndex != null) {
    			// it is pointing to actual columns
    			columns = relatedIndex.getColumnsAsString(sd);
    		}
    	}
    	
    	/**
    	 * Built from names only. The index and columns stay null.
    	 */
    	public PK_UK_helper(String owner, String tname, String pkName) {
    		this.owner = owner;
			this.tname = tname;
			this.name = pkName;
		}

		public String toString(){
    		return owner+"."+name;
    	}
    	/**
    	 * For example, owner HR and name EMP_PK give "HR.EMP_PK".
    	 */
    	public String getID() {
    		return owner+"."+name;
    	}
    }

	/**
	 * One foreign key row from the constraints view. Where the constraint column map is at hand,
	 * columns is filled from it when the row is read; otherwise columns stays empty until
	 * initConstraintColumns fills it, in constraint POSITION order. status, deferrable, deferred
	 * and validated must be non-null when createFKeys reaches the proxy step, since equals is
	 * called on them; rely may be null.
	 */
	public static class FKTemp {
		public String name;
		public String UK_Owner;
		public String UK_Name;
		public String delete_rule;
		public List<String> columns = new ArrayList<String>();
		public Table table;
		public TableView view;
		public String status;
		public String deferrable;
		public String deferred;
		public String validated;
		public String rely;
		public String tname;
		// fk owner
		public String owner;
		public boolean onView = false;
		public PK_UK_helper hlp;
	}
	
	/**
	 * Holds a primary, unique or check constraint until its columns are loaded: one entry per
	 * constraint, collected in clist and handed to initConstraintColumns together with the key
	 * index chosen for it. When key is null, the column names are kept in columns instead of being
	 * applied to a key.
	 */
	static class ConstrHelper {
		String owner;
		String tableName;
		String cname;
		KeyObject key;
		Table table;
		TableProxyOracle tableProxy;
		List<String> columns;
		String deferred;
		String status;
		String deferrable;
		String validated;
		String condition;
	}
	
	public static List<FKTemp> getFKDefinitionsForPK_UK(Connection conn, Map<String, PK_UK_helper> keysMap, boolean dbaUser) {
		String sql =
				"SELECT\n" + 
				"    owner,\n" + 
				"    constraint_name,\n" + 
				"    table_name,\n" + 
				"    r_owner,\n" + 
				"    r_constraint_name,\n" + 
				"    delete_rule,\n" + 
				"    status,\n" + 
				"    deferrable,\n" + 
				"    deferred,\n" + 
				"    validated,\n" + 
				"    rely,\n" + 
				"    view_related\n" + 
				"FROM\n" +
				(dbaUser?"   sys.dba_constraints\n":"   sys.all_constraints\n") + 
				"    where constraint_type = 'R'\n";

		
		List<FKTemp> list = null;
		// One OR'ed (r_owner, r_constraint_name) pair is added per key, and the bind loop below
		// must walk the same number of entries.
		for(int i = 0; i < keysMap.size(); i++) {
			if(i == 0) {
				sql += " and ( ";
				sql += "(r_owner = ? and r_constraint_name =?)";
			} else {
				sql += " or (r_owner = ? and r_constraint_name =?)";
			}
		}				
		sql += " )";
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			int k = 1;
			for(PK_UK_helper hlp: keysMap.values()) {					
				ps.setString(k, hlp.owner);
				ps.setString(k+1, hlp.name);
				// Each key takes two placeholders, so pair n binds owner at 2n-1 and name at 2n,
				// in the same order as keysMap.values().
				k++;k++;
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs != null) {
					while(rs.next()) {
						FKTemp fk = new FKTemp();
						// The list is created only on the first row, so null afterwards means the
						// query produced no rows.
						if(list == null) {
							list = new ArrayList<FKTemp>();
						}
						list.add(fk);
						fk.owner = rs.getString(1);
						fk.name = rs.getString(2); 
						fk.tname =  rs.getString(3);
						fk.UK_Owner = rs.getString(4);
						fk.UK_Name = rs.getString(5);
						fk.delete_rule = rs.getString(6);
						fk.status = rs.getString(7);
						fk.deferrable = rs.getString(8);
						fk.deferred = rs.getString(9);
						fk.validated = rs.getString(10);
						fk.rely = rs.getString(11);
						// Any non-null view_related value marks the constraint as defined on a
						// view.
						fk.onView = rs.getString(12)!=null;
						// keysMap has to be keyed as "owner.name" for the match to succeed,
						// otherwise hlp stays null.
						fk.hlp = keysMap.get(fk.UK_Owner+"."+fk.UK_Name);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
		}
		if(list == null) {
			// No rows means processFKColomns is never called, and callers get the shared empty
			// list.
			return Collections.EMPTY_LIST;
		}
		processFKColomns(conn, list, dbaUser);
		return list;
	}
	
	public String getKey_Providers(Connection conn, String schema) {
		String res = "{\"items\":[";
		PreparedStatement statement = null; 
		ResultSet rs = null;
		try {
			if (statement == null) {
				String sql = "select distinct  table_name,view_related \r\n";
				sql += " from "  + (dbaUser?"dba_constraints":"all_constraints") + " \r\n" ; 
				// Names starting with BIN are left out, and DISTINCT gives one entry per table
				// even when it has several keys.
				sql += " where owner = ? and constraint_type in ('P','U') and not (table_name like 'BIN%')\r\n order by table_name";

				statement = conn.prepareStatement(sql);
			}
			statement.setString(1, schema);
			rs = statement.executeQuery();
			if (rs != null) {
				boolean first =  true;
				try {
					while (rs.next()) {
						String name = rs.getString(1);
						String view_rel = rs.getString(2);
						
						if(first) {
							first = false;
						} else {
							res += ",";
						}
						res += "{\"schema\":\"" + schema + "\",";
						res += "\"name\":\"" + name + "\",";
						String type ="TABLE"; 
						// A non-empty view_related marks the key owner as a VIEW, and all others
						// are reported as TABLE.
						if(view_rel != null && !view_rel.isEmpty()) {
							type="VIEW";
						}
						res += "\"type\":\"" + type + "\"}";
					}
				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getMViews() - rs.next():", e);
				}
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.getMViews():", e);
		} finally {
			Closeables.close(rs);
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getMViews():", e);
				}
			}
		}
		// The closing "]}" is appended even after an error, so the caller gets {"items":[...]}
		// holding the rows read before it.
		res += "]}";
		return res;
	}

	public String getKey_Provider(Connection conn, String schema, String name) {
		String res = "{";
		PreparedStatement statement = null; 
		getDesign().getSettings();
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			if (statement == null) {
				String sql = "select a.constraint_name, column_name \n";
				sql += " from " + (dbaUser?"dba_constraints":"all_constraints") + " a, "  + (dbaUser?"dba_cons_columns":"all_cons_columns") + " b \n" ;
				sql += " where a.owner = ? and a.table_name = ? and  constraint_type in ('P','U') \n and ";
				// Rows of one constraint arrive together, ordered by position, which the grouping
				// on cur relies on.
				sql += "a.owner = b.owner and a.table_name = b.table_name and a.constraint_name = b.constraint_name \n order by constraint_name, position";
				statement = conn.prepareStatement(sql);
			}
			statement.setString(1, schema);
			statement.setString(2, name);
			rs = statement.executeQuery();
			if (rs != null) {
				String cur = "";
				boolean first = true;
				boolean cfirst = true;
				res += "\"schema\":\"" + schema + "\",";
				res += "\"name\":\"" + name + "\",";
				res += "\"keys\": [";
				int count = 0;
				try {
					while (rs.next()) {
						String cname = rs.getString(1);
						String column = rs.getString(2);
						
						// A new constraint name closes the previous group and opens a new
						// {"constraint":..,"columns":[ object.
						if(!cur.equals(cname)) {
							cfirst = true;
							cur = cname;
							if(first) {
								first = false;
							} else {
								res += "]},";
							}
							res += "{\"constraint\":\"" + cname + "\",";
							res += "\"columns\":[";
						}
						if(cfirst) {
							cfirst = false;
						} else {
							res += ",";
						}
						res += "\"" + column + "\"";
						count++;
					}
					// Closes the last columns array and key object, then the keys array, e.g.
					// {"schema":"S","name":"T","keys":
					// [{"constraint":"PK1","columns":["A","B"]}]}.
					if(count > 0) {
						res += "]}]";
					} else {
						res += "]";
					}

				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getKey_Provider() - rs.next():", e);
				}
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.getMViews():", e);
		} finally {
			Closeables.close(rs, statement);
		}
		res += "}";
		return res;
	}
	
	private void initConstraintColumns(Connection sqlConnection, List dbos, Map ukMap, List<FKTemp> fkTempList, List<ConstrHelper> clist) {
		if(fkTempList.size() > 0 || clist.size() > 0) {
			Map<String, List<String>> tmap = new HashMap<String, List<String>>();
			List<String> schList = new ArrayList<String>();
			Map<String, Object> nmap = new HashMap<String, Object>();
			Map<String, List<String>> cmap = new HashMap<String, List<String>>();
			for(FKTemp ft: fkTempList) {
				String schema = ft.owner;
				String name = ft.name;
				nmap.put(schema+"."+name, ft);
				List<String> list = tmap.get(schema);
				if(list == null) {
					list = new ArrayList<String>();
					tmap.put(schema, list);
				}
				list.add(name);
				if(!schList.contains(schema)) {
					schList.add(schema);
				}
			}
			for(ConstrHelper ft: clist) {
				String schema = ft.owner;
				String name = ft.cname;
				// An FK with the same "owner.name" gets replaced here, because the ConstrHelper is
				// put into nmap later.
				nmap.put(schema+"."+name, ft);
				List<String> list = tmap.get(schema);
				if(list == null) {
					list = new ArrayList<String>();
					tmap.put(schema, list);
				}

				list.add(name);
				if(!schList.contains(schema)) {
					schList.add(schema);
				}
			}
			
			
			for(String schema: schList) {
				// only this schema's constraint columns are applied in this pass
				cmap.clear();
				List<String> list = tmap.get(schema);
				String incl;
				// Above 990 names the single IN list would come close to Oracle's 1000-expression
				// limit, so the overload with 600 is used instead.
				if(list.size() > 990) {
					incl = getInParamExpr(list.size(), "CONSTRAINT_NAME", 600);
				} else {
					incl = getInParamExpr(list.size(), "CONSTRAINT_NAME");
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("SELECT").append(' ');
				buffer.append("OWNER").append(',');
				buffer.append("CONSTRAINT_NAME").append(',');
				buffer.append("COLUMN_NAME").append(' ');
				buffer.append("FROM").append(' ').
				append(dbaUser?"dba_cons_columns":"all_cons_columns").append(' ');
				buffer.append("WHERE").append(' ');

				buffer.append("OWNER").append('=').append('?').append(' ');
				buffer.append(" and " + incl).append(' ');
				
				// Ordering by POSITION keeps each key's columns in their declared order.
				buffer.append("ORDER BY").append(' ').append("OWNER").append(',').append("CONSTRAINT_NAME").append(',').append("POSITION");

				String ncol_sql = buffer.toString();
				PreparedStatement ncol_st = null;
				ResultSet nrs = null;
				try {
					ncol_st = sqlConnection.prepareStatement(ncol_sql);
					ncol_st.setFetchSize(100);
					ncol_st.setString(1, schema);
					int k = 1;
					for(String tname: list) {
						// Index 1 holds the owner, so constraint names bind from 2 up to
						// list.size()+1.
						k++;
						ncol_st.setString(k, tname);
					}
					nrs = ncol_st.executeQuery();
					if(nrs != null) {
						String temp = "";
						while (nrs.next()) {
							String owner = nrs.getString(1);
							String cname = nrs.getString(2);
							String colName = Token.removeQuotes(nrs.getString(3));

							String lname = owner+"."+cname;
						    
							// Uses the same "owner.name" key as nmap, so each column group finds
							// its FKTemp or ConstrHelper.
							List cols = cmap.get(lname);
							if(cols == null) {
								cols = new ArrayList();
								cmap.put(lname, cols);
							}
							cols.add(colName);
						}
						nrs.close();
					}

					for(Map.Entry<String, List<String>> entry: cmap.entrySet()) {
						Object obj = nmap.get(entry.getKey());
						if(obj instanceof FKTemp) {
							((FKTemp) obj).columns.addAll(entry.getValue());
						} else if(obj instanceof ConstrHelper) {
							ConstrHelper ch = ((ConstrHelper) obj);
							FKContainer table = (FKContainer) ch.key.getContainerWithKeyObject();
							if(table != null) {
								// When the columns are rejected, the table is recorded in ukMap
								// under "owner.name" and the key is removed from it.
								boolean valid = initPK_UK_Columns(ch.key, entry.getValue(), ch.cname);
								if(!valid) {
									ukMap.put(entry.getKey(), table);
									ch.key.remove();
								}
							}							
						}
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initUK_PK_FK_CHECK_Constraints():", e);
				} finally {
					if(nrs != null) {
						try {
							nrs.close();
						} catch (SQLException e) {
						}
					}
					if(ncol_st != null) {
						try {
							ncol_st.close();
						} catch (SQLException e) {
						}
					}
				}
			}
		}
	}

    /**
     * For each schema, reads the P, U and R constraints of the tables in dbos. Foreign keys go to
     * fkTempList, and primary and unique keys are mapped to model indexes in ukMap.
     */
    private void initUK_PK_FK_Constraints(Connection sqlConnection, List dbos, Map ukMap, List fkTempList) throws Exception {
        StorageDesignOracle storage = (StorageDesignOracle) getStorageDesign();

        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("CONSTRAINT_NAME").append(',');
        buffer.append("COLUMN_NAME").append(' ');
        buffer.append("FROM").append(' ').append(dbaUser ? "dba_cons_columns" : "all_cons_columns").append(' ');
        buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ').append("CONSTRAINT_NAME").append(',').append("POSITION").append(',').append("COLUMN_NAME");
        String ncol_sql = buffer.toString();
        PreparedStatement ncol_st = null;

        Map map = new TreeMap();
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();

        List<ConstrHelper> clist = new ArrayList<ConstrHelper>(); 

        PreparedStatement statement = null;
        ResultSet rs = null;

        List<String> tlist;
        Map nmap = new HashMap<String, Table>();
        // Fills schList with the schemas, tmap with each schema's table names, and nmap with the
        // objects keyed by schema and table name.
        prepareNameMaps(schList, tmap, nmap, dbos);

		for (String schema: schList)
		{
          tlist = tmap.get(schema);

          String incl;
          // Oracle allows at most 1000 expressions in one IN list, so lists longer than 990 names
          // use the overload that takes 600 as a third argument.
          if (tlist.size() > 990) {
            incl = getInParamExpr(tlist.size(), "table_name", 600); 
          }
          else {
            incl = getInParamExpr(tlist.size(), "table_name"); 
          }
        
          Table temp = null;
		  statement = null;
		  buffer = new StringBuffer();
		  buffer.append("SELECT").append(' ');
		  buffer.append("TABLE_NAME").append(',').append(' ');
		  buffer.append("CONSTRAINT_NAME").append(',').append(' ');
		  buffer.append("CONSTRAINT_TYPE").append(',').append(' ');
		  buffer.append("DEFERRED").append(',').append(' ');
		  buffer.append("STATUS").append(',').append(' ');
		  buffer.append("DEFERRABLE").append(',').append(' ');
		  buffer.append("VALIDATED").append(',').append(' ');
		  if (storage instanceof StorageDesignOraclev12c) {
		  }
		  buffer.append("R_OWNER").append(',').append(' ');
		  buffer.append("R_CONSTRAINT_NAME").append(',').append(' ');
		  buffer.append("DELETE_RULE").append(',').append(' ');
		  buffer.append("INDEX_NAME").append(',').append(' ');
		  buffer.append("GENERATED").append(',').append(' ');
		  buffer.append("RELY").append(' ');
		  buffer.append("FROM").append(' ').append(dbaUser ? "dba_constraints" : "all_constraints").append(' ');
		  buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
		  buffer.append("AND").append(' ').append("CONSTRAINT_TYPE").append(' ').append("IN").append(' ').append('(').append("'P','U','R'").append(')').append(' ');
		  buffer.append("AND").append(' ').append(incl);
		  buffer.append("ORDER BY").append(' ').append("CONSTRAINT_NAME");
		  String sql = buffer.toString();

		  boolean first = true;
		  int uk_count = 0;
		  String ownerName = schema;
          rs = null;
          // Any exception ends the rows of this schema. It is logged and the loop goes on with the
          // next schema, and constraints already added to fkTempList, clist and ukMap stay there.
          try
          {
            statement = sqlConnection.prepareStatement(sql);
            statement.setFetchSize(100);
            // Parameter 1 is the owner, and parameters 2 to n+1 are the table names in tlist
            // order. For example, three tables bind at indexes 2, 3 and 4. incl must therefore
            // hold exactly tlist.size() placeholders.
            statement.setString(1, ownerName);
            int k = 1;
            for (String tname: tlist) {
              k++;
              statement.setString(k, tname);
            }
            rs = statement.executeQuery();
            first = true;
            if (rs != null)
            {
              while( rs.next() )
              {
                String t_name = rs.getString(1);

                // nmap is keyed as schema + "." + table name, as filled by prepareNameMaps. The
                // query is limited to the names in tlist, so each row is expected to find its
                // DBObject here.
                DBObject dbo = (DBObject) nmap.get(schema + "." + t_name);
				Table table = dbo.getTable();
				TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
                if (table != temp)
                {
                  first = true;
                  temp = table;
                  uk_count = 0;
                }
                
                String constrName = rs.getString("CONSTRAINT_NAME") ;
                String constrType = rs.getString("CONSTRAINT_TYPE") ;
                String deferred = rs.getString("DEFERRED") ;
                String status = rs.getString("STATUS") ;
                
                String deferrable = rs.getString("DEFERRABLE") ;
                String validated = rs.getString("VALIDATED") ;
        		String rely = rs.getString("RELY");
        		
                // Foreign key rows are only recorded here, with the referenced owner and
                // constraint name. They skip all index handling below.
                if ("R".equalsIgnoreCase(constrType) ) {

                	 FKTemp fktemp = new FKTemp();
                     fkTempList.add(fktemp);

                	fktemp.owner = ownerName;
                	fktemp.name = constrName;
                	fktemp.UK_Owner = rs.getString("R_OWNER") ;
                	fktemp.UK_Name = rs.getString("R_CONSTRAINT_NAME") ;
                	fktemp.delete_rule = rs.getString("DELETE_RULE") ;
                	fktemp.table = dbo.getTable();
                	
                    initFK_Columns(map, constrName, fktemp.columns);

                	fktemp.deferred = deferred;
                	fktemp.status = status;
                	fktemp.deferrable = deferrable;
                	fktemp.validated = validated;
                	fktemp.rely = rely;
	                continue;
                }
                ConstrHelper ch = new ConstrHelper();
			    ch.owner = schema;
			    ch.cname = constrName;
			    clist.add(ch);


                String ind_name = rs.getString("INDEX_NAME") ;
                String generated = rs.getString("GENERATED");

                Index index = null;
                Index supportInd = null;
                // The supporting index is picked by who named it. For a system-named constraint,
                // the imported index is reused only when its name equals the constraint name. For
                // a user-named constraint, the index named after the constraint is used when the
                // supporting index has another name, or when this is the primary key of an
                // index-organized table.
                if (ind_name != null) {
                	supportInd = table.getIndexByName(ind_name); 
                	if (!generated.equalsIgnoreCase("USER NAME")) {
                		// System generated
                		if (constrName.equals(ind_name)) {
                			index = table.getIndexByName(ind_name);
                		}
                	}
                	else {
                		// User defined
                		if (!constrName.equals(ind_name) || ("INDEX".equalsIgnoreCase(tableProxy.getOrganization()) &&
             				   "P".equalsIgnoreCase(constrType)) ) {
                			index = table.getIndexByName(constrName);
                		}
                	}
                    // For the primary key of an index-organized table, the supporting index itself
                    // becomes the key index, and supportInd is cleared so that no separate
                    // using-index link is made for it later.
                    if ("INDEX".equalsIgnoreCase(tableProxy.getOrganization()) &&
                 		   "P".equalsIgnoreCase(constrType)) {
                   	    // Table is BST and this is PK
                   	    // PK should not be a part in the support index then
                    	if (index == null) {
                    		index = supportInd;
                    	}
                     	supportInd = null;
                    }
                }
                boolean newIndexCreated = false;

                if ("P".equalsIgnoreCase(constrType) && table.isBST()) {
                	if (index != null) {
                    	// support index exists
                    	Index existingPK = (Index)table.getPK();
                    	// in case of ALTER TABLE... BST... the index is PK
                    	if (existingPK != null) {
                    		// The existing primary key is reused with its element list emptied. If
                    		// a different index was matched, that index is removed, so the table
                    		// keeps a single primary key index.
                    		existingPK.getElementsCollection().clear();
                    		if (index != existingPK) {
                    		  index.remove();
                    		  index = existingPK;
                    		}
                        	ch.key = existingPK;
                    	}
                    	// Index created at CREATE TABLE stage should keep it's system defined name
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                    		index.setName(constrName);
                    	}
                    	else {
                    		index.setName(ind_name);
                    	}
                    }
                    else {
                        Index pk = (Index)table.getPK();
                        if (pk == null) {
                            pk = table.createIndex();
                        }
                        String pkName;
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                        	pkName = constrName;
                    	}
                    	else {
                    		pkName = ind_name;
                    	}
                    	ch.key = pk;
                        pk.setName(pkName);
                        // Oracle folds unquoted identifiers to upper case, so a name like "Emp_pk"
                        // must be kept quoted to stay distinct from EMP_PK.
                        if (!pkName.equals(pkName.toUpperCase())) {
                        	pk.setNameHasQuotes(true);
                        }
                        stampModelObject(pk, table.getSchema(), pk.getName());
                        // When the primary key has no expression, the OID column is taken out of
                        // it. Any other index over the same column names is then removed so it
                        // does not duplicate the key.
                        if ("".equals(pk.getIndexExpression())) {
                            Column col = (Column)table.getOidElement();
                            if (col != null) {
                          	    pk.remove(col);
                            }
                            List colNames = new ArrayList();
                            Iterator itpk = pk.getElementsCollection().iterator();
                            while(itpk.hasNext()) {
                            	Column column = (Column)itpk.next();
                              	colNames.add(column.getName());
                            }
                            Index idx = getIndexForColumnNames(table, colNames, pk);
                            if (idx != null) {
                       	         idx.remove();
                            }                        
                        }
                    }
                  }
                else {
                	// Every non-BST primary or unique constraint ends up with an index.
                	// newIndexCreated records that this one was not imported.
                	if (index == null) {
                		index = table.createIndex();
                		newIndexCreated = true;
                	}
                }

                if (index != null)
                {
                    // The key has no separator, for example "HR" + "EMP_PK" gives "HREMP_PK".
                    // Lookups must build it the same way.
                    ukMap.put(ownerName + constrName, index);
					ch.key = index;

                    // Initialize proxies for index
                    TableSpaceOracle tableSpace = null;
                    SegmentOracle segment = null;
                    String logging = "";
                    UserOracle user = null;
                    int compress = 0;
                    boolean partitioned = false;
                    IndexProxyOracle indexProxy = null;
                    IndexProxyOracle supIndProxy = null;
                    // Storage settings come from the supporting index's proxy if there is one,
                    // otherwise from the key index's own proxy. supIndProxy is kept only in the
                    // second case and reused as the existing index below.
                    if (supportInd != null) {
                    	indexProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(supportInd.getObjectID());
                    }
                    else {
                    	indexProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(index.getObjectID());
                    	supIndProxy = indexProxy;
                    }
                    if (indexProxy != null)
                    {
  						tableSpace = indexProxy.getTableSpace();
                        segment = indexProxy.getSegment();
                        logging = indexProxy.getLogging();
                        user = indexProxy.getUser();
                        compress = indexProxy.getCompress();
                        partitioned = indexProxy.isPartitioned();
                    }	
                    PKProxyOracle pkProxy = null;
                    UniqueOracle ukProxy = null;
                    IndexProxyOracle PKorUKProxy = null;					
				    if ("U".equalsIgnoreCase(constrType))
				    {
				    	index.setIndexState("Unique Constraint");
                        ukProxy = (UniqueOracle) storage.getUniqueSet().getProxy(index.getObjectID());
                        PKorUKProxy = ukProxy;
                        uk_count++;
					}
                    else if ("P".equalsIgnoreCase(constrType) && !table.isBST())
				    {
				    	index.setIndexState("Primary Constraint");
                         pkProxy = (PKProxyOracle) storage.getPKProxySet().getProxy(index.getObjectID());
                         PKorUKProxy = pkProxy;
                         if (tableProxy != null) {
          				    SnapshotOracle sn = tableProxy.getSnapshot();
     	                    // A snapshot on a table with a primary key is set to WITH ROWID unless
     	                    // its refresh query was already processed.
     	                    if (sn != null && !sn.isRefreshQueryProcessed()) {
     	                    	sn.setWith("ROWID");
     	                    }
    				     }
                    }
                    if (PKorUKProxy != null) {
                    	
                        PKorUKProxy.setTableSpace(tableSpace);                  
                        PKorUKProxy.setLogging(logging);
                        PKorUKProxy.setUser(user);
                        PKorUKProxy.setCompress(compress);
                        PKorUKProxy.setPartitioned(partitioned);
                        if (pkProxy != null) {
                        	pkProxy.setIndexSegment(segment);
                            // Dictionary values map to YES/NO flags. INITIALLY is DEFERRED or
                            // IMMEDIATE, and RELY is recorded only for a constraint that is not
                            // validated.
                            if (status.equals("ENABLED")) {
                                   	pkProxy.setEnable("YES");
                            }
                            else {
                                	pkProxy.setEnable("NO");                        	
                            }
                            if (deferrable.equals("DEFERRABLE")) {
                                	pkProxy.setDeferrable("YES");
                            }
                            else {
                                	pkProxy.setDeferrable("NO");                        	
                            }
                            if (deferred.equals("DEFERRED")) {
                                pkProxy.setInitially("DEFERRED");
                            }
                            else {
                            	pkProxy.setInitially("IMMEDIATE");
                            }
                                
                            if (validated.equals("VALIDATED")) {
                                pkProxy.setValidate("YES");
                            }
                            else {
                                pkProxy.setValidate("NO");
	                    		if ("RELY".equals(rely)) {
	                    			pkProxy.setRely("YES");
	                    		}
                            }
                        }
                        else if (ukProxy != null) {
                        	ukProxy.setIndexSegment(segment);
                        	if (status.equals("ENABLED")) {
                        		ukProxy.setEnable("YES");
                        	}
                        	else {
                        		ukProxy.setEnable("NO");                        	
                        	}
                        	if (deferrable.equals("DEFERRABLE")) {
                        		ukProxy.setDeferrable("YES");
                        	}
                        	else {
                        		ukProxy.setDeferrable("NO");                        	
                        	}
                        	if (deferred.equals("DEFERRED")) {
                        		ukProxy.setInitially("DEFERRED");
                        	}
                        	else {
                        		ukProxy.setInitially("IMMEDIATE");
                        	}                        
                        	if (validated.equals("VALIDATED")) {
                        		ukProxy.setValidate("YES");
                        	}
                        	else {
                        		ukProxy.setValidate("NO");
	                    		if ("RELY".equals(rely)) {
	                    			ukProxy.setRely("YES");
	                    		}
                        	}
                        }
                    }
                    boolean valid = true;
                    if (index.getElementsCollection().size() == 0) {
                    	
                    }
                    // On a BST table, a key index with a non-empty index expression is dropped.
                    // ukMap then maps the constraint to the owning table instead of the removed
                    // index.
                    if (!valid || (table.isBST() && !"".equals(index.getIndexExpression()))) {
                    	ukMap.put(ownerName + constrName, index.getTable());
                    	index.remove();
                    }
                    else {
                        if (PKorUKProxy != null) {
                      	
                        	IndexProxyOracle idxProxy = null;
                        	if (supIndProxy != null) {
                        		idxProxy = supIndProxy;
                        	}
                        	else {
                        		Index idx = null;
                        		// if User is not null than the index could be inside an external schema
                        		if (user != null) {
                          			idx = table.getIndexByNameAndSchema(user.getName(), ind_name);
                        		}
                        		else {
                        			idx = table.getIndexByName(ind_name);
                        		}
                        		// With no index of the same name, an index over the same column
                        		// names is looked for instead.
                        		if (idx == null) {
                                    // There is no index with same name, we may have index & pk with same columns
                                    List colNames = new ArrayList();
                                    Iterator itpk = index.getElementsCollection().iterator();
                                    while(itpk.hasNext()) {
                                    	Column column = (Column)itpk.next();
                                      	colNames.add(column.getName());
                                    }
                                    idx = getIndexForColumnNames(table, colNames, index);
                        		}
                      		  	if (idx != null) {
                                	idxProxy = (IndexProxyOracle) storage.getIndexProxySet().getProxy(idx.getObjectID());
                                }
                        	}
                      		// The key is linked to an existing index only when the key index was
                      		// found rather than newly created, or when a separate supporting index
                      		// exists.
                      		if (!newIndexCreated || supportInd != null) {
                      			// System generated index created under that table.
                      			// if support index already exist-> link the pk/uk.
                                if (pkProxy != null) {
                                    // Index-organized tables get no BY INDEX NAME link for their
                                    // primary key.
                                    if (!"INDEX".equalsIgnoreCase(tableProxy.getOrganization())) {	
                                        pkProxy.setUsingIndex("BY INDEX NAME");
                                  	    pkProxy.setExistingIndex(idxProxy);
                                    }
                                }
                                else if (ukProxy != null) {
                                	ukProxy.setUsingIndex("BY INDEX NAME");
                             	    ukProxy.setExistingIndex(idxProxy);
                                } 
                      		}
                        }
                    }
                    // A user-named index also gets the quote flag when its name is not all upper
                    // case. In both branches the index takes the constraint name.
                    if (!index.isRemoved()) {
                    	if (generated.equalsIgnoreCase("USER NAME")) {
                      		index.setName(constrName);
                          	if (!constrName.equals(constrName.toUpperCase())) {
                          		index.setNameHasQuotes(true);
                          	}
                            stampModelObject(index, table.getSchema(), index.getName());
                    	}
                    	else {
                    		// And now index is definitely created by system. So let's rechristen it using system name.
                    		String tname = table.getName();
                    		String abbrname = table.getAbbreviation();
                    		if (abbrname == null || "".equals(abbrname)) {
                    			abbrname = tname;
                    		}
                    		index.setName(constrName);
                    		stampModelObject(index, table.getSchema(), constrName);
                    	}
                    }
                }
              }
              rs.close();
            }
          }
          catch (Exception e)
          {
            LOGGER.error("MOHTableOracle.initUK_PK_FK_CHECK_Constraints():", e);
          }
          finally
          {
            Closeables.close(rs, statement);
          }
          
        }
        
        TimeLog.log("ConstraintColumns begin");
        // Runs once, after all schemas, for every constraint collected in ukMap, fkTempList and
        // clist.
        initConstraintColumns(sqlConnection, ukMap, fkTempList, clist, dbaUser);
        TimeLog.log("ConstraintColumns end");
    }

    /**
     * Routes one check constraint into the model. A single-column IS NOT NULL check updates the
     * column's nullability. Another single-column check becomes the column check, and a
     * multi-column check can set a valid-time dimension. Everything else becomes a table-level
     * check constraint. deferrable, deferred and validated must be non-null, since equals is
     * called on them.
     */
    private void processCheckConstr(Map map, DBObject dbo, String constrName, String deferred,
            String status, String deferrable, String validated, String condition)
    {
        List columns = (List) map.get(constrName);
        TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
        Table table = dbo.getTable();

        // single column constraint: kept on the column as not null or column check constraint
        if(columns != null && columns.size() ==1)
        {
            String colName = (String)columns.get(0);
            Column column = (Column)table.getElementByName(colName);
            if(column != null)
            {
                // we use strict pattern that must match exactly
                String nn_pat = colName+" IS NOT NULL";
                // Quotes are stripped and case is ignored, so "ENAME" is not null matches column
                // ENAME. A bracketed form such as ("ENAME" IS NOT NULL) does not match and falls
                // through to the check branch.
                if (condition != null && nn_pat.equalsIgnoreCase(condition.trim().replaceAll("\"", ""))){
                    column.setNullsAllowed(false);
                    Column colOrNestedCol = (Column)table.getElementByName(colName);
                    if (colOrNestedCol != null){
                        ColumnProxyOracle cp = (ColumnProxyOracle)tableProxy.getColumnProxy(colOrNestedCol.getObjectID());
                        if (cp != null){
                            if ("ENABLED".equalsIgnoreCase(status)){
                                cp.setNncEnable("YES");
                            } else {
                                cp.setNncEnable("NO");
                            }

                            if (deferrable.equals("DEFERRABLE")){
                                cp.setNncDeferrable("YES");
                            } else {
                                cp.setNncDeferrable("NO");
                            }
                            if (deferred.equals("DEFERRED")){
                                cp.setNncInitially("DEFERRED");
                            } else {
                                cp.setNncInitially("IMMEDIATE");
                            }
                            if (validated.equals("VALIDATED")){
                                cp.setNncValidate("YES");
                            } else {
                                cp.setNncValidate("NO");
                            }
                            // Names starting with SYS_C are kept only when the design does not ask
                            // to replace system names on import.
                            if (!constrName.startsWith("SYS_C") || !column.getDesign().getSettings().isReplaceSystemNamesDuringImport()) {
                                column.setNotNullConstraintName(constrName);
                            }
                        }
                    }
                    return;
                } else if (column.getCheck() == null) {
                    String checkPart = condition;
                    // When the condition can be separated, only the leftover check part becomes
                    // the check text. The range, value and LIKE parts go to the column's own lists
                    // below.
                    boolean separated = column.setSeparatedConstraints(condition);
                    if (separated)
                        checkPart = column.getSeparatedCheckConstraint();
                    // An empty check part means everything was moved into ranges or lists, so no
                    // CheckConstraint is created.
                    if (!"".equals(checkPart))
                    {
                        CheckConstraint cconstraint = new CheckConstraint();
                        cconstraint.setDesign(table.getDesign());
                        cconstraint.setName(constrName);
                        stampModelObject(cconstraint, table.getName(), constrName);
                        // Without a storage design the check text is stored for the Oracle 12c
                        // type.
                        RDBMSType rdbmsType = StorageDesignOraclev12c.RDBMS_TYPE;
                        if(getStorageDesign() !=null)
                        {
                            rdbmsType = getStorageDesign().getRDBMSType();
                        }
                        cconstraint.add(rdbmsType, checkPart);
                        column.setUseDomainConstraints(false);
                        column.setCheck(cconstraint);
                        column.setConstraintName(constrName);
                        column.setCheckConstraintValue(checkPart);
                    }
                    if (separated)
                    {
                        String rangeList = column.getSeparatedRangeConstraint();
                        if (!"".equals(rangeList))
                        {
                            // The range list is read in pairs, so "1,10,20,30" gives the ranges
                            // 1-10 and 20-30. An odd number of parts throws
                            // ArrayIndexOutOfBoundsException on the second read.
                            String[] rangeParts = rangeList.split(",");
                            for (int i = 0; i < rangeParts.length;)
                            {
                                String rangeFrom = rangeParts[i++];
                                String rangeTo = rangeParts[i++];
                                AVT avt = new AVT(rangeFrom.trim(), rangeTo.trim(), "");
                                column.setUseDomainConstraints(false);
                                column.addAVT(avt);
                                column.setConstraintName(constrName);
                            }
                        }
                        String valueList = column.getSeparatedValueConstraint();
                        String likeList = column.getSeparatedLikeConstraint();
                        if (!"".equals(valueList) || !"".equals(likeList))
                        {
                            ConstraintEnumeration lov = new ConstraintEnumeration();
                            // Plain values and LIKE patterns share one enumeration. LIKE patterns
                            // are tagged with LIKE.
                            if (!valueList.isEmpty()) {
                                String[] valueParts = valueList.split(",");
                                for (int i = 0; i < valueParts.length; i++)
                                {
                                    lov.add(valueParts[i].trim());
                                }
                            }
                            if (!likeList.isEmpty()) {
                                String[] likeParts = likeList.split(",");
                                for (int i = 0; i < likeParts.length; i++)
                                {
                                    lov.add(likeParts[i].trim(), "LIKE");
                                }
                            }
                            column.setUseDomainConstraints(false);
                            column.setValueList(lov);
                            column.setConstraintName(constrName);
                        }
                    }
                    ColumnProxyOracle cp = (ColumnProxyOracle)tableProxy.getColumnProxyByName(colName);
                    if (cp != null)
                    {
                        if ("ENABLED".equalsIgnoreCase(status))
                            cp.setEnable("YES");
                        else
                            cp.setEnable("NO");

                        if (deferrable.equals("DEFERRABLE"))
                            cp.setDeferrable("YES");
                        else
                            cp.setDeferrable("NO");
                        if (deferred.equals("DEFERRED"))
                            cp.setInitially("DEFERRED");
                        else
                            cp.setInitially("IMMEDIATE");

                        if (validated.equals("VALIDATED"))
                            cp.setValidate("YES");
                        else
                            cp.setValidate("NO");
                    }
                    // Return so the same constraint is not also added as a table-level check.
                    return;
                }
            }
        }
        else if (columns != null && columns.size() > 1) {
            // A multi-column check belongs to a valid-time dimension when its name starts with the
            // dimension name. For a dimension PERIOD, condition ("PERIOD_START" < "PERIOD_END")
            // makes PERIOD_START the start column and PERIOD_END the end column.
            for (ValidTimeDimension validTimeDimension : table.getValidTimeDimensions()) {
                String vdtName = validTimeDimension.getName();
                if (constrName.startsWith(vdtName)) {
                    boolean hasVDTRef = false;
                    boolean hasOtherRef = false;
                    for (Iterator colIt = columns.iterator(); colIt.hasNext();) {
                        String colName = (String) colIt.next();
                        if (colName.equals(vdtName))
                            hasVDTRef = true;
                        else if (!colName.startsWith(vdtName+"_"))
                            hasOtherRef = true;
                    }
                    // The check is taken when it references the dimension column itself, or
                    // references only columns prefixed with the dimension name and an underscore.
                    if (hasVDTRef || !hasOtherRef) {
                        String text = condition;
                        if (text.startsWith("("))
                            text = Token.getValBetweenBrackets(text, 1);
                        int lessThanIndex = text.indexOf('<');
                        if (lessThanIndex > -1) {
                            String startColName = Token.getFirstName(text.substring(0, lessThanIndex), '"', '"');
                            String endColName = Token.getFirstName(text.substring(lessThanIndex+1), '"', '"');
                            Column startCol = (Column) table.getElementByName(startColName);
                            Column endCol = (Column) table.getElementByName(endColName);
                            if (startCol != null && endCol != null) {
                                validTimeDimension.setStartTimeColumn(startCol);
                                validTimeDimension.setEndTimeColumn(endCol);
                            }
                        }
                        // Return even when no '<' was found or a column is missing, so a matched
                        // check never becomes a table-level constraint.
                        return;
                    }
                }
            }
        }

        TableLevelConstraint constraint = table.createCheckConstraint(constrName, condition);
        // A name that is not all upper case must keep its quotes to round-trip, e.g. MyCheck.
        if (!constrName.equals(constrName.toUpperCase()))
            constraint.setNameHasQuotes(true);
        table.addCheckConstraint(constraint);
        stampModelObject(constraint, table.getSchema(), constrName);
        TableCheckConstraintOracle proxy = tableProxy.getTableConstraint(constraint);
        if (proxy != null)
        {
            if (status.equals("ENABLED"))
                proxy.setEnable("YES");
            else
                proxy.setEnable("NO");
            if (deferrable.equals("DEFERRABLE"))
                proxy.setDeferrable("YES");
            else
                proxy.setDeferrable("NO");
            if (deferred.equals("DEFERRED"))
                proxy.setInitially("DEFERRED");
            else
                proxy.setInitially("IMMEDIATE");
            if (validated.equals("VALIDATED"))
                proxy.setValidate("YES");
            else
                proxy.setValidate("NO");
        }
    }
    
    /**
     * Adds the named columns to the key. If any name is not a table column, the key becomes
     * expression based. All added columns are removed, and the whole joined list, e.g. A,UPPER(B),
     * becomes the index expression. Returns false when a collection or structured-type column or a
     * SYS_NC name is present. A null list adds nothing and returns true.
     */
    private static boolean initPK_UK_Columns(KeyObject index, List<String> list, String constrName) throws Exception
    {
    	boolean valid = true;
        if (list != null) {
            String ind_expr = "";
            boolean expr = false;
            boolean first = true;
            FKContainer table = (FKContainer) index.getContainerWithKeyObject();
       		for (int i=0;  i< list.size(); i++)
            {
                String colName = list.get(i);
                if (first)
                {
                	ind_expr = colName;
                	first = false;
                }else
                {
                    ind_expr+=","+colName;
                }
                FKElement column = (FKElement) table.getElementByName(colName);
                if (column != null) 
                {
                	// collection or structured type columns mark the key as invalid
                	if (column.getCollectionType() != null || column.getStructuredType() != null)
                		valid = false;
                    index.add(column);
                } 
                else 
                {
                    // not a table column: treated as expression, SYS_NC* names mark the key as invalid
                	if (colName.startsWith("SYS_NC"))
                		valid = false;

                	expr = true;
                }
            }//for
            if (expr) {
                // index is based upon expression. remove all columns.
                index.getElementsCollection().clear();
                index.setIndexExpression(ind_expr);
            }
        }
        return valid;
    }
    
    /**
     * Appends the column names stored for this constraint. A constraint missing from the map
     * leaves columns unchanged.
     */
    private void initFK_Columns(Map map, String constrName, List columns) throws Exception
    {
        List list = (List) map.get(constrName);
        if (list != null) {
        	columns.addAll(list);
        }
    }
    
    public abstract void initColumns(Connection sqlConnection, List dbos) throws Exception; 

	/**
	 * One statement is reused for every table. External tables and tables without a cluster are
	 * skipped. A failure on one table is logged and the loop continues with the next.
	 */
	protected void initClusterColumns(Connection sqlConnection, List dbos) throws Exception
	{
        String viewName = dbaUser ? "dba_clu_columns" : "user_clu_columns";
        String sql = this.getClusterColumnSql(viewName);

        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
            for (Iterator it = dbos.iterator(); it.hasNext();)
            {
                DBObject dbo = (DBObject)it.next();
                if(dbo.externalTable)
                {
                    continue;
                }
                Table table = dbo.getTable();
                TableProxyOracle tableProxy = (TableProxyOracle)this.getStorageDesign().getTableProxySet().getProxy(table.getObjectID());
                ClusterOracle cluster = tableProxy.getCluster();
                if (cluster == null)
                    continue;
                
                String tableName = table.getName();
                String clusterName = cluster.getName();
                try
                {
                    statement.setString(1,tableName);
                    statement.setString(2,clusterName);
                    // The owner is bound only for the dba view, matching the third placeholder
                    // that getClusterColumnSql adds for it.
                    if (viewName.equals("dba_clu_columns"))
                    {
                        String user = dbo.getSchema();
                        statement.setString(3,user);
                    }

                    try (ResultSet rs = statement.executeQuery()) {
                        if (rs != null)
                        {
                            // Maps each cluster column to its table column proxy. Cluster columns
                            // missing from the cluster model are dropped.
                            Map map = new HashMap();
                            while (rs.next())
                            {
                                final String tableColName = rs.getString("TAB_COLUMN_NAME");
                                final String clusterColName = rs.getString("CLU_COLUMN_NAME");
                                ClusterColumnOracle clusterColumn = (ClusterColumnOracle)cluster.getColumnsCollection().getByName(clusterColName);
                                if (clusterColumn != null)
                                {
                                    map.put(clusterColumn, tableProxy.getColumnProxyByName(tableColName));
                                }
                            }
                            rs.close();

                            ColumnProxyOracle columnProxy;
                            // Iterating the cluster's columns rather than the result rows makes
                            // setClusterColumns run in the cluster's column order.
                            for (Iterator it2 = cluster.getColumnsCollection().iterator(); it2.hasNext();)
                            {
                                columnProxy = (ColumnProxyOracle)map.get(it2.next());
                                if (columnProxy != null)
                                    tableProxy.setClusterColumns(columnProxy.getObjectID());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                	LOGGER.error("MOHTableOracle.initClusterColumns():", e);
                }
            }
        }
	}

	/**
	 * Tables in the connecting user's schema use DBMS_JSON.GET_INDEX_DATAGUIDE, which receives
	 * only table and column names. Tables in other schemas are read from the dictionary view with
	 * the owner bound. This method's dbaUser parameter picks the view, not the field.
	 */
	protected void initJSON_DataGuides(Connection sqlConnection, List dbos, boolean dbaUser) throws Exception{
		String schemaName ="";
		String cur_schema = "";
		try
		{
		    // If the user name cannot be read, schemaName stays empty and every table goes to the
		    // dictionary path.
		    schemaName = sqlConnection.getMetaData().getUserName();
		}catch(Exception  e)
		{
		}
		
		
        List<DBObject> flat_dgs = new ArrayList<DBObject>();
        List<DBObject> hier_dgs = new ArrayList<DBObject>();
        for (Iterator it = dbos.iterator(); it.hasNext();)
        {
            DBObject dbo = (DBObject)it.next();
            if(dbo.externalTable)
            {
                continue;
            }
            Table table = dbo.getTable();
            if ( table == null)
            	continue;
            List<Column>columns = table.getJSONColumnsIndexed();
            // Tables without indexed JSON columns have no dataguide to fetch.
            if (columns.size() <= 0 )
            	continue;
            if (!dbo.getSchema().equalsIgnoreCase(schemaName))
            {
            	flat_dgs.add(dbo);
            }else
            {
            	hier_dgs.add(dbo);
            }
        }

        if (hier_dgs.size() > 0) {
        	// process list of hierarchical dataguides using get_index_dataguide
	        String sql = "select DBMS_JSON.GET_INDEX_DATAGUIDE(?,?,DBMS_JSON.FORMAT_HIERARCHICAL, DBMS_JSON.PRETTY) from dual";

	        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
	            for (DBObject dbo : hier_dgs) {
	                Table table = dbo.getTable();
	                List<Column>columns = table.getJSONColumnsIndexed();
	                if (columns.size() > 0 ) {
		                String tableName = table.getName();
	                	for (Column col : columns) {
		                    // A failure on one column is logged and the remaining columns are
		                    // still processed.
		                    try
		                    {
		                        statement.setString(1,tableName);
		                        statement.setString(2,col.getName());

		                        try (ResultSet rs = statement.executeQuery()) {
		                            if (rs != null) {
		                                if (rs.next()) {
		                                    final Clob clob = rs.getClob(1);
		                            		if (clob != null) {
		                            			// The whole CLOB is read. Positions are 1-based and
		                            			// the length is cast to int.
		                            			final String json = clob.getSubString(1L, (int)clob.length());

		                                		if (json != null) {
		                                			col.setJsonDataGuide(json);
		                                        }
		                            		}
		                            	}
		                                rs.close();
		                            }
		                        }
		                    }
		                    catch (Exception e) {
		                    	LOGGER.error("MOHTableOracle.initJSON_DataGuides(): hier dg", e);
		                    }
	                	}
	                }
	            }
	        }
        }
        if (flat_dgs.size() > 0) {
        	// process list of flat dataguides from the data dictionary
        	String sql = "select dataguide from all_json_dataguides where owner = ? and table_name= ? and column_name = ?";

        	if (dbaUser)
            {
        		sql = "select dataguide from dba_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            }

	        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
	            for (DBObject dbo : flat_dgs) {
	                Table table = dbo.getTable();
	                List<Column>columns = table.getJSONColumnsIndexed();
	                if (columns.size() > 0 ) {
		                String tableName = table.getName();
	                	for (Column col : columns) {
		                    try
		                    {
		                        statement.setString(1,table.getSchema());
		                        statement.setString(2,tableName);
		                        statement.setString(3,col.getName());

		                        try (ResultSet rs = statement.executeQuery()) {
		                            if (rs != null) {
		                                if (rs.next()) {
		                                    final Clob clob = rs.getClob(1);
		                        			final String json = clob.getSubString(1L, (int)clob.length());

		                            		if (json != null) {
		                            			col.setJsonDataGuide(json);
		                                    }
		                            	}
		                                rs.close();
		                            }
		                        }
		                    }
		                    catch (Exception e) {
		                    	LOGGER.error("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
		                    }
	                	}
	                }
	            }
	        }
        }
	}

	/**
	 * Builds e.g. SELECT CLU_COLUMN_NAME,TAB_COLUMN_NAME FROM user_clu_columns WHERE TABLE_NAME=?
	 * AND CLUSTER_NAME=? . For dba_clu_columns, AND OWNER=? adds a third placeholder. The
	 * placeholder order must match the setString calls in initClusterColumns.
	 */
	private String getClusterColumnSql(String viewName)
	{
        StringBuffer buffer = new StringBuffer();
		    buffer.append("SELECT").append(' ');
		    buffer.append("CLU_COLUMN_NAME").append(',');
		    buffer.append("TAB_COLUMN_NAME").append(' ');
		    buffer.append("FROM").append(' ');
		    buffer.append(viewName).append(' ');
		    buffer.append("WHERE").append(' ');
		    buffer.append("TABLE_NAME").append('=').append('?').append(' ');
		    buffer.append("AND").append(' ');
		    buffer.append("CLUSTER_NAME").append('=').append('?').append(' ');
		    if (viewName.equals("dba_clu_columns"))
		    {
			    buffer.append("AND").append(' ');
			    buffer.append("OWNER").append('=').append('?');
		    }
        return buffer.toString();
	}

    /**
     * Holds a statement passed to setIndexProperties so that whatever is stored in it is closed in
     * the finally block of initIndexes. It carries the spatial lookup statement across calls so it
     * is prepared once; whoever creates the holder owns closing it.
     */
    class PSHolder {
        PreparedStatement indspat_st = null;
	}

	/**
	 * Returns one INDEX DBObject per index owned by schema, ordered by index name. The object's
	 * schema is the requested schema, and the table owner is kept separately. On SQLException the
	 * error is logged and the indexes read so far are returned.
	 */
	public List<DBObject> getIndexes(Connection sqlConnection, String schema)
	{
		List<DBObject> list = new ArrayList<DBObject>();
        StringBuffer buffer = new StringBuffer();
	    buffer.append("SELECT").append(' ');
	    buffer.append("OWNER").append(',');
	    buffer.append("a.").append("INDEX_NAME").append(',');
	    buffer.append("INDEX_TYPE").append(',');
	    buffer.append("a.").append("TABLE_OWNER").append(',');
	    buffer.append("a.").append("TABLE_NAME").append(',');
	    buffer.append("JOIN_INDEX").append(',');
	    buffer.append("UNIQUENESS").append(',');
	    buffer.append("PARTITIONED").append(' ');
	    buffer.append("FROM").append(' ');
	    buffer.append(dbaUser ? "dba_indexes" : "all_indexes").append(' ').append("a").append(' ');
	    buffer.append("WHERE").append(' ');
	    buffer.append("a.").append("OWNER").append('=').append('?').append(' ');
	    buffer.append("ORDER BY").append(' ');
	    buffer.append("a.").append("INDEX_NAME");

        String sql = buffer.toString();
	    
        int limit = getDbmeHandler().getLimit();
        
		// With a positive limit, the query is wrapped by the handler's pagination.
		if(limit > 0)
		{
			sql = getDbmeHandler().getPaginatedQuery(sql);
		}
		PreparedStatement statement = null;
	    ResultSet rs = null;
		try
		{
			statement = sqlConnection.prepareStatement(sql);
	        statement.setString(1, schema);
	        rs = statement.executeQuery();
	        if(rs != null)
	        {
	        	final ResultSet rs2 = rs;
	        	while(rs.next())
	        	{
	        		String name = rs2.getString("INDEX_NAME");
	        		String towner = rs2.getString("TABLE_OWNER");
	        		String tname = rs2.getString("TABLE_NAME");
	        		String itype = rs2.getString("INDEX_TYPE");
	        		String join = rs2.getString("JOIN_INDEX");
	        		String unique = rs2.getString("UNIQUENESS");
	        		String partitioned = rs2.getString("PARTITIONED");
	        		DBObject dbo =  new DBObject(true, name, "INDEX", schema);
	        		// PARTITIONED and JOIN_INDEX set their flags only on YES, in any case.
	        		if ("YES".equalsIgnoreCase(partitioned))
	        		{
	        			dbo.partitioned = true;
	        		}
	        		if ("YES".equalsIgnoreCase(join))
	        		{
	        			dbo.join_index = true;
	        		}
	        		dbo.table_owner = towner;
	        		dbo.table_name = tname;
	        		dbo.index_type = itype;
	        		dbo.uniqueness = unique;
	        		list.add(dbo);
	        	}
	        }
		}
		catch(SQLException sqlE)
		{
			Logger.error(sqlE);
			return list;
		}finally
		{
			Closeables.close(rs,statement);
		}
		return list;
	}

	public void initIndexes(Connection sqlConnection, List dbos) throws Exception
	{
		// Delegates to the full overload with the three remaining arguments null.
		initIndexes(sqlConnection, dbos, null, null,null);
	}

    /**
     * Reads the indexes of each table in dbos, or only the named index when both indexOwner and
     * indName are non-empty, and adds them to the relational and storage models. External tables
     * and objects without a table are skipped.
     */
    public void initIndexes(Connection sqlConnection, List dbos, ImportLogger importLog, String indexOwner, String indName) throws Exception{
        PreparedStatement indexp_st = null;
        PSHolder psh = new PSHolder();
        StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT");
        buffer.append(' ');
        buffer.append("TABLESPACE_NAME");
        buffer.append(',');
        buffer.append("PCT_FREE");
        buffer.append(',');
        buffer.append("PCT_USED");
        buffer.append(',');
        buffer.append("INI_TRANS");
        buffer.append(',');
        buffer.append("MAX_TRANS");
        buffer.append(',');
        buffer.append("INITIAL_EXTENT");
        buffer.append(',');
        buffer.append("NEXT_EXTENT");
        buffer.append(',');
        buffer.append("MIN_EXTENTS");
        buffer.append(',');
        buffer.append("MAX_EXTENTS");
        buffer.append(',');
        buffer.append("PCT_INCREASE");
        buffer.append(',');
        buffer.append("FREELISTS");
        buffer.append(',');
        buffer.append("FREELIST_GROUPS");
        buffer.append(',');
        buffer.append("LOGGING");
        buffer.append(',');
        buffer.append("IOT_TYPE");
        buffer.append(',');
        buffer.append("BUFFER_POOL");
        buffer.append(' ');
        buffer.append("FROM");
        buffer.append(' ');
        // dbaUser chooses the dba_ dictionary views over the all_ views. The same choice is made
        // for every query in this method.
        buffer.append(dbaUser?"dba_all_tables":"all_all_tables");
        buffer.append(' ');
        buffer.append("WHERE");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append('=');
        buffer.append('?');
        // Only the system segments of index-organized tables, named SYS_IOT_..., are wanted. In
        // the SQL text the underscores are escaped with '\' so they match literally instead of as
        // single-character wildcards.
        buffer.append(' ').append(" and TABLE_NAME like 'SYS\\_IOT\\_%' escape '\\' "); // query IOT segments
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("IOT_NAME");
        buffer.append('=');
        buffer.append('?');
        String overflowsql = buffer.toString();
        PreparedStatement overflow_st = null;
        buffer = new StringBuffer();
        buffer.append("SELECT");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append(',');
        buffer.append("a").append('.').append("INDEX_NAME");
        buffer.append(',');
        buffer.append("INDEX_TYPE");
        buffer.append(',');
        buffer.append("JOIN_INDEX");
        buffer.append(',');
        buffer.append("UNIQUENESS");
        buffer.append(',');
        buffer.append("PREFIX_LENGTH");
        buffer.append(',');
        buffer.append("TABLESPACE_NAME");
        buffer.append(',');
        buffer.append("INI_TRANS");
        buffer.append(',');
        buffer.append("MAX_TRANS");
        buffer.append(',');
        buffer.append("INITIAL_EXTENT");
        buffer.append(',');
        buffer.append("NEXT_EXTENT");
        buffer.append(',');
        buffer.append("MIN_EXTENTS");
        buffer.append(',');
        buffer.append("MAX_EXTENTS");
        buffer.append(',');
        buffer.append("PCT_INCREASE");
        buffer.append(',');
        buffer.append("PCT_THRESHOLD");
        buffer.append(',');
        buffer.append("INCLUDE_COLUMN");
        buffer.append(',');
        buffer.append("FREELISTS");
        buffer.append(',');
        buffer.append("FREELIST_GROUPS");
        buffer.append(',');
        buffer.append("PCT_FREE");
        buffer.append(',');
        buffer.append("LOGGING");
        buffer.append(',');
        buffer.append("DEGREE");
        buffer.append(',');
        buffer.append("PARTITIONED");
        buffer.append(',');
        buffer.append("BUFFER_POOL");
        buffer.append(',');
        buffer.append("ITYP_OWNER");
        buffer.append(',');
        buffer.append("ITYP_NAME");
        buffer.append(',');
        buffer.append("PARAMETERS");
        buffer.append(',');
        // VISIBILITY is selected only for an 11g storage design. Any code reading this column must
        // be guarded the same way.
        if(storageDesign instanceof StorageDesignOraclev11g){
           buffer.append("VISIBILITY");
           buffer.append(',');
        }

        buffer.append("b").append('.').append("TABLE_OWNER");
        buffer.append(',');
        buffer.append("b").append('.').append("TABLE_NAME");
        buffer.append(',');
        buffer.append("COLUMN_NAME");
        buffer.append(',');
        buffer.append("DESCEND");
        buffer.append(' ');
        buffer.append("FROM");
        buffer.append(' ');
        buffer.append(dbaUser?"dba_indexes":"all_indexes");
        buffer.append(' ');
        buffer.append("a");
        buffer.append(',');
        buffer.append(dbaUser?"dba_ind_columns":"all_ind_columns");
        buffer.append(' ');
        buffer.append("b");
        buffer.append(' ');
        buffer.append("WHERE");
        buffer.append(' ');
        // With both indexOwner and indName non-empty, a single index is fetched by its owner and
        // name; otherwise every index of a table is fetched. The bind step in the loop must test
        // the same condition so the two '?' get the matching values.
        if (indexOwner != null && indName != null && !indexOwner.isEmpty() &&!indName.isEmpty() ) {
            buffer.append("a").append('.').append("OWNER");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            buffer.append("AND");
            buffer.append(' ');
            buffer.append("a").append('.').append("INDEX_NAME");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            
        }else {
            buffer.append("a").append('.').append("TABLE_OWNER");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            buffer.append("AND");
            buffer.append(' ');
            buffer.append("a").append('.').append("TABLE_NAME");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');        	
        }
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append('=');
        buffer.append("INDEX_OWNER");
        buffer.append(' ');
        // The outer joins keep indexes that have no ind_columns rows. Their COLUMN_NAME is null,
        // and such rows add no column below.
        buffer.append("(+)");
        buffer.append(' ');
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("a").append('.').append("INDEX_NAME");
        buffer.append('=').append("b").append('.').append("INDEX_NAME");
        buffer.append(' ');
        buffer.append("(+)");
        buffer.append(' ');
        buffer.append("ORDER BY");
        buffer.append(' ');
        buffer.append("OWNER").append(',').append("a").append('.').append("INDEX_NAME").append(',').append("COLUMN_POSITION");
        String sql = buffer.toString();
        // One statement serves every table. Only the bind values change per table.
        PreparedStatement statement = sqlConnection.prepareStatement(sql);
        try{
            Iterator it = dbos.iterator();
            while(it.hasNext()){
                DBObject dbo = (DBObject)it.next();
                if(dbo.externalTable)
                    continue;
                Table table = dbo.getTable();
                if (table == null)
                    continue;
                // An error on one table is logged, and the loop goes on with the next table.
                try {
                    if ( indexOwner != null && indName != null && !indexOwner.isEmpty() &&!indName.isEmpty()) {
                    	// When importing one named index, the table it sits on is not itself
                    	// marked for generation.
                    	dbo.getTableProxy().setMarkedGenerate(false);
                    	statement.setString(1, indexOwner);
                    	statement.setString(2, indName);
                    }else {
                    	statement.setString(1, dbo.getSchema());
                          statement.setString(2, dbo.getName());
                    }
                    try (ResultSet rs =  statement.executeQuery()) {
                        if (rs != null) {
                            // rows come ordered by owner and index name, one row per index column
                            boolean moreRows = rs.next();
                            while (moreRows) {
                                BitmapJoinIndexOracle bitmapIndex = null;
                                String indexName = rs.getString("INDEX_NAME");
                                String owner = rs.getString("OWNER");
                                String indexType = rs.getString("INDEX_TYPE");
                                String join = rs.getString("JOIN_INDEX");
                                if("YES".equalsIgnoreCase(join)){
                                    bitmapIndex = ((StorageDesignOracle)getStorageDesign()).getBitmapJoinIndexSet().createBitmapJoinIndex();
                                    bitmapIndex.setName(indexName);
                                    bitmapIndex.setTableName(dbo.getName());
                                    bitmapIndex.setTableOwner(dbo.getSchema());
                                    bitmapIndex.setTable((TableProxyOracle)dbo.getTableProxy());
                                    // A name that differs from its upper-case form is mixed case
                                    // and must be quoted.
                                    if(!indexName.equals(indexName.toUpperCase()))
                                        bitmapIndex.setNameHasQuotes(true);
                                    // The owning user is created in the storage design if it is
                                    // not there yet.
                                    UserOracle user = (UserOracle)((StorageDesignOracle)getStorageDesign()).getUserSet().getByName(owner);
                                    if(user == null){
                                        user = storageDesign.getUserSet().createUser();
                                        user.setName(owner);
                                        stampModelObject(user,"",owner);
                                    }
                                    bitmapIndex.setUser(user);
                                }
                                Index index = table.createIndex();
                                index.setName(indexName);
                                index.setSchemaObject(table.getSchemaObject());
                                if(!indexName.equals(indexName.toUpperCase()))
                                    index.setNameHasQuotes(true);
                                stampModelObject(index,table.getSchema(),indexName);
                                String uniquness = rs.getString("UNIQUENESS");
                                if ("UNIQUE".equalsIgnoreCase(uniquness)) {
                                	index.setIndexState("Unique Plain Index");
                                }
                                IndexProxyOracle indexProxy = (IndexProxyOracle)storageDesign.getIndexProxySet().getProxy(index.getObjectID());
                                if (indexProxy != null) {
                                    String tableSpaceName = rs.getString("TABLESPACE_NAME");
                                    setIndexTableSpace(indexProxy,storageDesign,tableSpaceName);
                                    TableProxyOracle tp = (TableProxyOracle)dbo.getTableProxy();
                                    if(bitmapIndex != null)
                                        bitmapIndex.setTablespace(tableSpaceName);
                                    List expressions = null;
                                    boolean toremove = false;
                                    if(indexType != null){
                                        // FUNCTION and DOMAIN index types have ind_expressions
                                        // rows. The statement for them is prepared on first use,
                                        // reused for later indexes and closed in the finally
                                        // block.
                                        if(indexType.indexOf("FUNCTION") > -1||indexType.indexOf("DOMAIN") > -1 ){
                                            if(indexp_st == null){
                                                StringBuffer ibuff = new StringBuffer();
                                                ibuff.append("SELECT").append(' ');
                                                ibuff.append("COLUMN_EXPRESSION").append(',').append("COLUMN_POSITION").append(' ');
                                                ibuff.append("FROM").append(' ');
                                                ibuff.append(dbaUser?"dba_ind_expressions":"all_ind_expressions").append(' ');
                                                ibuff.append("WHERE").append(' ').append("INDEX_OWNER").append('=').append('?').append(' ');
                                                ibuff.append("AND").append(' ').append("INDEX_NAME").append('=').append('?').append(' ');
                                                ibuff.append("ORDER BY").append(' ');
                                                ibuff.append("COLUMN_POSITION");
                                                String sqle = ibuff.toString();
                                                indexp_st = sqlConnection.prepareStatement(sqle);

                                            }
                                            expressions = setIndexExpression(sqlConnection,index,owner,indexName,indexp_st);
                                        }else if ("BITMAP".equalsIgnoreCase(indexType)){
                                            indexProxy.setBitmapIndex(true);
                                            index.setBitmapIndex(true);
                                        }else {
                                            indexProxy.setBitmapIndex(false);
                                            // NORMAL/REV denotes a reverse-key index.
                                            if("NORMAL/REV".equalsIgnoreCase(indexType)){
                                                indexProxy.setSortedRows(IndexProxyOracle.REVERSE);
                                            }
                                        }
                                    }
                                    SnapshotOracle sn = tp.getSnapshot();
                                    // A snapshot built with USING INDEX takes this index's
                                    // tablespace, unless this is the index used by the primary
                                    // key.
                                    if(sn != null && "YES".equalsIgnoreCase(sn.getUseIndex())){
                                        Index pk = (Index)tp.getTable().getPK();
                                        boolean pkind = false;
                                        if(pk != null){
                                            if(pk.getUsingIndex() != null){
                                                if(index.getName().equalsIgnoreCase(pk.getUsedIndexName()) )
                                                    pkind = true;
                                            }
                                        }
                                        if(!pkind)
                                            sn.setIndexTablespace(indexProxy.getTableSpace());
                                    }
                                    String expres = index.getIndexExpression();
                                    boolean is_expr = false;
                                    // A non-empty expression here was set from ind_expressions by
                                    // setIndexExpression.
                                    if(!"".equals(expres)){
                                        is_expr = true;
                                        // For snapshot tables, indexes on SYS_OP_MAP_NONNULL or
                                        // M_ROW$$ are dropped. M_ROW$$ also means the snapshot was
                                        // built WITH ROWID.
                                        if(sn != null){
                                            if(expres.indexOf("SYS_OP_MAP_NONNULL") > -1)
                                                toremove = true;
                                            else if("M_ROW$$".equalsIgnoreCase(expres.trim())){
                                                toremove = true;
                                                sn.setWith("ROWID");
                                            }
                                            if (toremove){
                                                index.remove();
                                                // Only one row is consumed here before the outer
                                                // loop restarts on whatever row is now current.
                                                moreRows = rs.next();
                                                continue;
                                            }
                                        }
                                    }

                                    setIndexProperties(sqlConnection,table,indexProxy,storageDesign,rs,psh,bitmapIndex);
                                    // For an index-organized table, the IOT index carries the
                                    // table's storage. Its tablespace (only if the table has
                                    // none), logging, segment, compression, threshold and
                                    // including column are copied onto the table proxy.
                                    if((indexType != null) && indexType.startsWith("IOT") && tp != null &&  "INDEX".equals(tp.getOrganization())){
                                        if (tp.getTableSpace() == null)
                                            tp.setTableSpace(indexProxy.getTableSpace());
                                        tp.setLogging(indexProxy.getLogging());
                                        tp.setSegment(indexProxy.getSegment());
                                        tp.setIotCompress(indexProxy.getCompress());
                                        tp.setIotPctThreshold(rs.getInt("PCT_THRESHOLD"));
                                        int includeColumn = rs.getInt("INCLUDE_COLUMN");
                                        if (includeColumn > 0 && colMap != null) {
                                            // The key is "schema:table:position", e.g. "HR:EMP:3"
                                            // for the third column of HR.EMP. The value is that
                                            // column's object id.
                                            String colMapKey = dbo.getSchema() + ":" + dbo.getName() + ":" + Integer.toString(includeColumn);
                                            String colObjId = (String)colMap.get(colMapKey);
                                            if (colObjId != null)
                                                tp.setIotIncluding(tp.getColumnProxy(colObjId));
                                        }

                                        // Prepared once on first need and reused for every later
                                        // IOT table. The finally block closes it.
                                        if(overflow_st == null)
                                            overflow_st = sqlConnection.prepareStatement(overflowsql);
                                        try
                                        {
                                            overflow_st.setString(1, dbo.getSchema());
                                            overflow_st.setString(2, dbo.getName());
                                            try (ResultSet overflowRS = overflow_st.executeQuery()) {
                                                if(overflowRS != null){
                                                    while (overflowRS.next()) {
                                                        String iotType = overflowRS.getString("IOT_TYPE");
                                                        if(iotType != null){
                                                            if(iotType.equals("IOT_OVERFLOW")){
                                                                setOverflowProperties(tp,storageDesign,overflowRS);
                                                            }else if(iotType.equals("IOT_MAPPING")){
                                                                tp.setIOTMappingTable("YES");
                                                            }
                                                        }
                                                    }

                                                    overflowRS.close();
                                                }
                                            }
                                        } catch (Exception e) {
                                            //Log exception
                                            LOGGER.error("MOHTableOracle.initIndexes():", e);
                                        }
                                    }

                                    String ind_expr = "";
                                    boolean hasUnrecognizedCol = false;
                                    boolean first = true;
                                    int col_pos= 1;
                                    // One row per index column, so this loop eats the current
                                    // index's rows. The first row is already current. Each later
                                    // pass calls next() and stops at the first row of another
                                    // owner or index name, leaving that row current for the outer
                                    // loop. That is why the outer loop must not advance again
                                    // after this loop.
                                    while (moreRows) {
                                        if(!first){
                                            moreRows = rs.next();
                                            if(!moreRows || !indexName.equals(rs.getString("INDEX_NAME")) || !owner.equals(rs.getString("OWNER")))
                                                 break;
                                        }else
                                            first = false;
                                        // A bitmap join index may name columns of other tables.
                                        // Each row is kept as an owner/table/column holder, and
                                        // the column is resolved against the relational design.
                                        // The continue skips the plain-index column handling for
                                        // that row.
                                        if (bitmapIndex != null) {
                                            String oname = rs.getString("TABLE_OWNER");
                                            String tname = rs.getString("TABLE_NAME");
                                            String cname = rs.getString("COLUMN_NAME");
                                            // For a bitmap join index this keeps only the last
                                            // column name, which keeps ind_expr non-empty so the
                                            // index is not removed for lacking columns.
                                            ind_expr = cname;
                                            BitmapJoinIndexOracle.ColumnHolder ch = new BitmapJoinIndexOracle.ColumnHolder(oname, tname, cname);
                                            String descend = rs.getString("DESCEND");
                                            ch.sort = descend;
                                            bitmapIndex.getIndexColumnHolders().add(ch);
                                            Table ctable = getRelationalDesign().getTableSet().getBySchemaAndName(oname, tname);
                                            if (ctable != null) {
                                                Column column = (Column)ctable.getElementByName(cname);
                                                if (column != null) {
                                                    bitmapIndex.setIndexColumns(column.getObjectID());
                                                    bitmapIndex.setIndexColumns(descend);
                                                }
                                            }
                                            continue;
                                        }
                                        String cname = rs.getString("COLUMN_NAME");
                                        if(cname != null){
                                            String sortOrder = rs.getString("DESCEND");
                                            Column column = (Column)table.getElementByName(cname);
                                            String ciname = null;
                                            // The reported column name may not match a table
                                            // column, as happens for expression columns. The
                                            // expression at the same position is then tried as a
                                            // column name.
                                            if (column == null) {
                                                ExprHelp eh = getExprByColPos(expressions,col_pos);
                                                if(eh != null){
                                                    ciname = Token.getName(eh.expr);
                                                    if(ciname != null){
                                                        // the index column may be named after the expression: use the
                                                        // table column of that name if there is one
                                                        column = (Column)table.getElementByName(ciname);
                                                    }
                                                }
                                            }
                                            if(ciname != null){
                                                cname = ciname;
                                                // An unresolved descending column keeps its order in
                                                // the expression text, e.g. "NAME DESC".
                                                if (column == null && "DESC".equalsIgnoreCase(sortOrder)) {
                                                    cname = cname + " DESC";
                                                }
                                            }
                                            if (column != null) {
                                                // Columns of collection or structured type stay in
                                                // the index only for a DOMAIN index.
                                                if ((column.getCollectionType() != null ||
                                                        column.getStructuredType() != null) &&
                                                        !indexType.equals("DOMAIN")) {
                                                    toremove = true;
                                                }
                                                index.add(column);
                                                index.setColumnSortOrder(column, sortOrder);
                                                if(is_expr){
                                                    // When a column resolves, the index is kept as a
                                                    // column index, so the expression set by
                                                    // setIndexExpression is cleared.
                                                    index.setIndexExpression("");
                                                }
                                            } else {
                                                // A system-named SYS_NC column that is not part of
                                                // an expression index marks the index for removal.
                                                if ((!is_expr) && (cname.indexOf("SYS_NC") > -1))
                                                    toremove = true;
                                                hasUnrecognizedCol = true;
                                            }
                                            if (ind_expr.isEmpty())
                                                ind_expr = cname;
                                            else
                                                ind_expr = ind_expr + ", " + cname;
                                            // col_pos counts only rows with a column name,
                                            // starting at 1, to line up with COLUMN_POSITION of
                                            // the expressions.
                                            col_pos++;
                                        }
                                    }
                                    // A non-expression index that ended up with no column text is
                                    // removed.
                                    if ((!is_expr) && ind_expr.isEmpty())
                                        toremove = true;
                                    // If even one column did not resolve to a table column, the
                                    // whole index becomes an expression index. The resolved
                                    // columns are dropped and the joined text is used instead,
                                    // e.g. "ID, UPPER(NAME)".
                                    if (hasUnrecognizedCol) {
                                    	index.getElementsCollection().clear(); 
                                    	index.setIndexExpression(ind_expr);
                                        // An I_SNAP$_ index on M_ROW$$ belongs to the snapshot and
                                        // is not kept as a model index.
                                        if ("M_ROW$$".equals(ind_expr) && index.getName().startsWith("I_SNAP$_"))
                                            toremove = true;
                                    }
                                    if (toremove)
                                      index.remove();
                                    else {
                                        // Only indexes that are kept get an owning user and
                                        // schema.
                                        setIndexUser(indexProxy,storageDesign,owner);
                                    }
                                    if(bitmapIndex != null && indexProxy != null){
                                        indexProxy.setBitmapJoinIndex(bitmapIndex);
                                    }
                                }else{
                                    // Without an index proxy the row is skipped by advancing
                                    // exactly one row, and the outer loop starts again on the next
                                    // row.
                                    moreRows = rs.next();
                                }
                            }
                            rs.close();
                        }
                    }
                } catch (Exception e) {
                  //Log exception
                    LOGGER.error("MOHTableOracle.initIndexes():", e);
                }
            }
        }finally {
            Closeables.close(new PreparedStatement[]{overflow_st, indexp_st, psh.indspat_st, statement});
            // colMap is emptied after every call, even a failed one. Lookups into it are only good
            // within one initIndexes run.
            colMap.clear();

        }
    }
    /**
     * One column expression of an index and its 1-based COLUMN_POSITION.
     */
    class ExprHelp{
        String expr;
        int col_pos;
    }

    /**
     * Linear search by position. Returns null when the list is null or has no entry at that
     * position.
     */
    private ExprHelp getExprByColPos(List expressions, int pos) {
        if(expressions != null){
            Iterator it = expressions.iterator();
            while(it.hasNext()){
                ExprHelp eh = (ExprHelp)it.next();
                if(eh.col_pos == pos)
                    return eh;
            }
        }
        return null;
    }

    /**
     * Joins the expressions of one index in position order, e.g. "UPPER(NAME), ID", and sets the
     * result as the index expression if it is non-empty. Errors are logged, not thrown, and the
     * list gathered so far is returned, possibly empty.
     */
    private List setIndexExpression(Connection sqlConnection,Index index,String indexOwner, String indexName,PreparedStatement indexp_st) throws SQLException {
        List list = new ArrayList();
        ResultSet rs = null;
        try{
            indexp_st.setString(1,indexOwner);
            indexp_st.setString(2,indexName);
            rs = indexp_st.executeQuery();
            if(rs != null) {
                // join the column expressions into one index expression
                String funct_expr = "";
                boolean first = true;

                while (rs.next()) {
                    String col_expr = rs.getString("COLUMN_EXPRESSION");
                    int col_pos = rs.getInt("COLUMN_POSITION");
                    if(first){
                        funct_expr = col_expr;
                        first = false;
                    } else {
                        funct_expr = funct_expr + ", " + col_expr;
                    }
                    ExprHelp eh = new ExprHelp();
                    eh.expr = col_expr;
                    eh.col_pos = col_pos;
                    list.add(eh);
                }
                if (!"".equals(funct_expr)) {
                     index.setIndexExpression(funct_expr);
                }
                rs.close();
            }

        } catch (Exception e) {
            //Log exception
            LOGGER.error("MOHTableOracle.setIndexExpression():", e);
        } finally
        {
            Closeables.close(rs);
        }
        return list;
    }

    /**
     * Finds or creates the user and the schema object named userName. A user with no schema is
     * linked to this one. The proxy gets the user only when the user's schema is another object.
     * The index is always placed in the schema named userName.
     */
    private void setIndexUser(IndexProxyOracle indexProxy,StorageDesignOracle storageDesign,String userName){
        UserOracle user = (UserOracle)storageDesign.getUserSet().getByName(userName);
        if(user == null){
            user = storageDesign.getUserSet().createUser();
            user.setName(userName);
            stampModelObject(user,"",userName);
        }
        SchemaObjectSet schemaSet = ((RelationalDesign)indexProxy.getIndex().getDesignPart()).getSchemaObjectSet();
        SchemaObject so = (SchemaObject)schemaSet.getByName(userName);
        if(so == null){
            so = schemaSet.createSchemaObject(null);
            so.setName(userName);
            stampModelObject(so,"",userName);
        }
        if(user.getSchemaObject() == null){
            user.setSchemaObject(so);
        }
        if(user.getSchemaObject() != so){
            indexProxy.setUser(user);
        }
        indexProxy.getIndex().setSchemaObject(so);
    }

	/**
	 * A null or empty name leaves the proxy's tablespace unchanged. An unknown name is created in
	 * the model only for a non-temporary owning table. Otherwise the proxy gets a null tablespace.
	 */
	private void setIndexTableSpace(IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, String tsName) {
    	if (tsName != null && !"".equalsIgnoreCase(tsName)) {
    		TableSpaceOracle tableSpace = (TableSpaceOracle) storageDesign.getTableSpaceSet().getByName(tsName);
    		if (tableSpace == null) {
    			TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
    			if (tableProxy != null && tableProxy.getTemporary().equals("NO")) {
        			tableSpace = ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().createTableSpace();
        			tableSpace.setName(tsName);
        			stampModelObject(tableSpace, indexProxy, tsName);
    			}
    		}
    		indexProxy.setTableSpace(tableSpace);
    	}
    }

    /**
     * Copies one index row's storage, logging, parallel, visibility, compression and domain-index
     * attributes onto the proxy and, when given, onto the bitmap join index. Spatial indexes are
     * also linked to the table's spatial definitions.
     */
    private void setIndexProperties(Connection sqlConnection, Table table, IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, ResultSet resultSet, PSHolder psh, BitmapJoinIndexOracle bitmapIndex) throws Exception {
    	// A new segment is filled first and then swapped for an equal existing one, so identical
    	// storage clauses share one segment.
    	SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

    	int iniTrans = resultSet.getInt("INI_TRANS");
    	int maxTrans = resultSet.getInt("MAX_TRANS");
    	long initialExtent = resultSet.getLong("INITIAL_EXTENT");
    	long nextExtent = resultSet.getLong("NEXT_EXTENT");
    	// If the MIN_EXTENTS read throws, this sentinel stays and is still passed to
    	// setSCMinExtents when that setting is on.
    	int minExtents = Integer.MAX_VALUE;
    	String maxExtents = "";
    	try {
    		minExtents = resultSet.getInt("MIN_EXTENTS");
    	} catch (Exception e) { LOGGER.error("error in min_extent", e); }
    	try {
    		maxExtents = resultSet.getString("MAX_EXTENTS");
    	} catch (Exception e) { LOGGER.error("error in max_extent", e); }
    	int pctIncrease = resultSet.getInt("PCT_INCREASE");
    	int freeLists = resultSet.getInt("FREELISTS");
    	int freeListGroups = resultSet.getInt("FREELIST_GROUPS");
    	int pctFree = resultSet.getInt("PCT_FREE");
    	String logging = resultSet.getString("LOGGING");

    	String parallel = resultSet.getString("DEGREE");
    	String partitioned = resultSet.getString("PARTITIONED");
    	String bufferPool = resultSet.getString("BUFFER_POOL");

    	String itypeOwner = resultSet.getString("ITYP_OWNER");
    	String itypeName = resultSet.getString("ITYP_NAME");
    	String parameters = resultSet.getString("PARAMETERS");
    	String visibility = "";

    	if (storageDesign instanceof StorageDesignOraclev11g) {
    		visibility = resultSet.getString("VISIBILITY");
    	}
    	
    	// PREFIX_LENGTH is the key-compression prefix count. A NULL leaves compression unset, and
    	// non-numeric text is logged and ignored.
    	String compression = resultSet.getString("PREFIX_LENGTH");
    	if (compression != null) {
    		try {
    			indexProxy.setCompress(Integer.parseInt(compression));
    		} catch (NumberFormatException e) {
                LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value for KeyCompression", e);
            }
    	}

    	// Each storage value is copied only when the design's settings include that clause in DDL,
    	// so excluded clauses stay at the segment defaults.
    	if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
    		segment.setInitrans(iniTrans);
    		segment.setMaxTrans(maxTrans);
    	}
    	if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
    		segment.setSCInitialExtent(initialExtent);
    	}
    	if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
    		segment.setSCNextExtent(nextExtent);
    	}
    	if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
    		segment.setSCMinExtents(minExtents);
    	}
    		if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
    			segment.setSCMaxExtents(String.valueOf(maxExtents));
    		}

    	if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
    		segment.setSCPctIncrease(pctIncrease);
    	}
    	if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
    		segment.setSCFreeLists(freeLists);
    	}
    	if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
    		segment.setSCFreelistGroups(freeListGroups);
    	}
    	// getInt returns 0 for SQL NULL, so the getObject test is what lets an explicit PCT_FREE
    	// of 0 be kept while a NULL with no positive value is skipped.
    	if ((pctFree > 0 || resultSet.getObject("PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
    		segment.setPCTFree(pctFree);
    	}

    	if (logging != null) {
    		indexProxy.setLogging(logging.trim().toUpperCase());
    	}
    	if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
    		segment.setSCBufferPool(bufferPool.trim());
    	}

        // reuse an equal existing segment and drop the newly created one
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if ( tsegment != segment ) {
            segment.remove(true);
        }
        // From here on, segment is the instance that findEqual returned, so the spatial PARAMETERS
        // overrides below change that object, which is the one set on the proxy and the bitmap
        // index.
        segment = tsegment;
        indexProxy.setSegment(segment);
        if (bitmapIndex != null) {
        	bitmapIndex.setSegment(tsegment);
        	bitmapIndex.setLocalPartitioning(partitioned);
        	bitmapIndex.setLogging(logging);
        }

		// A DEGREE of "1" means serial. Any other value, for example "4" or "DEFAULT", turns
		// parallel on and keeps the trimmed text as the degree.
		if ("1".equals(parallel.trim())) {
			indexProxy.setParallel("NO");
		} else {
			indexProxy.setParallel("YES");
			indexProxy.setDegree(parallel.trim());
		}

		// VISIBILITY is read only for v11g designs, so any other design keeps an empty string and
		// never reaches this IndexProxyOraclev10g cast.
		if ("INVISIBLE".equalsIgnoreCase(visibility)) {
			((IndexProxyOraclev10g) indexProxy).setInvisible("YES");
		}
		// Spatial indexes are recognised by the MDSYS.SPATIAL_INDEX index type. Only these resolve
		// a column through all_sdo_index_info.
		if ((itypeOwner != null) && (itypeName != null) && itypeOwner.equalsIgnoreCase("MDSYS") && itypeName.equals("SPATIAL_INDEX")) {
            String name = getSpatialColumnName(sqlConnection, table, indexProxy, psh);
            Index index = indexProxy.getIndex();
            index.setSpatialIndex(true);
            Column spaColumn = (Column)table.getElementByName(name);
            Iterator it = table.getSpatialDefinitions().iterator();
            SpatialColumnDefObject spaColumnDef = null;
            boolean funcind = false;
            // Matching order: by the named column first; otherwise by a definition whose function
            // expression equals the name; otherwise, if the index has an expression, by the first
            // function definition. Function matches set funcind and go to the else branch below.
            if (spaColumn != null) {
                while ( it.hasNext() ) {
                    spaColumnDef = (SpatialColumnDefObject)it.next();
                    if ( spaColumnDef.getSpatialColumn() == spaColumn ) {
                        break;
                    }
                    spaColumnDef = null;
                }
            } else {
                while ( it.hasNext() ) {
                    spaColumnDef = (SpatialColumnDefObject)it.next();
                    if ( spaColumnDef.getFuncExpression().equals(name) ) {
                        funcind = true;
                        break;
                    }
                    spaColumnDef = null;
                }
                if (spaColumnDef == null && index.hasIndexExpression()) {
                    it = table.getSpatialDefinitions().iterator();
                    while ( it.hasNext() ) {
                        spaColumnDef = (SpatialColumnDefObject)it.next();
                        if ( spaColumnDef.isFunction() ) {
                            funcind = true;
                            break;
                        }
                        spaColumnDef = null;
                    }
                }
            }
            // Plain column match. The definition is bound to the index and any function state on
            // it is cleared.
            if (spaColumnDef != null && !funcind) {
                indexProxy.getIndex().setSpatialColumnDefiniton(spaColumnDef);
                spaColumnDef.setSpatialIndex(index);
                if (spaColumn != null) {
                    spaColumnDef.setFunction(false);
                    spaColumnDef.setFuncExpression("");
                    if (indexProxy.getIndex().getElementsCollection().size() == 0) {
                        indexProxy.getIndex().add(spaColumn);
                    }
                } else if (spaColumnDef.isFunction()) {
                    indexProxy.getIndex().setIndexExpression(name);
                }
                if ( spaColumnDef.getSpatialColumn() != null ) {
                    indexProxy.getIndex().add(spaColumnDef.getSpatialColumn());
                }
            } else {
                if (spaColumnDef == null) {
                    spaColumnDef = new SpatialColumnDefObject(table);
                    table.addSpatialDefinition(spaColumnDef);
                }
                spaColumnDef.setSpatialIndex(index);
                if (index.hasIndexExpression()) {
                    index.setSpatialColumnDefiniton(spaColumnDef);
                    if (!spaColumnDef.isFunction()) {
                        spaColumnDef.setFunction(true);
                        spaColumnDef.setFuncExpression(index.getIndexExpression());
                    }
                }
            }
            // PARAMETERS is a space-separated list of name=value pairs, for example
            // "tablespace=USERS layer_gtype=POINT". Newlines are removed first so pairs split
            // across lines still parse. A token without exactly one '=' is ignored.
            if (parameters != null) {
            	// The stripped text also replaces parameters, so setIndexDomainParameters below
            	// stores the newline-free form for spatial indexes.
            	parameters = Token.replaceAll(parameters, "\n", "");
                StringTokenizer tokens = new StringTokenizer(parameters, " ");
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    String[] param = token.split("=");
                    if (param.length == 2) {
                        String paramName = param[0];
                        String paramValue = param[1];
                        if (!paramValue.equals("")) {
                            if (paramName.equalsIgnoreCase("tablespace")) {
                            	TableSpaceOracle tablespace = (TableSpaceOracle) ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().getByName(paramValue);
                            	if (tablespace == null) {
                            		tablespace = storageDesign.getTableSpaceSet().createTableSpace();
                            		tablespace.setName(paramValue);
                                    stampModelObject(tablespace, indexProxy, paramValue);
                            	}
                                indexProxy.setTableSpace(tablespace);
                            } else if (paramName.equalsIgnoreCase("work_tablespace")) {
                                TableSpaceOracle tbSpace = (TableSpaceOracle) ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().getByName(paramValue);
                            	if (tbSpace == null) {
                                    tbSpace = storageDesign.getTableSpaceSet().createTableSpace();
                                    tbSpace.setName(paramValue);
                                    stampModelObject(tbSpace, indexProxy, paramValue);
                                }
                            	if (storageDesign instanceof StorageDesignOraclev9i) {
                                	((IndexProxyOraclev9i)indexProxy).setWorkTablespace(tbSpace);
                            	} else {
                                	((IndexProxyOraclev10g)indexProxy).setWorkTablespace(tbSpace);
                            	}
                            } else if (paramName.equalsIgnoreCase("layer_gtype")) {
                                indexProxy.getIndex().setLayerType(paramValue);
                            } else if (paramName.equalsIgnoreCase("sdo_indx_dims")) {
                                try {
                                    indexProxy.getIndex().setDimensionsNumber(Integer.parseInt(paramValue));
                                } catch (NumberFormatException e) {
                                    LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value.", e);
                                }
                            } else if (paramName.equalsIgnoreCase("geodetic")) {
                            	indexProxy.getIndex().setGeodetic("NO");
                            } else if (paramName.equalsIgnoreCase("sdo_non_leaf_tbl") && paramValue.equalsIgnoreCase("TRUE")) {
            					if (storageDesign instanceof StorageDesignOraclev9i) {
                                	((IndexProxyOraclev9i)indexProxy).setNonLeaf("YES");
            					} else {
                                	((IndexProxyOraclev10g)indexProxy).setNonLeaf("YES");
            					}
                            } else {
                            	// These keys override the values taken from the dictionary columns
                            	// above, but only when the matching include setting is on. A bad
                            	// number is logged and the remaining tokens are still processed.
                            	try {
                            		if (paramName.equalsIgnoreCase("initial") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
                                        segment.setSCInitialExtent(Long.parseLong(paramValue));
                            		} else if (paramName.equalsIgnoreCase("next") && segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
                                        segment.setSCNextExtent(Long.parseLong(paramValue));
                            		} else if (paramName.equalsIgnoreCase("minextents") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
                                        segment.setSCMinExtents(Integer.parseInt(paramValue));
                            		} else if (paramName.equalsIgnoreCase("maxextents") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
                                        segment.setSCMaxExtents(paramValue);
                            		} else if (paramName.equalsIgnoreCase("pctincrease") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
                                        segment.setSCPctIncrease(Integer.parseInt(paramValue));
                            		} else if (paramName.equalsIgnoreCase("sdo_rdr_pctfree") && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
                                        segment.setPCTFree(Integer.parseInt(paramValue));
                            		}
                                } catch (NumberFormatException e) {
                                    LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value.", e);
                                }
                            }
                        }
                    }
                }
            }
        }

		if ((itypeOwner != null) && (itypeName != null)) {
			// The type is stored qualified as owner.name, for example "MDSYS.SPATIAL_INDEX".
			indexProxy.setIndexType(itypeOwner + "." + itypeName);
			if (parameters != null) {
				indexProxy.setIndexDomainParameters(parameters);
			}
		}

		// Any value other than "YES" (case-insensitive) marks the index as not partitioned.
		if ("YES".equalsIgnoreCase(partitioned.trim())) {
			indexProxy.setPartitioned(true);
		} else {
			indexProxy.setPartitioned(false);
		}
    }

    /**
     * Applies the DEF_* defaults, which are the storage settings inherited by partitions. The
     * extent values are read as text because they can be the literal "DEFAULT", which leaves the
     * clause unset.
     */
    private void setDefIndexProperties(IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, ResultSet resultSet) throws SQLException {
    	SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

    	int iniTrans = resultSet.getInt("DEF_INI_TRANS");
    	int maxTrans = resultSet.getInt("DEF_MAX_TRANS");
    	String initialExtent = resultSet.getString("DEF_INITIAL_EXTENT");
    	String nextExtent = resultSet.getString("DEF_NEXT_EXTENT");
    	String minExtents = resultSet.getString("DEF_MIN_EXTENTS");
    	String maxExtents = resultSet.getString("DEF_MAX_EXTENTS");
    	String pctIncrease = resultSet.getString("DEF_PCT_INCREASE");
    	int freeLists = resultSet.getInt("DEF_FREELISTS");
    	int freeListGroups = resultSet.getInt("DEF_FREELIST_GROUPS");
    	int pctFree = resultSet.getInt("DEF_PCT_FREE");
    	String bufferPool = resultSet.getString("DEF_BUFFER_POOL");
    	String logging = resultSet.getString("DEF_LOGGING");
    	if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
    		segment.setInitrans(iniTrans);
    		segment.setMaxTrans(maxTrans);
    	}
    	// Each parse is guarded on its own, so one bad or null value is only logged and does not
    	// stop the others.
    	try {
        	if (!initialExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
        		segment.setSCInitialExtent(Long.parseLong(initialExtent.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_INITIAL_EXTENT", e); }
    	try {
        	if (!nextExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
        		segment.setSCNextExtent(Long.parseLong(nextExtent.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_NEXT_EXTENT", e); }
    	try {
        	if (!minExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
        		segment.setSCMinExtents(Integer.parseInt(minExtents.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_MIN_EXTENTS", e); }
    		// MAX_EXTENTS is kept as text, so it needs no parse, only a null and "DEFAULT" check.
    		if (maxExtents != null && !maxExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
    			segment.setSCMaxExtents(maxExtents.trim());
        	}
    	try {
        	if (!pctIncrease.equals("DEFAULT") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
        		segment.setSCPctIncrease(Integer.parseInt(pctIncrease.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_PCT_INCREASE", e); }
    	if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
    		segment.setSCFreeLists(freeLists);
    	}
    	if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
    		segment.setSCFreelistGroups(freeListGroups);
    	}
    	// Same NULL test as in setIndexProperties: getInt gives 0 for a NULL DEF_PCT_FREE, so only
    	// a real column value or a positive number sets PCTFree.
    	if ((pctFree > 0 || resultSet.getObject("DEF_PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
    		segment.setPCTFree(pctFree);
    	}

    	if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
    		segment.setSCBufferPool(bufferPool.trim().toUpperCase());
    	}

    	if (logging != null) {
    		indexProxy.setLogging(logging.trim().toUpperCase());
    	}

        // reuse an equal existing segment and drop the newly created one
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if ( tsegment != segment ) {
            segment.remove(true);
        }
        segment = tsegment;
        indexProxy.setSegment(segment);
	}

    /**
     * Returns the COLUMN_NAME that all_sdo_index_info records for this index. If several rows
     * match, the last one wins. No rows or a query error gives null.
     */
    private String getSpatialColumnName(Connection sqlConnection, Table table, IndexProxyOracle indexProxy, PSHolder psh) throws SQLException {
        if ( psh.indspat_st == null ) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("SELECT").append(' ').append("COLUMN_NAME").append(' ');
            sbuff.append("FROM").append(' ').append("all_sdo_index_info").append(' ');
            sbuff.append("WHERE").append(' ').append("SDO_INDEX_OWNER").append('=').append('?').append(' ');
            sbuff.append("AND").append(' ').append("INDEX_NAME").append('=').append('?').append(' ');
            sbuff.append("AND").append(' ').append("TABLE_OWNER").append('=').append('?').append(' ');
            String sql = sbuff.toString();
            psh.indspat_st = sqlConnection.prepareStatement(sql);
        }
        String spaColumnName = null;
        String tableOwner = table.getSchema();
        UserOracle user = indexProxy.getUser();
        // The index owner comes from the proxy's user when one is set, otherwise from the index's
        // schema.
        String indexOwner = user != null ? user.getName() : indexProxy.getIndex().getSchema();
        ResultSet rs = null;
        try {
            psh.indspat_st.setString(1, indexOwner);
            psh.indspat_st.setString(2, indexProxy.getName());
            psh.indspat_st.setString(3, tableOwner);
            rs = psh.indspat_st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    spaColumnName = rs.getString("COLUMN_NAME");
                }
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.error("MOHTableOracle.getSpatialColumnName():", e);
        } finally {
        	Closeables.close(rs);
        }
        return spaColumnName;
    }
	/**
	 * Loads the partitions of one partitioned index. Local partitions become LocalIndexProperties
	 * per table partition, and global partitions are created on the index. Only statement
	 * preparation can throw out of this method.
	 */
	private void initIndexPartitioning(Connection sqlConnection, IndexProxyOracle indexProxy, String partitionType) throws SQLException {
		StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();		
		// The statement is prepared once per setIndexPartitioning run and reused for every index.
		// It stays bound to the connection passed on that first call.
		if(indpart_st == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("PARTITION_NAME").append(',');
			buffer.append("HIGH_VALUE").append(',');
			buffer.append("PARTITION_POSITION").append(',');
			buffer.append("TABLESPACE_NAME").append(',');
			buffer.append("PCT_FREE").append(',');
			buffer.append("INI_TRANS").append(',');
			buffer.append("MAX_TRANS").append(',');
			buffer.append("INITIAL_EXTENT").append(',');
			buffer.append("NEXT_EXTENT").append(',');
			buffer.append("MIN_EXTENT").append(',');
			buffer.append("MAX_EXTENT").append(',');
			buffer.append("PCT_INCREASE").append(',');
			buffer.append("FREELISTS").append(',');
			buffer.append("FREELIST_GROUPS").append(',');
			buffer.append("LOGGING").append(',');
			buffer.append("COMPRESSION").append(',');
			buffer.append("BUFFER_POOL").append(',');		
			buffer.append("PARAMETERS").append(' ');
			buffer.append("FROM").append(' ');
			// dbaUser selects the DBA view; otherwise the ALL view is read, which is limited to
			// what the session can see.
			buffer.append(dbaUser ? "dba_ind_partitions" : "all_ind_partitions").append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("INDEX_OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("INDEX_NAME").append('=').append('?').append(' ');
			buffer.append("ORDER BY").append(' ');
			buffer.append("PARTITION_POSITION");
			String sql = buffer.toString();
			indpart_st = sqlConnection.prepareStatement(sql);
		}
		ResultSet rs = null;	
		
		try {					
			UserOracle user = indexProxy.getUser();
			// The owner falls back to the schema name. If neither is set, the empty string is
			// bound.
			String ownerName = "";
			if (user != null) {
				ownerName = user.getName();
			} else {
				SchemaObject schema = indexProxy.getIndex().getSchemaObject();
				if(schema != null)
					ownerName = schema.getName();
			}
			indpart_st.setString(1, ownerName);
			indpart_st.setString(2, indexProxy.getName());
			rs = indpart_st.executeQuery();
			if(rs != null) {
				// Only the exact string "LOCAL" takes the local path; every other value is treated
				// as global. A null partitionType throws here, and the catch below logs it.
				if(partitionType.equals("LOCAL")) {
					TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy(); 
					while(rs.next()) {						
						// PARTITION_POSITION is 1-based and the table's partition list is 0-based,
						// so position 1 maps to element 0. A SQL NULL reads as 0 and becomes -1,
						// so that row is skipped.
						int partitionPos = rs.getInt("PARTITION_POSITION") - 1;
						String pparameters = rs.getString("PARAMETERS");	
						String partitionName = rs.getString("PARTITION_NAME");
						String compression = rs.getString("COMPRESSION");
						if(partitionPos >= 0) {
							// The local index partition is matched to the table partition at the
							// same position, not by name. This relies on the rows being ordered by
							// PARTITION_POSITION.
							StorageObject partition = (StorageObject)tableProxy.getPartitions().getElement(partitionPos);
							if(partition != null) {											
								LocalIndexProperties lip = storageDesign.getLocalIndexPropertiesSet().getLocalIndexPropertiesFor(partition, indexProxy);
								// Existing properties for this partition and index are reused, so
								// importing again updates them instead of adding a second set.
								if (lip == null) {
									lip = storageDesign.getLocalIndexPropertiesSet().createLocalIndexProperties();
									lip.setIndex(indexProxy);
									//NOTICE: if index is for bitmap join index, the index used by LocalIndexProperties is the JoinIndex of BmjProxy
									if(indexProxy.getBitmapJoinIndex() != null){
										lip.setIndex(indexProxy.getBitmapJoinIndex());
									}
									lip.setPartition(partition);
									lip.setLogging(indexProxy.getLogging());
								}
								lip.setPartitionName(partitionName); 
								// Key compression is turned off for this partition only when the
								// index compresses keys and the partition reports DISABLED.
								if(compression != null && indexProxy.getCompress() > 0 && compression.equalsIgnoreCase("DISABLED")) {
									lip.setKeyCompress("NO");
								}
								// When PARAMETERS is present, only the name=value pairs are read.
								// The storage columns of the row are used only when PARAMETERS is
								// null.
								if (pparameters != null) {
									// The text is split on spaces and each token on '='. For
									// example, "tablespace=USERS layer_gtype=POINT" sets
									// tablespace USERS and layer type POINT. A token that does not
									// split into exactly two parts is ignored.
									StringTokenizer tokens = new StringTokenizer(pparameters, " ");
									while (tokens.hasMoreTokens()) {
										String token = tokens.nextToken();
										String param[] = token.split("=");
										if (param.length == 2) {	
											String paramName = param[0];
											String paramValue = param[1];
											
											if(!paramValue.equals("")){
												if (paramName.equalsIgnoreCase("tablespace")) {														
													TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(paramValue);
													if (tablespace == null) {
														tablespace = storageDesign.getTableSpaceSet().createTableSpace();
														tablespace.setName(paramValue);
														stampModelObject(tablespace, indexProxy, paramValue);
													}
													lip.setTableSpace(tablespace);														
												}else if (paramName.equalsIgnoreCase("work_tablespace")) {														
													TableSpaceOracle tempTBSpace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(paramValue);
													if (tempTBSpace == null) {
														tempTBSpace = storageDesign.getTableSpaceSet().createTableSpace();
														tempTBSpace.setName(paramValue);
														stampModelObject(tempTBSpace, indexProxy, paramValue);
													}
													lip.setWorkTablespace(tempTBSpace);	
												}															
												else if(paramName.equalsIgnoreCase("layer_gtype")) {
													lip.setLayerType(paramValue);
												}			
												else if(paramName.equalsIgnoreCase("sdo_non_leaf_tbl") && paramValue.equalsIgnoreCase("TRUE")){
													// The non-leaf flag is set only for the v9i and v10g
													// storage designs. Under any other design it is
													// ignored.
													if(storageDesign instanceof StorageDesignOraclev9i)
														((IndexProxyOraclev9i)indexProxy).setNonLeaf("YES");
													else if(storageDesign instanceof StorageDesignOraclev10g)
														((IndexProxyOraclev10g)indexProxy).setNonLeaf("YES");
												}
												else {
													// Any other parameter goes into the segment of these
													// properties. The segment is created on first use,
													// so later parameters of the same row write into the
													// same segment.
													SegmentOracle segment = lip.getSegment();
													if (segment == null) {
														segment = storageDesign.getSegmentSet().createSegment();
														lip.setSegment(segment);
													}
		
													// A value that is not a number is logged and
													// skipped, and parsing continues with the next
													// token.
													try {
														// Each value is kept only when the design settings
														// include that clause in generated DDL. Otherwise
														// the parameter is dropped without notice.
														if (paramName.equalsIgnoreCase("initial") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {														
															segment.setSCInitialExtent(Long.parseLong(paramValue));														
														} else if (paramName.equalsIgnoreCase("next") && segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {														
															segment.setSCNextExtent(Long.parseLong(paramValue));
														} else if (paramName.equalsIgnoreCase("minextents") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {														
															segment.setSCMinExtents(Integer.parseInt(paramValue));
														} else if (paramName.equalsIgnoreCase("maxextents") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {														
															segment.setSCMaxExtents(paramValue);
														} else if (paramName.equalsIgnoreCase("pctincrease") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {														
															segment.setSCPctIncrease(Integer.parseInt(paramValue));
														} else if (paramName.equalsIgnoreCase("sdo_rdr_pctfree") && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {														
															segment.setPCTFree(Integer.parseInt(paramValue));
														}														
													} catch (NumberFormatException e) {
														LOGGER.error("MOHTableOracle.initIndexPartitioning(): Can not parse string value", e);
													}											
												}
											}												
										}
									}	
								} else {
									String tablespaceName = rs.getString("TABLESPACE_NAME");
									int iniTrans = rs.getInt("INI_TRANS");
									int maxTrans = rs.getInt("MAX_TRANS");
									long initialExtent = rs.getLong("INITIAL_EXTENT");
									long nextExtent = rs.getLong("NEXT_EXTENT");
									// Integer.MAX_VALUE stays only if reading the column throws. A
									// SQL NULL makes getInt return 0 instead.
									int minExtents = Integer.MAX_VALUE; 
									int maxExtents = Integer.MAX_VALUE;
									try { 
										minExtents = rs.getInt("MIN_EXTENT");
									} catch(Exception e) { 
										LOGGER.error("error in min_extent", e); 
									}	
									try {
										maxExtents = rs.getInt("MAX_EXTENT");
									} catch(Exception e) {
										LOGGER.error("error in max_extent", e); 
									}
									int pctIncrease = rs.getInt("PCT_INCREASE");
									int freeLists = rs.getInt("FREELISTS");
									int freeListGroups = rs.getInt("FREELIST_GROUPS");
									int pctFree = rs.getInt("PCT_FREE");
									String logging = rs.getString("LOGGING");
									String bufferPool = rs.getString("BUFFER_POOL");
	
									
									if(tablespaceName != null && tablespaceName.length() > 0) {
										TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
										if(tablespace == null) {
											tablespace = storageDesign.getTableSpaceSet().createTableSpace();
											tablespace.setName(tablespaceName);
											stampModelObject(tablespace, indexProxy, tablespaceName);
										}
										lip.setTableSpace(tablespace);																											
									}
					
									// A fresh segment is fully populated first and then matched
									// against existing ones. An equal segment is shared and the
									// fresh one is removed. Setting values after findEqual would
									// change a segment other objects may share.
									SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
									if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
										segment.setInitrans(iniTrans);
										segment.setMaxTrans(maxTrans);
									}
									if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
										segment.setSCInitialExtent(initialExtent);
									}
									if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
										segment.setSCNextExtent(nextExtent);
									}
									if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
										segment.setSCMinExtents(minExtents);
									}
									if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
										segment.setSCMaxExtents(String.valueOf(maxExtents));
									}
									if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
										segment.setSCPctIncrease(pctIncrease);							
									}						
									if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
										segment.setSCFreeLists(freeLists);
									}
									if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
										segment.setSCFreelistGroups(freeListGroups);
									}
									if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {							
										segment.setPCTFree(pctFree);
									}
									
	
									// Logging is stored trimmed and upper-cased on the local index
									// properties, not on the segment.
									if(logging != null) {
										lip.setLogging(logging.trim().toUpperCase());
									}
					
									if(bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
										segment.setSCBufferPool(bufferPool.trim());
									}
									
									SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
									lip.setSegment(tsegment);
									if(tsegment != segment) {
										segment.remove(true);
									}
								}									
							}
						}
					}
				} else { //GLOBAL			
					// Without a global partition list, no global partitions are created for this
					// index.
					IndexGlobalPartitionsListOracle globalPartList = indexProxy.getIndexGlobalPartitionsList();					
					if(globalPartList != null) { 
						while(rs.next()) { 
							String high_value = rs.getString("HIGH_VALUE");
							String pparameters = rs.getString("PARAMETERS");
							// In the global path, rows that carry PARAMETERS are skipped entirely.
							if (pparameters == null){	  
								String partitionName = rs.getString("PARTITION_NAME");
								int position = rs.getInt("PARTITION_POSITION");
								String tablespaceName = rs.getString("TABLESPACE_NAME");
								int pctFree = rs.getInt("PCT_FREE");
								int iniTrans = rs.getInt("INI_TRANS");
								int maxTrans = rs.getInt("MAX_TRANS");
								long initialExtent = rs.getLong("INITIAL_EXTENT");
								long nextExtent = rs.getLong("NEXT_EXTENT");
								int minExtents = Integer.MAX_VALUE; 
								int maxExtents = Integer.MAX_VALUE;
								try { 
									minExtents = rs.getInt("MIN_EXTENT");
								} catch(Exception e) { 
									LOGGER.error("error in min_extent", e);
								}	
								try {
									maxExtents = rs.getInt("MAX_EXTENT");
								} catch(Exception e) {
									LOGGER.error("error in max_extent", e);
								}
								int pctIncrease = rs.getInt("PCT_INCREASE");
								int freeLists = rs.getInt("FREELISTS");
								int freeListGroups = rs.getInt("FREELIST_GROUPS");
								String logging = rs.getString("LOGGING");
								String bufferPool = rs.getString("BUFFER_POOL");
								
								TableSpaceOracle tablespace = null;
								// An empty or null tablespace name leaves the partition without a
								// tablespace.
								if(tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
									tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
									if(tablespace == null) {
										tablespace = storageDesign.getTableSpaceSet().createTableSpace();
										tablespace.setName(tablespaceName);
										stampModelObject(tablespace, indexProxy, tablespaceName);
									}							
								}
									
								SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
								if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
									segment.setPCTFree(pctFree);
								}
								if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
									segment.setInitrans(iniTrans);
									segment.setMaxTrans(maxTrans);
								}
								if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
									segment.setSCInitialExtent(initialExtent);
								}
								if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
									segment.setSCNextExtent(nextExtent);
								}
								if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
									segment.setSCMinExtents(minExtents);
								}
								if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
									segment.setSCMaxExtents(String.valueOf(maxExtents));
								}
								if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
									segment.setSCPctIncrease(pctIncrease);
								}						
								if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
									segment.setSCFreeLists(freeLists);
								}
								if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
									segment.setSCFreelistGroups(freeListGroups);
								}
					
								if(bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
									segment.setSCBufferPool(bufferPool.trim());
								}			
									
				
								// Same deduplication as for local partitions. The partition below
								// must receive the shared segment, not the removed one.
								SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
								if(tsegment != segment) {
									segment.remove(true);
								}
								segment = tsegment;
									
								IndexGlobalPartitionOracle partition = storageDesign.getIndexGlobalPartitionSet().createIndexGlobalPartition();
								partition.setName(partitionName);
								partition.setIndexGlobalPartList(globalPartList);
								indexProxy.getGlobalPartitions().add(partition);
								stampModelObject(partition, indexProxy, partitionName);							
									
								partition.setPosition(position);
				
								if(high_value != null)
									partition.setValueList(high_value);
								
								if(tablespace != null) {
									partition.setTableSpace(tablespace);									
								}
								
								// A logging value of NONE is not copied. A null value is passed
								// through as null.
								if(!"NONE".equalsIgnoreCase(logging)) {
									partition.setLogging(logging);
								}

									
								partition.setSegment(segment);
							}
						}		
					}
				}
				rs.close();
			}
			
			
		} catch(Exception e) {
			LOGGER.error("MOHTableOracle.initIndexPartitioning():", e);
		} finally {
			Closeables.close(rs);
		}

	}

	/**
	 * Prepared once on first use and then reused for every index. This object holds the
	 * statements, which stay bound to the connection they were first prepared on.
	 */
	private PreparedStatement indpartype_st = null;
	private PreparedStatement indglobpartcols_st = null;
	private PreparedStatement indpart_st = null;
	/**
	 * Loads partitioning details for the partitioned primary keys, unique keys and indexes
	 * of the given tables.
	 */
	public void setIndexPartitioning(Connection sqlConnection, StorageDesignOracle storageDesign, List dbos) throws Exception {		
		// Cleared so each run prepares fresh statements on the connection it is given. The finally
		// block below closes them.
		indpartype_st = null;
		indglobpartcols_st = null;
		indpart_st = null;
		
		try {			
			Iterator it = dbos.iterator();
			while(it.hasNext()) {
				DBObject dbo = (DBObject)it.next();
				// External tables are skipped.
				if (dbo.externalTable)
					continue;				
				
				TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
				// Primary keys, then unique keys, then indexes are processed, and only partitioned
				// ones are queried.
				Iterator pkIt = tableProxy.getPrimaryKeys().iterator();
				while(pkIt.hasNext()) {
					PKProxyOracle pkProxy =  (PKProxyOracle)pkIt.next();
					if(pkProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, pkProxy, storageDesign);						
					}
				}
			
				Iterator ukIt = tableProxy.getUniqueKeys().iterator();
				while(ukIt.hasNext()) {
					UniqueOracle ukProxy = (UniqueOracle)ukIt.next();
					if (ukProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, ukProxy, storageDesign);				
					}
				}

				Iterator indexIt = tableProxy.getIndexes().iterator();
				while(indexIt.hasNext()) {
					IndexProxyOracle indexProxy = (IndexProxyOracle)indexIt.next();				
					if(indexProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, indexProxy, storageDesign);					
					}
				}
			}		
		} finally {
			Closeables.close(new PreparedStatement[]{indpartype_st, indglobpartcols_st, indpart_st});
		}
	}

	private void
		setIndexPartitioningInfo(Connection sqlConnection,
								 IndexProxyOracle indexProxy, StorageDesignOracle storageDesign)
		throws SQLException
	{
		UserOracle user = indexProxy.getUser();
		// If there is neither a user nor a schema, the owner is bound as an empty string.
		String ownerName = "";
		if(user!=null)
			ownerName = user.getName();
		else
		{
			SchemaObject schema = indexProxy.getIndex().getSchemaObject();
			if(schema!=null)
				ownerName = schema.getName();
		}
		// Preparing happens outside the try block, so a failure here reaches the caller as
		// SQLException. Failures after this point are only logged.
		if(indpartype_st==null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("LOCALITY").append(',');
			buffer.append("PARTITIONING_TYPE").append(',');
			buffer.append("PARTITION_COUNT").append(',');
			buffer.append("DEF_TABLESPACE_NAME").append(',');
			buffer.append("DEF_PCT_FREE").append(',');
			buffer.append("DEF_INI_TRANS").append(',');
			buffer.append("DEF_MAX_TRANS").append(',');
			buffer.append("DEF_INITIAL_EXTENT").append(',');
			buffer.append("DEF_NEXT_EXTENT").append(',');
			buffer.append("DEF_MIN_EXTENTS").append(',');
			buffer.append("DEF_MAX_EXTENTS").append(',');
			buffer.append("DEF_PCT_INCREASE").append(',');
			buffer.append("DEF_FREELISTS").append(',');
			buffer.append("DEF_FREELIST_GROUPS").append(',');
			buffer.append("DEF_LOGGING").append(',');
			buffer.append("DEF_BUFFER_POOL").append(' ');
			buffer.append("FROM").append(' ');
			buffer.append(dbaUser?"dba_part_indexes":"all_part_indexes").append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("INDEX_NAME").append('=').append('?').append(' ');
			String sql = buffer.toString();
			indpartype_st = sqlConnection.prepareStatement(sql);
		}

		ResultSet rs = null;

		try
		{
			indpartype_st.setString(1,ownerName);
			indpartype_st.setString(2,indexProxy.getName());
			rs = indpartype_st.executeQuery();
			if(rs!=null)
			{
				// Only the first row is used, since owner and index name identify a single index.
				if (rs.next())
				{
					String partitionType="";
					String tablespaceName = rs.getString("DEF_TABLESPACE_NAME");
					String locality = rs.getString("LOCALITY");
					// A locality that is neither LOCAL nor GLOBAL leaves partitionType empty.
					// Nothing is then set on the proxy and no partitions are loaded.
					if("LOCAL".equalsIgnoreCase(locality))
					{
						partitionType = "LOCAL";
						setPartitionType(indexProxy,partitionType);
						setIndexTableSpace(indexProxy,storageDesign,tablespaceName);
						setDefIndexProperties(indexProxy,storageDesign,rs);
					}
					else if("GLOBAL".equalsIgnoreCase(locality))
					{
						//we should set that it global and which column(s) it is partitioned on
						IndexGlobalPartitionsListOracle igpl = storageDesign.getIndexGlobalPartitionsListSet().createIndexGlobalPartitionsList();
						indexProxy.setIndexGlobalPartitionsList(igpl);
						igpl.setIndex(indexProxy);

						//Check the version of the storage design model. The
						//specific one is IndexGlobalPartitionsListOraclev10g
						//so it should be instance of StorageDesignOraclev10g
						//  can be hash or range
						if (storageDesign instanceof StorageDesignOraclev10g)
						{
							// Any type other than RANGE is treated as hash, and the partition
							// count is stored for it.
							String partitioningType = rs.getString("PARTITIONING_TYPE");
							if(partitioningType.equalsIgnoreCase("RANGE")) {
								partitionType = "GLOBAL BY RANGE";
							}
							else {//hash
								partitionType = "GLOBAL HASH PARTITIONED BY QUANTITY";
								((IndexGlobalPartitionsListOraclev10g)igpl).setHashPQuantity(rs.getInt("PARTITION_COUNT"));
							}
						}
						else
						{
							//then it is at least 9i model
							partitionType = "GLOBAL";
						}
						setPartitionType(indexProxy,partitionType);

						setIndexTableSpace(indexProxy,storageDesign,tablespaceName);
						setDefIndexProperties(indexProxy,storageDesign,rs);

						//get columns and transfer to model object
						if(indglobpartcols_st==null)
						{
							StringBuffer buffer = new StringBuffer();
							buffer.append("SELECT").append(' ');
							buffer.append("COLUMN_NAME").append(',');
							buffer.append("COLUMN_POSITION").append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser?"dba_part_key_columns":"all_part_key_columns").append(' ');
							buffer.append("WHERE").append(' ');
							buffer.append("OWNER").append('=').append('?').append(' ');
							buffer.append("AND").append(' ');
							buffer.append("NAME").append('=').append('?').append(' ');
							buffer.append("AND").append(' ');
							buffer.append("OBJECT_TYPE").append('=').append('\'');
							buffer.append("INDEX").append('\'').append(' ');
							buffer.append("ORDER BY").append(' ');
							buffer.append("COLUMN_POSITION");
							String sql = buffer.toString();
							indglobpartcols_st = sqlConnection.prepareStatement(sql);
						}

						// Rows come ordered by COLUMN_POSITION, so partition key columns are
						// handed over in key order.
						ResultSet indglobpartcols_rs = null;

						try
						{
							indglobpartcols_st.setString(1,ownerName);
							indglobpartcols_st.setString(2,indexProxy.getName());
							indglobpartcols_rs = indglobpartcols_st.executeQuery();
							if(indglobpartcols_rs!=null)
							{
								while(indglobpartcols_rs.next())
								{
									String name = indglobpartcols_rs.getString("COLUMN_NAME");
									igpl.setGlobalPartColumns(igpl.columnNamesToColumnIDs(name));
								}
								indglobpartcols_rs.close();
							}
						}
						catch (Exception e)
						{
							LOGGER.error("MOHTableOracle.setIndexPartitioningInfo():",e);
						}
						finally
						{
							Closeables.close(indglobpartcols_rs);
						}
					}
					// get now local/global index partitions
					if(getDbmeHandler().isPartitions()&&
					  (partitionType.equals("LOCAL")||
					  partitionType.equals("GLOBAL BY RANGE")||
					  partitionType.equals("GLOBAL")))
						initIndexPartitioning(sqlConnection,indexProxy, partitionType);
				}
				rs.close();
			}
		}
		catch (Exception e)
		{
			LOGGER.error("MOHTableOracle.setIndexPartitioningInfo():",e);
		}
		finally
		{
			Closeables.close(rs);
		}
	}

	private void
		setPartitionType(IndexProxyOracle indexProxy,String partitionType)
	{
		boolean pk = indexProxy instanceof PKProxyOracle;
		boolean uk = indexProxy instanceof UniqueOracle;
		// The "else if" below holds whenever this test fails, so it is a plain else.
		if (pk || uk) //object type restriction
		{
			//need to modify the partitionType for v9i
			if (indexProxy instanceof PKProxyOraclev9i ||
				indexProxy instanceof UniqueOraclev9i)
			{
				// For 9i keys, "GLOBAL HASH PARTITIONED BY QUANTITY" also becomes "GLOBAL
				// PARTITIONED", because it starts with GLOBAL.
				if (partitionType.equals("LOCAL"))
					partitionType = "LOCAL PARTITIONED";
				else if (partitionType.startsWith("GLOBAL"))
					partitionType = "GLOBAL PARTITIONED";
			}
			if (pk)
				((PKProxyOracle)indexProxy).setUsingIndex(partitionType);
			else
				((UniqueOracle)indexProxy).setUsingIndex(partitionType);
		}
		else if (!pk && !uk)
		{
			indexProxy.setIndexPartitioned(partitionType);
		}
	}

	private void
		setUser(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,String userName)
	{
		UserOracle user = (UserOracle)storageDesign.getUserSet().getByName(userName);
		tableProxy.setUser(user);
	}

	private void
		setTableSpace(TableProxyOracle tableProxy,
					  StorageDesignOracle storageDesign,
					  String tsName)
		throws Exception
	{
		if(tsName!=null&&!"".equalsIgnoreCase(tsName))
		{
			// This relies on the proxy's temporary flag already being set by setProperties. Only
			// "NO" selects a permanent tablespace, and any other value selects a temporary one.
			if(tableProxy.getTemporary().equals("NO"))
			{
				TableSpaceOracle tableSpace =
					(TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tsName);
				// An unknown tablespace name is created in the design and stamped, so later tables
				// with the same name share it.
				if (tableSpace == null)
				{
					tableSpace = storageDesign.getTableSpaceSet().createTableSpace();
					tableSpace.setName(tsName);
					stampModelObject(tableSpace,tableProxy,tsName);
				}
				tableProxy.setTableSpace(tableSpace);
			}
			else
			{
				TemporaryTablespaceOracle tableSpace =
					(TemporaryTablespaceOracle)storageDesign.getTemporaryTablespaceSet().getByName(tsName);
				if (tableSpace == null)
				{
					tableSpace = storageDesign.getTemporaryTablespaceSet().createTemporaryTablespace();
					tableSpace.setName(tsName);
					stampModelObject(tableSpace,tableProxy,tsName);
				}
				tableProxy.setTemporaryTablespace(tableSpace);
			}
		}
	}

	private void
		setCluster(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,ResultSet resultSet)
		throws Exception
	{
		String clusterName = resultSet.getString("CLUSTER_NAME");
		if(clusterName!=null&&!"".equalsIgnoreCase(clusterName))
		{
			ClusterOracle cluster =
				(ClusterOracle)storageDesign.getClusterSet().getByName(clusterName);
			// Only clusters already in the design are linked. Unknown names are skipped silently.
			if(cluster!=null)
			{
				tableProxy.setCluster(cluster);
				containsClusterRefs = true;
			}
		}
	}

	private void
		setProperties(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,ResultSet resultSet,
					  boolean allProps)
		throws Exception
	{
		String logging = resultSet.getString("LOGGING");
		String parallel = resultSet.getString("DEGREE");
		String partitioned = resultSet.getString("PARTITIONED");
		String temporary = resultSet.getString("TEMPORARY");
		String duration = resultSet.getString("DURATION");
		String cache = resultSet.getString("CACHE");
		String rowMovement = resultSet.getString("ROW_MOVEMENT");
		String monitoring = null;
		String compression = null;
		String dependencies = null;
		// 9i designs read MONITORING but not COMPRESSION or DEPENDENCIES, and other designs the
		// reverse. The column left unread stays null and falls to the "NO" or unset branch below.
		if (storageDesign instanceof StorageDesignOraclev9i) {
			monitoring = resultSet.getString("MONITORING");
		}
		else {
			compression = resultSet.getString("COMPRESSION");
			dependencies = resultSet.getString("DEPENDENCIES");
		}
		String iotType = resultSet.getString("IOT_TYPE");
		if(iotType!=null)
			tableProxy.setOrganization("INDEX");
		// PARTITIONED, DEGREE and TEMPORARY are trimmed without a null check, so these columns
		// must be present and non-null.
		if("YES".equalsIgnoreCase(partitioned.trim()))
		{
			isPartitioned = true;
			tableProxy.setPartitioned("YES");
		}
		else
		{
			tableProxy.setPartitioned("NO");
			// A segment is built only for non-partitioned heap tables. Index-organized tables get
			// none.
			if(iotType==null)
			{
				SegmentOracle segment =
					storageDesign.getSegmentSet().createSegment();
				int iniTrans = resultSet.getInt("INI_TRANS");
				int maxTrans = resultSet.getInt("MAX_TRANS");
				long initialExtent = resultSet.getLong("INITIAL_EXTENT");
				long nextExtent = resultSet.getLong("NEXT_EXTENT");
				// If a read fails, the defaults Integer.MAX_VALUE and "" are passed on when the
				// matching include setting is on.
				int minExtents = Integer.MAX_VALUE;
				String maxExtents = "";
				try
				{
					minExtents = resultSet.getInt("MIN_EXTENTS");
				}
				catch(Exception e)
				{
					LOGGER.error("error in min_extent",e);
				}
				try
				{
					maxExtents = resultSet.getString("MAX_EXTENTS");
				}
				catch(Exception e)
				{
					LOGGER.error("error in max_extent",e);
				}
				int pctIncrease = resultSet.getInt("PCT_INCREASE");
				int freeLists = resultSet.getInt("FREELISTS");
				int freeListGroups = resultSet.getInt("FREELIST_GROUPS");
				int pctFree = resultSet.getInt("PCT_FREE");
				int pctUsed = resultSet.getInt("PCT_USED");
				String bufferPool = resultSet.getString("BUFFER_POOL");
				if (segment.getDesign().getSettings().isIncludeInitransInDDL())
				{
					segment.setInitrans(iniTrans);
					segment.setMaxTrans(maxTrans);
				}
				if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL())
					segment.setSCInitialExtent(initialExtent);
				if (segment.getDesign().getSettings().isIncludeNextExtentInDDL())
					segment.setSCNextExtent(nextExtent);
				if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL())
					segment.setSCMinExtents(minExtents);
				if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL())
					segment.setSCMaxExtents(String.valueOf(maxExtents));
				if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL())
					segment.setSCPctIncrease(pctIncrease);
				if (segment.getDesign().getSettings().isIncludeFreeListsInDDL())
					segment.setSCFreeLists(freeLists);
				if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
					segment.setSCFreelistGroups(freeListGroups);
				// getInt gives 0 for NULL, so the getObject check keeps an explicit PCT_FREE of 0.
				// PCT_USED of 0 is always dropped.
				if ((pctFree > 0 || (resultSet.getObject("PCT_FREE") != null)) &&
					(segment.getDesign().getSettings().isIncludePctFreeInDDL()))
					segment.setPCTFree(pctFree);
				if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
					segment.setPCTUsed(pctUsed);
				if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
					segment.setSCBufferPool(bufferPool.trim().toUpperCase());
				// reuse an equal existing segment and drop the new one
				SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
				if(tsegment!=segment)
					segment.remove(true);
				segment = tsegment;
				tableProxy.setSegment(segment);
			}
		}
		if(logging!=null)
			tableProxy.setLogging(logging.trim().toUpperCase());
		if("ENABLED".equalsIgnoreCase(compression))
		{
			tableProxy.setDataSegmentCompression("YES");
			if (storageDesign instanceof StorageDesignOraclev11g)
			{
				String compressFor = resultSet.getString("COMPRESS_FOR");
				if(compressFor!=null)
				{
					// Removes the suffix from the value, e.g. "QUERY LOW ROW LEVEL LOCKING"
					// becomes "QUERY LOW".
					int rowLevelLockingIndex = compressFor.indexOf(" ROW LEVEL LOCKING");
					if(rowLevelLockingIndex>-1)
						compressFor = compressFor.substring(0,rowLevelLockingIndex);
					((TableProxyOraclev11g)tableProxy).setCompressionType(compressFor);
				}
			}
		}
		if("ENABLED".equalsIgnoreCase(dependencies))
			tableProxy.setRowDependency("YES");
		// Only a degree of exactly "1" means no parallelism. Any other value, e.g. "4" or
		// "DEFAULT", is kept as the degree.
		if("1".equals(parallel.trim()))
			tableProxy.setParallel("NO");
		else
		{
			tableProxy.setParallel("YES");
			tableProxy.setDegree(parallel.trim());
		}
		if("Y".equalsIgnoreCase(temporary.trim()))
		{
			tableProxy.setTemporary("YES");
			// SYS$TRANSACTION means rows are deleted on commit. Any other duration, including
			// null, preserves rows.
			if("SYS$TRANSACTION".equalsIgnoreCase(duration))
				tableProxy.setTempPreserveRows("NO");
			else
				tableProxy.setTempPreserveRows("YES");
		}
		else
			tableProxy.setTemporary("NO");
		if("YES".equalsIgnoreCase(monitoring))
			tableProxy.setMonitoring("YES");
		else
			tableProxy.setMonitoring("NO");
		// Only "DISABLED" disables row movement. Null or any other value enables it.
		if("DISABLED".equalsIgnoreCase(rowMovement))
			tableProxy.setParttitionedRowMovement("DISABLE");
		else
			tableProxy. setParttitionedRowMovement("ENABLE");
		if (cache != null && "Y".equalsIgnoreCase(cache.trim()))
			tableProxy.setCache("YES");
		else
			tableProxy.setCache("NO");
		// The cast assumes 12cR2 designs always create TableProxyOraclev12c proxies. An INMEMORY
		// value other than DISABLED or ENABLED leaves the in-memory settings untouched.
		if (storageDesign instanceof StorageDesignOraclev12cR2 && allProps) {
			TableProxyOraclev12c tableProxy12c = (TableProxyOraclev12c)tableProxy;
			String inMemory = resultSet.getString("INMEMORY");
			if ("DISABLED".equals(inMemory))
				tableProxy12c.setInMemory("NO");
			else if ("ENABLED".equals(inMemory)) {
				tableProxy12c.setInMemory("YES");
				tableProxy12c.setInMemoryPriority(resultSet.getString("INMEMORY_PRIORITY"));
				tableProxy12c.setInMemoryDistribute(resultSet.getString("INMEMORY_DISTRIBUTE"));
				tableProxy12c.setInMemoryCompression(resultSet.getString("INMEMORY_COMPRESSION"));
				tableProxy12c.setInMemoryDuplicate(resultSet.getString("INMEMORY_DUPLICATE"));
			}
		}
	}

    private void setOverflowProperties(TableProxyOracle tableProxy, StorageDesignOracle storageDesign, 
                                       ResultSet resultSet) throws Exception{
        String tablespaceName = resultSet.getString("TABLESPACE_NAME");
        // A null or empty tablespace name leaves the overflow tablespace unset. An unknown name
        // creates a new tablespace in the design rather than failing.
        if (tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
            TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
            if (tablespace == null){
                tablespace = storageDesign.getTableSpaceSet().createTableSpace();
                tablespace.setName(tablespaceName);
                stampModelObject(tablespace, tableProxy, tablespaceName);
            }
            tableProxy.setIotOverflowTablespace(tablespace);
        }
        int iniTrans, maxTrans;
        long initialExtent, nextExtent;
        int minExtents, pctIncrease, freeLists, freeListGroups, pctFree, pctUsed;
        String maxExtents;
        String bufferPool;
        iniTrans = resultSet.getInt("INI_TRANS");
        maxTrans = resultSet.getInt("MAX_TRANS");
        initialExtent = resultSet.getLong("INITIAL_EXTENT");
        nextExtent = resultSet.getLong("NEXT_EXTENT");
        // If a read fails, these defaults are kept: MIN_EXTENTS stays Integer.MAX_VALUE and
        // MAX_EXTENTS stays an empty string, and the error is only logged.
        minExtents = Integer.MAX_VALUE;
        maxExtents = "";
        try{
            minExtents = resultSet.getInt("MIN_EXTENTS");
        } catch (Exception e) {
            LOGGER.error("error in min_extent", e);
        }
        try{
            maxExtents = resultSet.getString("MAX_EXTENTS");
        }catch (Exception e) {
            LOGGER.error("error in max_extent", e);
        }
        pctIncrease = resultSet.getInt("PCT_INCREASE");
        freeLists = resultSet.getInt("FREELISTS");
        freeListGroups = resultSet.getInt("FREELIST_GROUPS");
        pctFree = resultSet.getInt("PCT_FREE");
        pctUsed = resultSet.getInt("PCT_USED");
        bufferPool = resultSet.getString("BUFFER_POOL");

        SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

        if (segment.getDesign().getSettings().isIncludeInitransInDDL()){
            segment.setInitrans(iniTrans);
            segment.setMaxTrans(maxTrans);
        }
        if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL())
            segment.setSCInitialExtent(initialExtent);
        if (segment.getDesign().getSettings().isIncludeNextExtentInDDL())
            segment.setSCNextExtent(nextExtent);
        if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL())
            segment.setSCMinExtents(minExtents);
        if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL())
            segment.setSCMaxExtents(String.valueOf(maxExtents));
        if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL())
            segment.setSCPctIncrease(pctIncrease);
        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL())
            segment.setSCFreeLists(freeLists);
        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
            segment.setSCFreelistGroups(freeListGroups);
        // getInt returns 0 for SQL NULL, so the getObject check lets an explicit PCT_FREE of 0 be
        // kept while a NULL one is skipped.
        if ((pctFree > 0 || resultSet.getObject("PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL())
            segment.setPCTFree(pctFree);
        // PCT_USED is copied only when positive, so 0 and NULL are both left unset.
        if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
            segment.setPCTUsed(pctUsed);
        if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
            segment.setSCBufferPool(bufferPool.trim().toUpperCase());
        // Segments are shared by value. When findEqual returns a different, equal segment, the one
        // just built is removed and the proxy is pointed at the existing one.
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if (tsegment != segment) {
            segment.remove(true);
        }
        segment = tsegment;
        
        tableProxy.setIotOverflowSegment(segment);
        String logging = resultSet.getString("LOGGING");
        if (logging != null)
            tableProxy.setIotOverflowLogging(logging.trim());
    }

    /**
     * Copies the partitioned table's default (DEF_) storage attributes onto a new segment and its
     * logging and compression onto the proxy. The result set must come from getPartTablesQuery.
     */
    private void setDefProperties(TableProxyOracle tableProxy, StorageDesignOracle storageDesign, ResultSet resultSet) throws Exception{
        SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
        int iniTrans, maxTrans;
        String initialExtent, nextExtent;
        String maxExtents, pctIncrease, minExtents;
        int freeLists, freeListGroups, pctFree, pctUsed;
        String bufferPool, logging, compression;

        iniTrans = resultSet.getInt("DEF_INI_TRANS");
        maxTrans = resultSet.getInt("DEF_MAX_TRANS");
        // Extent and increase values are read as strings because the column may hold the literal
        // DEFAULT. That value is skipped rather than parsed.
        initialExtent = resultSet.getString("DEF_INITIAL_EXTENT");
        nextExtent = resultSet.getString("DEF_NEXT_EXTENT");
        minExtents = resultSet.getString("DEF_MIN_EXTENTS");
        maxExtents = resultSet.getString("DEF_MAX_EXTENTS");
        pctIncrease = resultSet.getString("DEF_PCT_INCREASE");
        freeLists = resultSet.getInt("DEF_FREELISTS");
        freeListGroups = resultSet.getInt("DEF_FREELIST_GROUPS");
        pctFree = resultSet.getInt("DEF_PCT_FREE");
        pctUsed = resultSet.getInt("DEF_PCT_USED");
        bufferPool = resultSet.getString("DEF_BUFFER_POOL");
        logging = resultSet.getString("DEF_LOGGING");
        compression = null;
        // The partition query selects DEF_COMPRESSION only for v10g designs and later, so it is
        // not read for a v9i design.
        if (!(storageDesign instanceof StorageDesignOraclev9i))
            compression = resultSet.getString("DEF_COMPRESSION");

        if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
            segment.setInitrans(iniTrans);
            segment.setMaxTrans(maxTrans);
        }
        // A value that does not parse as a number is only logged, and that attribute stays unset.
        // The remaining attributes are still applied.
        try {
            if (initialExtent != null && !initialExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL())
                segment.setSCInitialExtent(Long.parseLong(initialExtent.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_INITIAL_EXTENT", e);
        }
        try {
            if (nextExtent != null && !nextExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeNextExtentInDDL())
                segment.setSCNextExtent(Long.parseLong(nextExtent.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_NEXT_EXTENT", e);
        }
        try {
            if (minExtents != null && !minExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL())
                segment.setSCMinExtents(Integer.parseInt(minExtents.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_MIN_EXTENTS", e);
        }
        if (maxExtents != null && !maxExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL())
            segment.setSCMaxExtents(maxExtents.trim());
        try {
            if (pctIncrease != null && !pctIncrease.equals("DEFAULT") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL())
                segment.setSCPctIncrease(Integer.parseInt(pctIncrease.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_PCT_INCREASE", e);
        }
        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL())
            segment.setSCFreeLists(freeLists);
        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
            segment.setSCFreelistGroups(freeListGroups);
        if ((pctFree > 0 || resultSet.getObject("DEF_PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL())
            segment.setPCTFree(pctFree);
        if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
            segment.setPCTUsed(pctUsed);
        if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
            segment.setSCBufferPool(bufferPool.trim().toUpperCase());
        if (logging != null)
            tableProxy.setLogging(logging.trim().toUpperCase());
        if ("ENABLED".equalsIgnoreCase(compression)) {
            tableProxy.setDataSegmentCompression("YES");
            if (storageDesign instanceof StorageDesignOraclev11g) {
                // Only the v11g branch of getPartTablesQuery selects DEF_COMPRESS_FOR. The cast
                // below assumes a v11g design always holds v11g table proxies.
                String compressFor = resultSet.getString("DEF_COMPRESS_FOR");
                if (compressFor != null) {
                    // The suffix is cut off, so "X ROW LEVEL LOCKING" is stored as the compression
                    // type "X".
                    int rowLevelLockingIndex = compressFor.indexOf(" ROW LEVEL LOCKING");
                    if (rowLevelLockingIndex > -1) {
                        compressFor = compressFor.substring(0, rowLevelLockingIndex);
                    }
                    ((TableProxyOraclev11g)tableProxy).setCompressionType(compressFor);
                }
            }
        }
        // Same de-duplication as in setOverflowProperties: an equal existing segment replaces the
        // new one.
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if (tsegment != segment) {
            segment.remove(true);
        }
        segment = tsegment;

        tableProxy.setSegment(segment);
    }

    /**
     * These are reset at the start of setPartitionInfo and all closed in its finally block, so
     * none outlives a call. Within a call each is prepared lazily on first use and reused for every
     * later table. The FROM clause (dba_ or ALL_ views) and, for part_statement, the optional
     * SUBP_COMPRESSION column are fixed by dbaUser and the storage design type seen when each
     * statement is prepared.
     */
    PreparedStatement part_statement = null;
    PreparedStatement partLS_statement = null;
    PreparedStatement subpartCol_statement = null;
    PreparedStatement subpartTemplate_statement = null;
    PreparedStatement subPartTemplateLS_statement = null;
    PreparedStatement subPart_statement = null;
    PreparedStatement subPartLS_statement = null;

    /**
     * Builds the partition-table query for one owner and table name (bind parameters 1 and 2). The
     * selected columns depend on the design version, and allProps adds the 12c in-memory columns.
     */
    private String getPartTablesQuery(StorageDesign storageDesign, boolean allProps) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("TABLE_NAME").append(',');
        buffer.append("PARTITIONING_TYPE").append(',');
        buffer.append("SUBPARTITIONING_TYPE").append(',');
        buffer.append("PARTITION_COUNT").append(',');
        buffer.append("DEF_SUBPARTITION_COUNT").append(',');
        buffer.append("DEF_TABLESPACE_NAME").append(',');
        buffer.append("DEF_PCT_FREE").append(',');
        buffer.append("DEF_PCT_USED").append(',');
        buffer.append("DEF_INI_TRANS").append(',');
        buffer.append("DEF_MAX_TRANS").append(',');
        buffer.append("DEF_INITIAL_EXTENT").append(',');
        buffer.append("DEF_NEXT_EXTENT").append(',');
        buffer.append("DEF_MIN_EXTENTS").append(',');
        buffer.append("DEF_MAX_EXTENTS").append(',');
        buffer.append("DEF_PCT_INCREASE").append(',');
        buffer.append("DEF_FREELISTS").append(',');
        buffer.append("DEF_FREELIST_GROUPS").append(',');
        buffer.append("DEF_LOGGING").append(',');
        // Version columns are nested by design type, so an 11g design also gets the 10g column and
        // a 12c design gets all of them.
        if (storageDesign instanceof StorageDesignOraclev10g){
            buffer.append("DEF_COMPRESSION").append(',');
            if (storageDesign instanceof StorageDesignOraclev11g) {
                buffer.append("DEF_COMPRESS_FOR").append(',');
                buffer.append("REF_PTN_CONSTRAINT_NAME").append(',');
                buffer.append("INTERVAL").append(',');
                if (storageDesign instanceof StorageDesignOraclev12c && allProps) {
                    buffer.append("DEF_INMEMORY").append(',');
                    buffer.append("DEF_INMEMORY_PRIORITY").append(',');
                    buffer.append("DEF_INMEMORY_DISTRIBUTE").append(',');
                    buffer.append("DEF_INMEMORY_COMPRESSION").append(',');
                    buffer.append("DEF_INMEMORY_DUPLICATE").append(',');
                }
            }
        }
        // Every column above ends with a comma, so DEF_BUFFER_POOL must stay last to close the
        // select list.
        buffer.append("DEF_BUFFER_POOL").append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_part_tables" : "all_part_tables").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ');
        buffer.append("TABLE_NAME");
        return buffer.toString();
    }

    /**
     * For each partitioned object in dbos, loads its partition defaults, partitioning scheme, key
     * columns, subpartitioning and partitions. A failure on one object is logged and the loop
     * moves on to the next.
     */
    private void setPartitionInfo(Connection sqlConnection, StorageDesignOracle storageDesign, List dbos) throws Exception {
        part_statement = null;
        partLS_statement = null;
        subpartCol_statement = null;
        subpartTemplate_statement = null;
        subPartTemplateLS_statement = null;
        subPart_statement = null;
        subPartLS_statement = null;
        // get the partition key columns for the table
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("COLUMN_NAME").append(',');
        buffer.append("COLUMN_POSITION").append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_part_key_columns" : "all_part_key_columns").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("OBJECT_TYPE").append('=').append('\'');
        buffer.append("TABLE").append('\'').append(' ');
        buffer.append("ORDER BY").append(' ');
        buffer.append("COLUMN_POSITION");
        String col_sql = buffer.toString();
        
        PreparedStatement col_statement = null;
        // 11g and later designs keep the subpartition type apart from the partition type
        boolean oraclev11g = storageDesign instanceof StorageDesignOraclev11g;
        
        // get the props and map to the tableProxy
        PreparedStatement statement = null;
        // Starts with the full query including the 12c in-memory columns. After the first syntax
        // error it stays false for every remaining object.
        boolean allProps = true;
        try {
            // One statement is prepared and reused for all objects. It is re-prepared only when
            // falling back to the smaller query.
            Iterator it = dbos.iterator();
            while (it.hasNext()) {
                DBObject dbo = (DBObject)it.next();
                if (dbo.partitioned) {
                    TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
                    String owner = dbo.getSchema();
                    ResultSet rs = null;
                    try {
                        try {
                            // try using full 12c query 
                            if (statement == null) {
                                String sql = getPartTablesQuery(storageDesign, allProps);
                                statement = sqlConnection.prepareStatement(sql);
                            }
                            statement.setString(1, dbo.getSchema());
                            statement.setString(2, tableProxy.getName());
                            rs = statement.executeQuery();
                        } catch (SQLSyntaxErrorException e) {
                            if (!allProps)
                                throw e;
                            allProps = false;
                            if (statement != null)
                                statement.close();
                            // open statement without 12c new parameters
                            String sql = getPartTablesQuery(storageDesign, allProps);
                            statement = sqlConnection.prepareStatement(sql);
                            statement.setString(1, dbo.getSchema());
                            statement.setString(2, tableProxy.getName());
                            rs = statement.executeQuery();
                        }
                        if (rs != null) {
                            while (rs.next()) {
                                setTableSpace(tableProxy, storageDesign, rs.getString("DEF_TABLESPACE_NAME"));
                                if (tableProxy.getSnapshot() != null){
                                    // A snapshot on the table takes the same tablespace that
                                    // setTableSpace just assigned to the table.
                                    tableProxy.getSnapshot().setTablespace(tableProxy.getTableSpace());
                                }
                                setDefProperties(tableProxy, storageDesign, rs);
                                String part_type = rs.getString("PARTITIONING_TYPE").trim();
                                String subPartType = rs.getString("SUBPARTITIONING_TYPE").trim();
                                int partCount = rs.getInt("PARTITION_COUNT");
                                PartitionListOracle partitionList = storageDesign.getPartitionListSet().createPartitionList();
                                // HASH partitioning stores its partition count. Before 11g, a
                                // composite type is encoded in the partition type itself because
                                // there is no separate subpartition type.
                                if ("HASH".equalsIgnoreCase(part_type)) {
                                    partitionList.setPartitionType("HASH BY LIST OF PARTITIONS");
                                    partitionList.setHashPQuantity(partCount);
                                } else if ("HASH".equalsIgnoreCase(subPartType) && !oraclev11g) {
                                    // only designs before 11g use this partition type format
                                    partitionList.setPartitionType("COMPOSITE BY HASH");
                                } else if ("LIST".equalsIgnoreCase(subPartType) && !oraclev11g) {
                                    // only designs before 11g use this partition type format
                                    partitionList.setPartitionType("COMPOSITE BY LIST");
                                } else {
                                    partitionList.setPartitionType(part_type);
                                }
                                // A subpartition count is stored only for HASH subpartitioning.
                                if ("HASH".equalsIgnoreCase(subPartType)) {
                                    int subpartCount = rs.getInt("DEF_SUBPARTITION_COUNT");
                                    partitionList.setSubPartitionsQuantity(subpartCount);
                                }
                                // The INTERVAL and REF_PTN_CONSTRAINT_NAME columns are selected
                                // only for v11g designs and later, so they are read only here.
                                if (oraclev11g){
                                    partitionList.setSubpartitionType(subPartType);
                                    String intervalExp = rs.getString("INTERVAL");
                                    if (intervalExp != null)
                                        ((PartitionListOraclev11g)partitionList).setIntervalExpression(intervalExp);
                                    String refConstraint = rs.getString("REF_PTN_CONSTRAINT_NAME");
                                    if (refConstraint != null){
                                        partitionList.setTable(tableProxy);
                                        ((PartitionListOraclev11g)partitionList).setRefConstraint(refConstraint);
                                    }
                                }
                                tableProxy.setPartitionList(partitionList);
                                
                                // The key-column statement is prepared lazily on first use and
                                // reused for later objects.
                                if( col_statement == null){
                                    col_statement = sqlConnection.prepareStatement(col_sql);
                                }
                                setPartitioningColumns(tableProxy.getName(), owner, partitionList, col_statement);
                                // NONE and SYSTEM subpartitioning have no subpartition key columns
                                // to load.
                                if (!"NONE".equalsIgnoreCase(subPartType) && !"SYSTEM".equalsIgnoreCase(subPartType)){
                                    setSubPartitioningColumns(tableProxy, tableProxy.getName(), owner, partitionList, sqlConnection);
                                }
                                // Partitions are loaded only when the table reports at least one
                                // and the handler has partition import enabled.
                                if (partCount > 0 && getDbmeHandler().isPartitions()) {
                                    setPartitions(tableProxy, owner, storageDesign, partitionList, sqlConnection, part_type );
                                }
                                // The in-memory columns exist in the result set only when allProps
                                // is still true, so they cannot be read after the fallback.
                                if (tableProxy instanceof TableProxyOraclev12c && allProps){
                                    TableProxyOraclev12c tableProxy12c = (TableProxyOraclev12c)tableProxy;
                                    String inMemory = rs.getString("DEF_INMEMORY");
                                    if ("DISABLED".equals(inMemory)){
                                        tableProxy12c.setInMemory("NO");
                                    } else if ("ENABLED".equals(inMemory)){
                                        tableProxy12c.setInMemory("YES");
                                        tableProxy12c.setInMemoryPriority(rs.getString("DEF_INMEMORY_PRIORITY"));
                                        tableProxy12c.setInMemoryDistribute(rs.getString("DEF_INMEMORY_DISTRIBUTE"));
                                        tableProxy12c.setInMemoryCompression(rs.getString("DEF_INMEMORY_COMPRESSION"));
                                        tableProxy12c.setInMemoryDuplicate(rs.getString("DEF_INMEMORY_DUPLICATE"));
                                    }
                                }
                            }
                            // The explicit close frees the result set before the next object. The
                            // finally block's close also covers the exception paths.
                            rs.close();
                        }
                    } catch (Exception e) {
                        LOGGER.error("MOHTableOracle.setPartitionInfo():", e);
                    }finally{
                        Closeables.close(rs);
                    }
                }
            }
        }finally{
            // This closes every statement that may have been opened during the call, including
            // those held in fields.
            Closeables.close(subPart_statement, subpartCol_statement, subpartTemplate_statement, partLS_statement, subPartLS_statement, subPartTemplateLS_statement, col_statement, statement);
        }
    }

  /**
   * One statement serves all partitioned objects in dbos. If the full-property query gets a syntax
   * error, the reduced query is used for this table and for every table after it.
   */
  private void setSegmentForPartitionedTable(Connection sqlConnection, StorageDesignOracle storageDesign, List dbos) throws Exception {

    PreparedStatement statement = null;

    boolean allProps = true;

    try {
      for (Iterator it = dbos.iterator(); it.hasNext(); ) {
        DBObject dbo = (DBObject) it.next();
        if (dbo.partitioned) {
          TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
          ResultSet rs = null;
          try {
            try {
              // Prepared once; later tables only rebind owner and table name.
              if (statement == null) {
                String sql = getPartTablesQuery(storageDesign, allProps);
                statement = sqlConnection.prepareStatement(sql);
              }
              statement.setString(1, dbo.getSchema());  //owner
              statement.setString(2, tableProxy.getName());  //tableName
              rs = statement.executeQuery();
            } catch (SQLSyntaxErrorException e) {
              // the full query may be rejected; retry once with the reduced query
              if (!allProps) {
                // reduced query already failed too
                throw e;
              }
              // Stays false, so the remaining tables go straight to the reduced query without
              // failing first.
              allProps = false;
              if (statement != null) {
                Closeables.close(statement);
              }
              String sql = getPartTablesQuery(storageDesign, allProps);
              statement = sqlConnection.prepareStatement(sql);
              statement.setString(1, dbo.getSchema());  //owner
              statement.setString(2, tableProxy.getName());  //tableName
              rs = statement.executeQuery();
            }

            if (rs != null) {
              while (rs.next()) {
                setTableSpace(tableProxy, storageDesign, rs.getString("DEF_TABLESPACE_NAME"));
                // copy the tablespace into the default snapshot
                if (tableProxy.getSnapshot() != null) {
                  tableProxy.getSnapshot().setTablespace(tableProxy.getTableSpace());
                }
                setDefProperties(tableProxy, storageDesign, rs);
              }
              rs.close();
            }
          } catch (Exception e) {
            LOGGER.error("MOHTableOracle.setPartitionInfo():",e);
          } finally {
            Closeables.close(rs);
          }
        }
      }
    } finally {
      // The shared statement is closed once, after all tables are done.
      Closeables.close(statement);
    }

  }

  /**
   * The caller owns the statement and must have prepared it with owner as the first bind and table
   * name as the second. Each row adds one column name, in result order.
   */
  private void setPartitioningColumns(String tbName, String owner, PartitionListOracle partitionList, PreparedStatement statement) throws Exception {
    ResultSet rs = null;
    try {
      statement.setString(1, owner);
      statement.setString(2, tbName);
      rs = statement.executeQuery();

      if (rs != null) {
        while (rs.next()) {
          String name = rs.getString("COLUMN_NAME");
          partitionList.setColumnList(name);
        }
        rs.close();
      }
    } catch (Exception e) {
      LOGGER.error("MOHTableOracle.setPartitioningColumns():", e);
    } finally {
      Closeables.close(rs);
    }
  }

  /**
   * Builds, for example, "SELECT COLUMN_NAME,COLUMN_POSITION FROM all_subpart_key_columns WHERE
   * OWNER=? AND NAME=? AND OBJECT_TYPE='TABLE' ORDER BY COLUMN_POSITION", so columns are added in
   * key position order.
   */
  private void setSubPartitioningColumns(TableProxyOracle tableProxy, String tbName, String owner, PartitionListOracle partitionList, Connection sqlConnection) throws Exception {
    if (subpartCol_statement == null) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("SELECT").append(' ');
      buffer.append("COLUMN_NAME").append(',');
      buffer.append("COLUMN_POSITION").append(' ');
      buffer.append("FROM").append(' ');
      buffer.append(dbaUser ? "dba_subpart_key_columns" : "all_subpart_key_columns").append(' ');
      buffer.append("WHERE").append(' ');
      buffer.append("OWNER").append('=').append('?').append(' ');
      buffer.append("AND").append(' ');
      buffer.append("NAME").append('=').append('?').append(' ');
      buffer.append("AND").append(' ');
      buffer.append("OBJECT_TYPE").append('=').append('\'');
      buffer.append("TABLE").append('\'').append(' ');
      buffer.append("ORDER BY").append(' ');
      buffer.append("COLUMN_POSITION");

      String sql = buffer.toString();
      subpartCol_statement = sqlConnection.prepareStatement(sql);
    }

    ResultSet rs = null;
    try {
      subpartCol_statement.setString(1, owner);
      subpartCol_statement.setString(2, tbName);
      rs = subpartCol_statement.executeQuery();

      if (rs != null) {
        while (rs.next()) {
          String name = rs.getString("COLUMN_NAME");
          partitionList.setSubPartitionsColumnList(name);
        }
        rs.close();
        // The template is read after the key columns, even when no key column rows came back.
        setSubPartitionTemplate(tableProxy, tbName, owner, partitionList, sqlConnection);
      }
    } catch (Exception e) {
      LOGGER.error("MOHTableOracle.setSubPartitioningColumns():", e);
    } finally {
      Closeables.close(rs);
    }
  }

  /**
   * Each template row becomes a hash partition, a list template or a range partition, depending on
   * the subpartition type. Rows for any other type create nothing.
   */
  private void setSubPartitionTemplate(TableProxyOracle tableProxy, String tbName, String owner, PartitionListOracle partitionList, Connection sqlConnection) throws Exception {
    ResultSet rs = null;
    try {
      if (subpartTemplate_statement == null) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("SUBPARTITION_NAME").append(',');
        buffer.append("TABLESPACE_NAME").append(',');
        buffer.append("HIGH_BOUND").append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_subpartition_templates" : "all_subpartition_templates").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("USER_NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ').append("SUBPARTITION_POSITION");

        String sql = buffer.toString();
        subpartTemplate_statement = sqlConnection.prepareStatement(sql);

      }
      subpartTemplate_statement.setString(1, owner);
      subpartTemplate_statement.setString(2, tbName);
      rs = subpartTemplate_statement.executeQuery();
      boolean first = true;
      boolean hasLobColumns = false;
      if (rs != null) {
        while (rs.next()) {
          // On the first row only, the list is marked as using a storage template and LOB columns
          // are checked. With no rows, the template flag is never set. This requires partitionList
          // to be a PartitionListOraclev9i.
          if (first) {
            ((PartitionListOraclev9i)partitionList).setUseSubpartStorageTemplate("YES");
            hasLobColumns = hasLobColumns(tableProxy);
            first = false;
          }
          String partName = rs.getString("SUBPARTITION_NAME");
          String tsName = rs.getString("TABLESPACE_NAME");
          StorageDesignOracle stdes = (StorageDesignOracle) tableProxy.getStorageDesign();
          TableSpaceOracle tableSpace = null;
          // A null tablespace name leaves the created object without a tablespace.
          if (tsName != null) {
            tableSpace = (TableSpaceOracle) stdes.getTableSpaceSet().getByName(tsName);
            // An unknown name is added as a new tablespace to this importer's storage design and
            // stamped.
            if (tableSpace == null) {
              tableSpace = ((StorageDesignOracle) getStorageDesign()).getTableSpaceSet().createTableSpace();
              tableSpace.setName(tsName);
              stampModelObject(tableSpace, tableProxy, tsName);
            }
          }
          String highBound = rs.getString("HIGH_BOUND");
          String subpartitionType = partitionList.getSubpartitionType();
          if (subpartitionType.equals("HASH")) {
            HashPartitionOracle partition = stdes.getHashPartitionSet().createHashPartition();
            partition.setName(partName);
            // A name that is not all upper case, such as "Sp1", is marked as quoted.
            if (!partName.equals(partName.toUpperCase())) {
              partition.setNameHasQuotes(true);
            }
            partition.setPartOfStorageTable(tableProxy);
            if (tableSpace != null) {
              partition.setTableSpace(tableSpace);
            }
            if (hasLobColumns) {
              setSubPartTemplateLobStorage(partition, tableProxy, owner, stdes, sqlConnection);
            }
          } else if (subpartitionType.equals("LIST")) {
            ListStorageTemplatePartitionOracle template = stdes.getListStorageTemplatePartitionSet().createListStorageTemplatePartition();
            template.setName(partName);
            if (!partName.equals(partName.toUpperCase())) {
              template.setNameHasQuotes(true);
            }
            template.setPartOfStorageTable(tableProxy);
            // HIGH_BOUND becomes the value list for LIST and RANGE templates. HASH ignores it.
            if (highBound != null) {
              template.setValueList(highBound);
            }
            if (tableSpace != null) {
              template.setTablespace(tableSpace);
            }
            if (hasLobColumns) {
              setSubPartTemplateLobStorage(template, tableProxy, owner, stdes, sqlConnection);
            }
          } else if (subpartitionType.equals("RANGE")) {
            PartitionOraclev11g template = (PartitionOraclev11g) stdes.getPartitionSet().createPartition();
            template.setName(partName);
            if (!partName.equals(partName.toUpperCase())) {
              template.setNameHasQuotes(true);
            }
            template.setPartOfStorageTable(tableProxy);
            if (highBound != null) {
              template.setValueList(highBound);
            }
            if (tableSpace != null) {
              template.setTableSpace(tableSpace);
            }
            if (hasLobColumns) {
              setSubPartTemplateLobStorage(template, tableProxy, owner, stdes, sqlConnection);
            }
          }
        }
        rs.close();
      }

    } catch (Exception e) {
      LOGGER.error("MOHTableOracle.setSubPartitionTemplate():", e);
    } finally {
      Closeables.close(rs);
    }
  }

    //Private Methods
    /**
	 * Add partition information to the given table
	 * @param tableProxy corresponding table proxy
	 * @param owner corresponding table owner
	 * @param storageDesign corresponding table storage design
	 */
    private void setPartitions(TableProxyOracle tableProxy,
            String owner,
            StorageDesignOracle storageDesign,
            PartitionListOracle partitionList,
            Connection sqlConnection,
            String part_type) throws Exception {
        boolean list = ("LIST").equals(part_type);
        boolean hash = ("HASH").equals(part_type);
        boolean oraclev11g = (storageDesign instanceof StorageDesignOraclev11g);
        if (part_statement == null) {
	        String p_sql =
	                "SELECT a.PARTITION_NAME,   a.SUBPARTITION_COUNT,   a.HIGH_VALUE,   a.TABLESPACE_NAME,   a.PCT_FREE,   a.PCT_USED,   a.INI_TRANS,   a.MAX_TRANS,   a.INITIAL_EXTENT,   a.NEXT_EXTENT,   a.MIN_EXTENT,   a.MAX_EXTENT,   a.PCT_INCREASE,   a.FREELISTS,   a.FREELIST_GROUPS,   a.LOGGING,   a.COMPRESSION,   a.BUFFER_POOL,   b.SUBPARTITION_NAME,   b.high_value as SUBP_HIGH_VALUE,   b.SUBPARTITION_POSITION,   b.tablespace_name as SUBP_TABLESPACE_NAME ";
	        if (oraclev11g){
	        	p_sql += "  ,b.compression as SUBP_COMPRESSION ";
	        }
	        if (this.dbaUser) {
		        p_sql +=
		                " FROM dba_tab_partitions a,   dba_tab_subpartitions b "; //$NON-NLS-1$
	        }
	        else {
		        p_sql +=
		                " FROM ALL_TAB_PARTITIONS a,   ALL_TAB_SUBPARTITIONS b "; //$NON-NLS-1$
	        }
	        p_sql +=
	                " WHERE a.TABLE_OWNER    = ?   AND a.TABLE_NAME     = ?   and a.TABLE_OWNER    = b.TABLE_OWNER (+)   and a.TABLE_NAME     = b.TABLE_NAME (+)   and a.PARTITION_NAME = b.PARTITION_NAME (+)  ORDER BY a.PARTITION_POSITION,   b.SUBPARTITION_POSITION";
	        part_statement = sqlConnection.prepareStatement(p_sql);
        }

        // The empty start value never matches a partition name, so the first row always opens a
        // new partition.
        String cur_name = ""; //$NON-NLS-1$
        AbstractStorageObjectOracle used_partition = null;
        ResultSet rs = null;
        try {
            part_statement.setString(1, owner);
            part_statement.setString(2, tableProxy.getName());
            rs = part_statement.executeQuery();
            if (rs != null) {
                boolean lobs = hasLobColumns(tableProxy);
                boolean hashPartByQuantity = false;
                boolean removeHashSubpartsInHashParts = false;
                TableSpaceOracle firstHashPartitionTableSpace = null;
                TableSpaceOracle firstHashSubpartitionTableSpace = null;
                // Counts partitions seen so far. It is 0 only before the first one, and it gives
                // the 1-based position passed to setPosition.
                int ind = 0;
                while (rs.next()) {
                    String high_value = rs.getString("HIGH_VALUE"); //$NON-NLS-1$
                    String spHighValue = rs.getString("SUBP_HIGH_VALUE"); //$NON-NLS-1$
                    String name = rs.getString("PARTITION_NAME"); //$NON-NLS-1$
                    // A new name means every row of the previous partition has been read, so it
                    // can be finalized before the next one is built.
                    if (!name.equalsIgnoreCase(cur_name)) {
                        //finalize previous partition
                        if (ind > 0) {
                            finalizePartition(tableProxy,
                                              used_partition,
                                              removeHashSubpartsInHashParts,
                                              firstHashSubpartitionTableSpace,
                                              lobs,
                                              owner,
                                              storageDesign,
                                              sqlConnection);
                        }

                        ind++;
                        cur_name = name;
                        firstHashSubpartitionTableSpace = null;
                        // Reset for each partition. It starts true only for HASH subpartitioning
                        // and is cleared by any subpartition that breaks the pattern.
                        removeHashSubpartsInHashParts =
                                partitionList.getSubpartitionType().equals("HASH"); //$NON-NLS-1$
                        String tsName =
                            rs.getString("TABLESPACE_NAME"); //$NON-NLS-1$
                        int pct_free = rs.getInt("PCT_FREE"); //$NON-NLS-1$
                        String pctUsed = rs.getString("PCT_USED");
                        // Used when PCT_USED is null or not an integer.
                        int pct_used = 40;
                        if (pctUsed != null) {
                            try {
	                            pct_used =
	                                    Integer.parseInt(pctUsed);
                            }
                            catch (Exception e) {                                
                            }
                        }
                        int ini_trans = rs.getInt("INI_TRANS"); //$NON-NLS-1$
                        int max_trans = rs.getInt("MAX_TRANS"); //$NON-NLS-1$
                        long initial_extent =
                            rs.getLong("INITIAL_EXTENT"); //$NON-NLS-1$
                        long next_extent =
                            rs.getLong("NEXT_EXTENT"); //$NON-NLS-1$
                        int min_extent = rs.getInt("MIN_EXTENT"); //$NON-NLS-1$
                        int max_extent = rs.getInt("MAX_EXTENT"); //$NON-NLS-1$
                        int pct_increase =
                            rs.getInt("PCT_INCREASE"); //$NON-NLS-1$
                        int freeLists = rs.getInt("FREELISTS"); //$NON-NLS-1$
                        int freeListGroups =
                            rs.getInt("FREELIST_GROUPS"); //$NON-NLS-1$
                        String logging = rs.getString("LOGGING"); //$NON-NLS-1$
                        String compression =
                            rs.getString("COMPRESSION"); //$NON-NLS-1$
                        String buffer_pool =
                            rs.getString("BUFFER_POOL"); //$NON-NLS-1$

                        TableSpaceOracle tableSpace = null;
                        if (tsName != null && !"".equalsIgnoreCase(tsName)) //$NON-NLS-1$
                        {
                            tableSpace = getTablespace(tsName, storageDesign, tableProxy);
                        }
                        if (hash) {
                        	HashPartitionOracle hash_part =
                                storageDesign.getHashPartitionSet().createHashPartition();
                        	hash_part.setName(name);
                            // A name that differs from its upper-case form, e.g. "p1", needs
                            // quoting to keep its case.
                            if (! name.equals(name.toUpperCase())) {
                            	hash_part.setNameHasQuotes(true);
                            }
                            hash_part.setPartitionList(partitionList);
                            hash_part.setTableSpace(tableSpace);
                            if (lobs) {
                            	setPartitionLobStorage(hash_part, tableProxy, owner, storageDesign, sqlConnection);
                            }
                            // Hash partitions count as "by quantity" only while every name is
                            // system-generated (SYS_P prefix) and all share the first partition's
                            // tablespace. For example, SYS_P1 and SYS_P2 both in USERS qualify,
                            // and any named partition ends it. Once false, it stays false.
                            if (name.startsWith("SYS_P")) { //$NON-NLS-1$
                                if (ind == 1) {
	                                firstHashPartitionTableSpace = tableSpace;
	                                hashPartByQuantity = true;
                                }
                                else if (firstHashPartitionTableSpace != tableSpace) {
                                	hashPartByQuantity = false;
                                }
                            }
                            else {
                            	hashPartByQuantity = false;
                            }
                        } else {
	                        SegmentOracle segment =
	                            storageDesign.getSegmentSet().createSegment();

	                        if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
	                        	segment.setPCTFree(pct_free);	                        	
	                        }
	                        if (segment.getDesign().getSettings().isIncludePctUsedInDDL()) {
	                        	segment.setPCTUsed(pct_used);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
		                        segment.setInitrans(ini_trans);
		                        segment.setMaxTrans(max_trans);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
	                        	segment.setSCInitialExtent(initial_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
	                        	segment.setSCNextExtent(next_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
		                        segment.setSCMinExtents(min_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
	                        	segment.setSCMaxExtents(String.valueOf(max_extent));
	                        }
	                        if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
		                        segment.setSCPctIncrease(pct_increase);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
		                        segment.setSCFreeLists(freeLists);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
	                        	segment.setSCFreelistGroups(freeListGroups);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
		                        segment.setSCBufferPool(buffer_pool);
	                        }
	                        // Equal segments are shared. If an equal one already exists, the fresh
	                        // segment is removed and the existing one is used.
	                        SegmentOracle tsegment =
	                            storageDesign.getSegmentSet().findEqual(segment);
	                        if (tsegment != segment) {
	                            segment.remove(true);
	                        }
	                        segment = tsegment;

	                        if (list) {
	                        	ListPartitionOracle lpart =
	                                storageDesign.getListPartitionSet().createListPartition();
	                        	used_partition = lpart;
	                        	lpart.setName(name);
	                            if (! name.equals(name.toUpperCase())) {
	                            	lpart.setNameHasQuotes(true);
	                            }
	                            lpart.setPartitionList(partitionList);
	                            lpart.setPosition(ind);
	                            lpart.setColumns(high_value);
	                            if (tableSpace != null) {
	                            	lpart.setTablespace(tableSpace);
	                            }
	                            // NONE leaves logging unset.
	                            if (!"NONE".equalsIgnoreCase(logging)) { //$NON-NLS-1$
	                            	lpart.setLogging(logging);
	                            }
	                            // Only ENABLED and DISABLED are mapped. Any other value leaves
	                            // compression unset.
	                            if ("ENABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	lpart.setDataSegmentCompression("YES"); //$NON-NLS-1$
	                            }
	                            else if ("DISABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	lpart.setDataSegmentCompression("NO"); //$NON-NLS-1$
	                            }
	                            lpart.setSegment(segment);
	                            if (lobs) {
	                            	setPartitionLobStorage(lpart, tableProxy, owner, storageDesign, sqlConnection);
	                            }
	                        } else {
	                            PartitionOracle partition =
	                                storageDesign.getPartitionSet().createPartition();
	                            used_partition = partition;
	                            partition.setName(name);
	                            if (! name.equals(name.toUpperCase())) {
	                            	partition.setNameHasQuotes(true);
	                            }
	                            partition.setPartitionList(partitionList);
	                            partition.setPosition(ind);

	                            if (high_value != null) {
	                                partition.setValueList(high_value);
	                            }

	                            if (tableSpace != null) {
	                            	partition.setTableSpace(tableSpace);
	                            }
	                            if (!"NONE".equalsIgnoreCase(logging)) { //$NON-NLS-1$
	                            	partition.setLogging(logging);
	                            }
	                            if ("ENABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	partition.setDataSegmentCompression("YES"); //$NON-NLS-1$
	                            }
	                            else if ("DISABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	partition.setDataSegmentCompression("NO"); //$NON-NLS-1$
	                            }
	                            partition.setSegment(segment);	
	                            if (lobs) {
	                            	setPartitionLobStorage(partition, tableProxy, owner, storageDesign, sqlConnection);
	                            }
	                        }
                        } // hash/segment
                    } //!name.equalsIgnoreCase(cur_name)

                    // Rows produced by the outer join for a partition without subpartitions have a
                    // count of 0, so they add nothing here. Hash partitions never set
                    // used_partition, so their rows are skipped as well.
                    int subPartCount = rs.getInt("SUBPARTITION_COUNT"); //$NON-NLS-1$
                    if (subPartCount > 0 && used_partition != null) {
                        String spname =
                            rs.getString("SUBPARTITION_NAME"); //$NON-NLS-1$
                        int spPosition = rs.getInt("SUBPARTITION_POSITION"); //$NON-NLS-1$
                        String spTablespaceName = rs.getString("SUBP_TABLESPACE_NAME"); //$NON-NLS-1$
                        String spCompression = "";
                        if (oraclev11g) {
                        	spCompression = rs.getString("SUBP_COMPRESSION");
                        }
                        AbstractStorageObjectOracle subPartition = null;
	                    if (list && used_partition instanceof ListPartitionOracle) {
	                        // The subpartition quantity is recorded only on 11g list partitions,
	                        // because only ListPartitionOraclev11g offers it.
	                        if (partitionList.getSubpartitionType().equals("HASH") && used_partition instanceof ListPartitionOraclev11g) { //$NON-NLS-1$
	                        	((ListPartitionOraclev11g)used_partition).setSubPartitionsQuantity(subPartCount);
	                        }
	                        subPartition = addSubpartition(used_partition, tableProxy, storageDesign, partitionList, spname, spTablespaceName, spCompression, spHighValue);
                         }
	                    else if (used_partition instanceof PartitionOracle) {
	                        if (partitionList.getSubpartitionType().equals("HASH")) { //$NON-NLS-1$
	                        	((PartitionOracle)used_partition).setSubPartitionsQuantity(subPartCount);
	                        }
	                        subPartition = addSubpartition(used_partition, tableProxy, storageDesign, partitionList, spname, spTablespaceName, spCompression, spHighValue);
	                    }
	                    // Keeps the per-partition hash flag only while subpartition names are
	                    // system-generated (SYS_SUBP prefix) and every subpartition shares the
	                    // tablespace of the one at position 1. Tablespaces are compared by
	                    // reference.
	                    if (removeHashSubpartsInHashParts) {
	                    	if (spname.startsWith("SYS_SUBP")) {            //$NON-NLS-1$
		                    	if (subPartition instanceof HashPartitionOracle) {
		                    		TableSpaceOracle tablespace = ((HashPartitionOracle)subPartition).getTableSpace();
			                        if (spPosition == 1) {
			                        	firstHashSubpartitionTableSpace = tablespace;
			                        }
			                        else {
			                        	if (tablespace != firstHashSubpartitionTableSpace)
			                        	{
			                        		removeHashSubpartsInHashParts = false;
			                        	}
			                        }
		                    	}
	                    	}
		                    else {
		                    	removeHashSubpartsInHashParts = false;
		                    }
	                     }
                    }
                }

                // Finalizes the last partition, which no name change follows. With no rows,
                // used_partition is null and finalizePartition does nothing.
                finalizePartition(tableProxy,
                                  used_partition,
                                  removeHashSubpartsInHashParts,
                                  firstHashSubpartitionTableSpace,
                                  lobs,
                                  owner,
                                  storageDesign,
                                  sqlConnection);
                rs.close();

                // Evaluated only after all partitions are read, since any one of them can
                // disqualify the quantity form.
                if (hashPartByQuantity) {
                	partitionList.setPartitionType("HASH BY QUANTITY");
                	// A tablespace is recorded only when it differs from the table's own.
                	if (firstHashPartitionTableSpace != tableProxy.getTableSpace() && firstHashPartitionTableSpace != null) {
	                	partitionList.setHashPTableSpaces(firstHashPartitionTableSpace.getObjectID());
                	}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("MOHTableOracle.setPartitions():", e);
        }
        finally {
            Closeables.close(rs);
        }
    }

    // Removes subpartition structures where not necessary
    private void finalizePartition(TableProxyOracle tableProxy,
    				AbstractStorageObjectOracle partition,
    				boolean removeHashSubpartsInHashParts,
    				TableSpaceOracle subpartitionTableSpace,
    				boolean lobs,
    				String owner,
    				StorageDesignOracle storageDesign,
    				Connection sqlConnection) {
    	
    	try {
	    	// With qualifying hash subpartitions, only their count (set while reading rows) and a
	    	// tablespace that differs from the partition's are kept. The individual subpartitions
	    	// are removed.
	    	if (removeHashSubpartsInHashParts)
	    	{
	    		if (partition instanceof PartitionOracle) {
	    			PartitionOracle rangePartition = (PartitionOracle)partition;
	    			rangePartition.getPartitions().removeAll();
	    			if (subpartitionTableSpace != null && subpartitionTableSpace != rangePartition.getTableSpace()) {
	    			     rangePartition.setSubPartitionsTableSpaces(subpartitionTableSpace.getName());
	    	        }
	    			return;
	    		}
	    		else if (partition instanceof ListPartitionOraclev11g) {
	    				ListPartitionOraclev11g listPartition = (ListPartitionOraclev11g)partition;
	    				listPartition.getHashSubpartitions().removeAll();
		    			if (subpartitionTableSpace != null && subpartitionTableSpace != listPartition.getTablespace()) {
		    			     listPartition.setSubPartitionsTableSpaces(subpartitionTableSpace.getName());
		    	        }
	    			return;
	    		}
	    	}
	    	StorageObjectCollection subpartitions = null;
	    	TableSpaceOracle partitionTablespace = null;
	    	String partitionCompress = "";
			// The first non-empty subpartition collection is used. For range partitions this is
			// hash, then list, then range (11g only); for 11g list partitions it is hash, then
			// list, then range.
			if (partition instanceof PartitionOracle) {
				PartitionOracle rangePartition = (PartitionOracle)partition;
				partitionTablespace = rangePartition.getTableSpace();
				partitionCompress = rangePartition.getDataSegmentCompression();
				subpartitions =  rangePartition.getPartitions();
				if (subpartitions.size() == 0) {
	        		subpartitions = rangePartition.getListPartitions();
		    		if (subpartitions.size() == 0 && rangePartition instanceof PartitionOraclev11g) {
		    			subpartitions = ((PartitionOraclev11g)rangePartition).getRangeSubpartitions();
		    		}
	        	}
			}
	    	else if (partition instanceof ListPartitionOraclev11g) {
    			ListPartitionOraclev11g listPartition = (ListPartitionOraclev11g)partition;
				partitionTablespace = listPartition.getTablespace();
				partitionCompress = listPartition.getDataSegmentCompression();
	        	subpartitions =  listPartition.getHashSubpartitions();
	        	if (subpartitions.size() == 0) {
	        		subpartitions = listPartition.getListSubpartitions();
	        		if (subpartitions.size() == 0) {
	        			subpartitions = listPartition.getRangeSubpartitions();
	        		}
	        	}
	    	}
	    	if (subpartitions != null && subpartitions.size() > 0) {
	    		boolean canRemoveSubparts = false;
	        	int subpartCount = subpartitions.size();
	        	StorageObjectCollection subpartTemplates = tableProxy.getListStorageTemplates();
	        	// Subpartitions can be removed only when they match the template one-to-one by
	        	// position, so the counts must be equal first.
	        	if (subpartTemplates.size() == subpartCount) {
	        		canRemoveSubparts = true;
	        		// An empty partition compression means the table's setting applies.
	        		if (partitionCompress.length() == 0) {
	        			partitionCompress = tableProxy.getDataSegmentCompression();
	        		}
	        		for (int i=0; i<subpartCount && canRemoveSubparts; i++) {
	        			AbstractStorageObjectOracle subpart = (AbstractStorageObjectOracle)subpartitions.getElement(i);
	        			AbstractStorageObjectOracle templateSubpart = (AbstractStorageObjectOracle)subpartTemplates.getElement(i);
	        			// Under a system-generated partition, subpartition names must also be
	        			// system-generated. Otherwise each name must be the template name with a
	        			// prefix and "_", e.g. P1_S1 for template S1.
	        			if (partition.getName().startsWith("SYS_P")) {
	        				if (! subpart.getName().startsWith("SYS_SUBP")) {
        						canRemoveSubparts = false;
        					}
	
	        			}
	        			else if (! subpart.getName().endsWith("_"+templateSubpart.getName())) {
	        				canRemoveSubparts = false;
	        			}
	        			boolean propsMatch = false;
	        			if (subpart instanceof PartitionOracle && templateSubpart instanceof PartitionOracle) {
	        				PartitionOracle sp = (PartitionOracle) subpart;
	        				PartitionOracle tsp = (PartitionOracle) templateSubpart;
	        				if (sp.getValueList().equals(tsp.getValueList())) {
	        					// compare tablespace
	        					if (tsp.getTableSpace() == null) {
	        						propsMatch = sp.getTableSpace() == partitionTablespace;
	        					}
	        					else {
	        						propsMatch = sp.getTableSpace() == tsp.getTableSpace();
	        					}
	        					// compare compression
	        					String subpartCompress = sp.getDataSegmentCompression();
								// An empty subpartition compression is inherited and always
								// matches. A non-empty one must equal the partition's, or the
								// table's if the partition has none.
								if (subpartCompress.length() > 0 && !subpartCompress.equals(partitionCompress)) {
									propsMatch = false;
                	        	}
	        				}
	        			}
	        			else if (subpart instanceof ListStorageTemplatePartitionOracle && templateSubpart instanceof ListStorageTemplatePartitionOracle) {
	        				ListStorageTemplatePartitionOracle sp = (ListStorageTemplatePartitionOracle) subpart;
	        				ListStorageTemplatePartitionOracle tsp = (ListStorageTemplatePartitionOracle) templateSubpart;
	        				if (sp.getValueList().equals(tsp.getValueList())) {
	        					// compare tablespace
	        					if (tsp.getTablespace() == null) {
	        						propsMatch = sp.getTablespace() == partitionTablespace;
	        					}
	        					else {
	        						propsMatch = sp.getTablespace() == tsp.getTablespace();
	        					}
	        					// compare compression
	        					String subpartCompress = sp.getDataSegmentCompression();
								if (subpartCompress.length() > 0 && !subpartCompress.equals(partitionCompress)) {
									propsMatch = false;
                	        	}
	        				}
	        			}
	        			else if (subpart instanceof HashPartitionOracle && templateSubpart instanceof HashPartitionOracle) {
	        				TableSpaceOracle subpartTS = ((HashPartitionOracle)subpart).getTableSpace();
	        				TableSpaceOracle templateTS = ((HashPartitionOracle)templateSubpart).getTableSpace();
	        				if (templateTS == null) {
	        					propsMatch = subpartTS == partitionTablespace;
	        				}
	        				else {
	        					propsMatch = subpartTS == templateTS;
	        				}
	        			}
	        			// A subpartition pair of differing or unlisted types never matches, so the
	        			// subpartitions are kept.
	        			if (! propsMatch) {
    						canRemoveSubparts = false;
    					}
	        		}
	        		if (canRemoveSubparts) {
	        			subpartitions.removeAll();
	        		}
	        	}
	        	// LOB storage is read only for subpartitions that are kept, since removed ones
	        	// produce no DDL.
	        	if (lobs && ! canRemoveSubparts) {
	            	Iterator it = subpartitions.iterator();
	            	while (it.hasNext()) {
	            		AbstractStorageObjectOracle subpartition = (AbstractStorageObjectOracle) it.next();
	            		setSubPartitionLobStorage(subpartition, tableProxy, owner, storageDesign, sqlConnection);
	            	}
	            }
	    	}
    	}
    	catch (Exception e) {
    		LOGGER.error("MOHTableOracle.finalizePartition():", e);
    	}
    }
    
    // Return true if table has at least one LOB column
    private boolean hasLobColumns(TableProxy tableProxy) {
    	Table table = (Table) tableProxy.getObject();
    	String rdbmsName = tableProxy.getRDBMSType().getName();
    	Iterator it = table.getElementsCollection().iterator();
    	while (it.hasNext()) {
    		Column column = (Column)it.next();
    		String type = column.getDatatypeString(rdbmsName).toUpperCase();
    		if (type.equals("BLOB") || type.endsWith("CLOB")) { //$NON-NLS-1$ //$NON-NLS-2$
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * Creates one subpartition under the given partition, using the HASH, LIST or RANGE
	 * subpartition type of partitionList. Returns null for any other type. A null or empty
	 * tablespaceName leaves the subpartition without a tablespace.
	 */
	private AbstractStorageObjectOracle addSubpartition(AbstractStorageObjectOracle partition, TableProxyOracle tableProxy, StorageDesignOracle storageDesign, PartitionListOracle partitionList, String subPartName, String tablespaceName, String compression, String highValue) throws Exception {
		boolean oraclev11g = (storageDesign instanceof StorageDesignOraclev11g);

		String name = subPartName;
		String subpartitionType = partitionList.getSubpartitionType();

		TableSpaceOracle tableSpace = null;

		if (tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
			tableSpace = getTablespace(tablespaceName, storageDesign, tableProxy);
		}

		// The type match is case-sensitive, so "hash" falls through and the method returns null.
		if (subpartitionType.equals("HASH")) {
			HashPartitionOracle hashPartition = storageDesign.getHashPartitionSet().createHashPartition();

			hashPartition.setName(name);
			// A name with any lowercase letter is marked as quoted, so "Sp1" is quoted and "SP1"
			// is not. Names without letters are never quoted.
			if (!name.equals(name.toUpperCase())) {
				hashPartition.setNameHasQuotes(true);
			}
			hashPartition.setSubPartitionOf(partition);
			hashPartition.setTableSpace(tableSpace);

			return hashPartition;
		} else if (subpartitionType.equals("LIST")) {
			ListStorageTemplatePartitionOracle listPartition;
			listPartition = storageDesign.getListStorageTemplatePartitionSet().createListStorageTemplatePartition();

			listPartition.setName(name);

			if (!name.equals(name.toUpperCase())) {
				listPartition.setNameHasQuotes(true);
			}

			listPartition.setSubPartitionOf(partition);
			listPartition.setTablespace(tableSpace);

			if (highValue != null) {
				listPartition.setValueList(highValue);
			}

			// Compression is mapped only for v11g designs. Any value other than ENABLED or
			// DISABLED leaves the setting untouched.
			if (oraclev11g) {
				if ("ENABLED".equalsIgnoreCase(compression)) {
					listPartition.setDataSegmentCompression("YES");
				} else if ("DISABLED".equalsIgnoreCase(compression)) {
					listPartition.setDataSegmentCompression("NO");
				}
			}

			return listPartition;
		} else if (subpartitionType.equals("RANGE")) {
			PartitionOraclev11g rangeSubpartition;
			rangeSubpartition = (PartitionOraclev11g) storageDesign.getPartitionSet().createPartition();

			rangeSubpartition.setName(name);

			if (!name.equals(name.toUpperCase())) {
				rangeSubpartition.setNameHasQuotes(true);
			}

			rangeSubpartition.setSubPartitionOf(partition);
			rangeSubpartition.setTableSpace(tableSpace);

			if (highValue != null) {
				rangeSubpartition.setValueList(highValue);
			}

			if (oraclev11g) {
				if ("ENABLED".equalsIgnoreCase(compression)) {
					rangeSubpartition.setDataSegmentCompression("YES");
				} else if ("DISABLED".equalsIgnoreCase(compression)) {
					rangeSubpartition.setDataSegmentCompression("NO");
				}
			}

			return rangeSubpartition;
		}

		return null;
	}
	
	/**
	 * Builds LOB storage for the non-partitioned LOBs of each non-external table that has LOBs.
	 * One prepared statement is reused for every table and closed in the outer finally block.
	 */
	private void setTableLobStorage(StorageDesignOracle storageDesign, Connection sqlConnection, List dbos) throws Exception {
		StringBuffer buffer = new StringBuffer();
		String sql;
		
		buffer.append("SELECT").append(' ');
		buffer.append("COLUMN_NAME").append(',');
		buffer.append("SEGMENT_NAME").append(',');
		buffer.append("TABLESPACE_NAME").append(',');
		buffer.append("CHUNK").append(',');
		buffer.append("PCTVERSION").append(',');

		// Only v11g designs select the SecureFile columns, so reading them below must stay behind
		// the same check.
		if(storageDesign instanceof StorageDesignOraclev11g) {
			buffer.append("SECUREFILE").append(',');
			buffer.append("COMPRESSION").append(',');
			buffer.append("DEDUPLICATION").append(',');
		}

		buffer.append("FREEPOOLS").append(',');
		buffer.append("CACHE").append(',');
		buffer.append("LOGGING").append(',');
		buffer.append("IN_ROW").append(' ');
		buffer.append("FROM").append(' ').append(dbaUser ? "dba_lobs" : "all_lobs").append(' ');
		buffer.append("WHERE").append(' ').append("PARTITIONED").append('=').append(' ').append('\'').append("NO").append('\'').append(' ');
		buffer.append("AND").append(' ').append("OWNER").append('=').append('?').append(' ');
		buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');

		sql = buffer.toString();
		// The v9i query replaces the one above. It has no PARTITIONED filter, no FREEPOOLS and no
		// v11g columns, and it selects TABLESPACE_NAME as NULL, so the tablespace step below never
		// runs for v9i.
		if (storageDesign instanceof StorageDesignOraclev9i) {
			buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("COLUMN_NAME").append(',');
			buffer.append("SEGMENT_NAME").append(',');
			buffer.append("NULL").append(' ').append("AS").append(' ').append("TABLESPACE_NAME").append(',');
			buffer.append("CHUNK").append(',');
			buffer.append("PCTVERSION").append(',');
			buffer.append("CACHE").append(',');
			buffer.append("LOGGING").append(',');
			buffer.append("IN_ROW").append(' ');
			buffer.append("FROM").append(' ').append(dbaUser ? "dba_lobs" : "all_lobs").append(' ');
			buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');
			sql = buffer.toString();
		}
		
		PreparedStatement statement = null;
		
		try {
			Iterator it = dbos.iterator();
			while (it.hasNext()) {
				DBObject dbo = (DBObject) it.next();
				if (dbo.externalTable) {
					continue;
				}

				if (!dbo.hasLOBs) {
					continue;
				}

				TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
	
				ResultSet rs = null;
				
				try {
					// The statement is prepared on the first table that qualifies. If no table has
					// LOBs, nothing is prepared.
					if (statement == null) {
						statement = sqlConnection.prepareStatement(sql);
					}
	
					statement.setString(1, dbo.getSchema());
					statement.setString(2, tableProxy.getName());
	
					rs = statement.executeQuery();
				
					if (rs != null) {
						while (rs.next()) {
							String columnName = Token.removeQuotes(rs.getString("COLUMN_NAME"));
							
							// Columns named with the SYS_NC prefix get no LOB storage.
							if (columnName.startsWith("SYS_NC")) {
								continue;
							}

							String name = rs.getString("SEGMENT_NAME");

							// A dotted column name is skipped only when its segment name is
							// system-generated with the SYS_LOB prefix. Dotted columns with named
							// segments are kept.
							if(columnName.indexOf('.') > -1) {
								if (name.startsWith("SYS_LOB")) {
									continue;
								}
							}

							String tsName = rs.getString("TABLESPACE_NAME");
							int chunk = rs.getInt("CHUNK");
							int pctVersion = rs.getInt("PCTVERSION");

							// Stays empty before v11g, so the SecureFile branch and the
							// FILESYSTEM_LIKE_LOGGING mapping never apply to older designs.
							String securefile = "";

							if(storageDesign instanceof StorageDesignOraclev11g) {
								securefile = rs.getString("SECUREFILE");
							}

							String cache = rs.getString("CACHE");
							String logging = rs.getString("LOGGING");
							String inrow = rs.getString("IN_ROW");
	
							LobStorageOracle lobStorage = storageDesign.getLobStorageSet().createLobStorage();
							lobStorage.setName(name);
							// A SYS_LOB segment name is kept only as the object name and is not
							// recorded as an explicit segment name.
							if (!name.startsWith("SYS_LOB")) {
								lobStorage.setLobSegmentName(name);
							}

							lobStorage.setTable(tableProxy);
							lobStorage.setColumn(columnName);
							lobStorage.setChunk(chunk);
							lobStorage.setPCTVersion(pctVersion);
							if (storageDesign instanceof StorageDesignOraclev10g) {
								lobStorage.setFreepools(rs.getInt("FREEPOOLS"));
							}

							if ("YES".equalsIgnoreCase(securefile)) {
								lobStorage.setLobStorageType("SECUREFILE");

								String compression = rs.getString("COMPRESSION");
								// Any compression value other than HIGH, MEDIUM, LOW or NO leaves
								// compression unset. The same holds for deduplication values other
								// than LOB or NO.
								if (compression.equals("HIGH") || compression.equals("MEDIUM") || compression.equals("LOW")) {
									lobStorage.setCompression("YES");
									lobStorage.setCompressionType(compression);
								} else if (compression.equals("NO")) {
									lobStorage.setCompression("NO");
								}

								String deduplication = rs.getString("DEDUPLICATION");
								if (deduplication.equals("LOB")) {
									lobStorage.setDuplication("DEDUPLICATE");
								} else if (deduplication.equals("NO")) {
									lobStorage.setDuplication("KEEP_DUPLICATES");
								}
							}

							// The dictionary value CACHEREADS becomes the two-word "CACHE READS".
							// Every value other than YES or CACHEREADS becomes NOCACHE.
							cache = cache.trim();
							if ("YES".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE");
							} else if ("CACHEREADS".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE READS");
							} else {
								lobStorage.setCache("NOCACHE");
							}

							if ("YES".equalsIgnoreCase(inrow.trim())) {
								lobStorage.setStorageInRow("ENABLE");
							} else {
								lobStorage.setStorageInRow("DISABLE");
							}

							if (tsName != null && !"".equalsIgnoreCase(tsName)) {
								TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign, tableProxy);
								lobStorage.setTableSpace(tableSpace);
							}

							logging = logging.trim();
							// NONE leaves logging unset. For a SecureFile LOB, NO becomes
							// FILESYSTEM_LIKE_LOGGING. Other values are passed through as read.
							if (!"NONE".equalsIgnoreCase(logging)) {
								if ("YES".equalsIgnoreCase(securefile) && "NO".equalsIgnoreCase(logging)) {
									lobStorage.setLogging("FILESYSTEM_LIKE_LOGGING");
								} else {
									lobStorage.setLogging(logging);
								}
							}
						}
					
						rs.close();
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.setTableLobStorage():", e);
				}
				finally{
					Closeables.close(rs);
				}
			}
		} finally {
			Closeables.close(statement);
		}
	}

	/**
	 * Builds LOB storage from the partition-level default attributes of each partitioned,
	 * non-external table that has LOBs. Rows are read in LOB_NAME order, so objects are created in
	 * that order.
	 */
	private void setTablePartLobStorage(StorageDesignOracle storageDesign, Connection sqlConnection, List dbos) throws Exception {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("SELECT").append(' ');
		buffer.append("COLUMN_NAME").append(',');
		buffer.append("LOB_NAME").append(',');
		buffer.append("DEF_CHUNK").append(',');
		buffer.append("DEF_PCTVERSION").append(',');

		if(storageDesign instanceof StorageDesignOraclev11g) {
			// Only v11g designs select DEF_SECUREFILE.
			buffer.append("DEF_SECUREFILE").append(',').append(' ');
		}

		buffer.append("DEF_CACHE").append(',');
		buffer.append("DEF_IN_ROW").append(',');
		buffer.append("DEF_TABLESPACE_NAME").append(',');
		buffer.append("DEF_INITIAL_EXTENT").append(',');
		buffer.append("DEF_NEXT_EXTENT").append(',');
		buffer.append("DEF_MIN_EXTENTS").append(',');
		buffer.append("DEF_MAX_EXTENTS").append(',');
		buffer.append("DEF_PCT_INCREASE").append(',');
		buffer.append("DEF_FREELISTS").append(',');
		buffer.append("DEF_FREELIST_GROUPS").append(',');
		buffer.append("DEF_LOGGING").append(',');
		buffer.append("DEF_BUFFER_POOL").append(' ');
		buffer.append("FROM").append(' ');
		buffer.append(dbaUser ? "dba_part_lobs" : "all_part_lobs").append(' ');
		buffer.append("WHERE").append(' ');
		buffer.append("TABLE_OWNER").append('=').append('?').append(' ');
		buffer.append("AND").append(' ');
		buffer.append("TABLE_NAME").append('=').append('?').append(' ');
		buffer.append("ORDER BY").append(' ');
		buffer.append("LOB_NAME");
		
		String sql = buffer.toString();

		PreparedStatement statement = null;
		
		try {
			Iterator it = dbos.iterator();
			while (it.hasNext()) {
				DBObject dbo = (DBObject) it.next();
				if (dbo.externalTable) {
					continue;
				}

				if (!(dbo.partitioned && dbo.hasLOBs)) {
					continue;
				}

				TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
	
				ResultSet rs = null;
				
				try {
					if (statement == null) {
						statement = sqlConnection.prepareStatement(sql);
					}
	
					statement.setString(1, dbo.getSchema());
					statement.setString(2, tableProxy.getName());

					rs = statement.executeQuery();
				
					if (rs != null) {
						while (rs.next()) {
							String name = rs.getString("LOB_NAME");
							String columnName = rs.getString("COLUMN_NAME");
							int chunk = rs.getInt("DEF_CHUNK");
							int pctVersion = rs.getInt("DEF_PCTVERSION");

							String securefile = "";

							if(storageDesign instanceof StorageDesignOraclev11g) {
								securefile = rs.getString("DEF_SECUREFILE");
							}

							String cache = rs.getString("DEF_CACHE");
							String inrow = rs.getString("DEF_IN_ROW");
							String tsName = rs.getString("DEF_TABLESPACE_NAME");
							String initial_extent = rs.getString("DEF_INITIAL_EXTENT");
							String next_extent = rs.getString("DEF_NEXT_EXTENT");
							String min_extents = rs.getString("DEF_MIN_EXTENTS");
							String max_extents = rs.getString("DEF_MAX_EXTENTS");
							String pctIncrease = rs.getString("DEF_PCT_INCREASE");
							String free_lists = rs.getString("DEF_FREELISTS");
							String freelist_groups = rs.getString("DEF_FREELIST_GROUPS");
							String logging = rs.getString("DEF_LOGGING");
							String bufferPool = rs.getString("DEF_BUFFER_POOL");
	
							LobStorageOracle lobStorage = storageDesign.getLobStorageSet().createLobStorage();
							lobStorage.setName(name);
							if (!name.startsWith("SYS_LOB")) {
								lobStorage.setLobSegmentName(name);
							}

							lobStorage.setTable(tableProxy);
							lobStorage.setColumn(columnName);
							lobStorage.setChunk(chunk);
							lobStorage.setPCTVersion(pctVersion);
							// The SecureFile type is set only on v11g LOB storage objects. Before
							// v11g, securefile is empty anyway.
							if(lobStorage instanceof LobStorageOraclev11g) {
								if ("YES".equalsIgnoreCase(securefile)) {
									lobStorage.setLobStorageType("SECUREFILE");
								} 
							}

							cache = cache.trim();
							if ("YES".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE");
							} else if ("CACHEREADS".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE READS");
							} else {
								lobStorage.setCache("NOCACHE");
							}

							if ("YES".equalsIgnoreCase(inrow.trim())) {
								lobStorage.setStorageInRow("ENABLE");
							} else {
								lobStorage.setStorageInRow("DISABLE");
							}

							if (tsName != null && !"".equalsIgnoreCase(tsName)) {
								TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign, tableProxy);
								lobStorage.setTableSpace(tableSpace);
							}

							// Each storage clause below is set only when the value is non-null,
							// its design setting includes it in DDL, and the value is not DEFAULT.
							// For example, " 65536 " is trimmed and stored as 65536. Text that
							// does not parse is silently ignored and leaves the value unset.
							if (initial_extent != null && lobStorage.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(initial_extent.trim())) {
									try {
										long value = Long.parseLong(initial_extent.trim());

										lobStorage.setSCInitialExtent(value);
									} catch (Exception e) {
									}
								}
							}

							if (next_extent != null && lobStorage.getDesign().getSettings().isIncludeNextExtentInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(next_extent.trim())) {
									try {
										long value = Long.parseLong(next_extent.trim());

										lobStorage.setSCNextExtent(value);
									} catch (Exception e) {
									}
								}
							}

							if (min_extents != null && lobStorage.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(min_extents.trim())) {
									try {
										int value = Integer.parseInt(min_extents.trim());

										lobStorage.setSCMinExtents(value);
									} catch (Exception e) {
									}
								}
							}

							if (max_extents != null && lobStorage.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(max_extents.trim())) {
									try {
										int value = Integer.parseInt(max_extents.trim());

										// The value is parsed first, so only integer text reaches
										// setSCMaxExtents. For example, "10" is stored as "10",
										// while any non-integer text is dropped.
										lobStorage.setSCMaxExtents(String.valueOf(value));
									} catch (Exception e) {
									}
								}
							}

							if (pctIncrease != null && lobStorage.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(pctIncrease.trim())) {
									try {
										int value = Integer.parseInt(pctIncrease.trim());

										lobStorage.setSCPctIncrease(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							if (free_lists != null && lobStorage.getDesign().getSettings().isIncludeFreeListsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(free_lists.trim())) {
									try {
										int value = Integer.parseInt(free_lists.trim());

										lobStorage.setSCFreeLists(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							if (freelist_groups != null && lobStorage.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(freelist_groups.trim())) {
									try {
										int value = Integer.parseInt(freelist_groups.trim());

										lobStorage.setSCFreelistGroups(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							// Same rule as the non-partitioned LOBs: NONE leaves logging unset,
							// and NO on a SecureFile LOB becomes FILESYSTEM_LIKE_LOGGING.
							logging = logging.trim();
							if (!"NONE".equalsIgnoreCase(logging)) {
								if ("YES".equalsIgnoreCase(securefile) && "NO".equalsIgnoreCase(logging)) {
									lobStorage.setLogging("FILESYSTEM_LIKE_LOGGING");
								} else {
									lobStorage.setLogging(logging);
								}
							}

							// The buffer pool is passed through untrimmed and may be null.
							if(lobStorage.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
								lobStorage.setSCBufferPool(bufferPool);
							}
						}
					
						rs.close();
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.setTablePartLobStorage():", e);
				}
				finally{
					Closeables.close(rs);
				}
			}
		} finally {
			Closeables.close(statement);
		}
	}
	private void setPartitionLobStorage(AbstractStorageObjectOracle partition,TableProxyOracle tableProxy,
			String owner, StorageDesignOracle storageDesign,
			Connection sqlConnection) throws Exception {
        // The statement is prepared once and cached in a field for every later call on this
        // object. The view name, the SECUREFILE column and the connection are therefore fixed by
        // the first call's dbaUser flag, storage design and connection. Preparing happens outside
        // the try, so a failure there reaches the caller instead of being logged.
        if ( partLS_statement == null)
        {
          StringBuffer buffer = new StringBuffer();
          buffer.append("SELECT").append(' ');
          buffer.append("COLUMN_NAME").append(',');
          buffer.append("LOB_NAME").append(',');
          buffer.append("LOB_PARTITION_NAME").append(',');
          buffer.append("CHUNK").append(',');
          buffer.append("PCTVERSION").append(',');
          if (storageDesign instanceof StorageDesignOraclev11g)
          {  
            // The extra column keeps the list comma separated; the space before CACHE is harmless.
            buffer.append("SECUREFILE").append(',').append(' ');
          }
          buffer.append("CACHE").append(',');
          buffer.append("IN_ROW").append(',');
          buffer.append("TABLESPACE_NAME").append(',');
          buffer.append("INITIAL_EXTENT").append(',');
          buffer.append("NEXT_EXTENT").append(',');
          buffer.append("MIN_EXTENTS").append(',');
          buffer.append("MAX_EXTENTS").append(',');
          buffer.append("PCT_INCREASE").append(',');
          buffer.append("FREELISTS").append(',');
          buffer.append("FREELIST_GROUPS").append(',');
          buffer.append("LOGGING").append(',');
          buffer.append("BUFFER_POOL").append(' ');
          buffer.append("FROM").append(' ');
          buffer.append(dbaUser? "dba_lob_partitions" :  "all_lob_partitions").append(' ');
          buffer.append("WHERE").append(' ');
          buffer.append("TABLE_OWNER").append('=').append('?').append(' ');
          buffer.append("AND").append(' ');
          buffer.append("TABLE_NAME").append('=').append('?').append(' ');
          buffer.append("AND").append(' ');
          buffer.append("PARTITION_NAME").append('=').append('?').append(' ');
          buffer.append("ORDER BY").append(' ');
          buffer.append("LOB_NAME");
          String sql = buffer.toString();

          partLS_statement = sqlConnection.prepareStatement(sql);
      }
      ResultSet rs = null;
      try
      {
          // Parameters bind in the order of the placeholders: TABLE_OWNER, TABLE_NAME,
          // PARTITION_NAME.
          partLS_statement.setString(1,owner);
          partLS_statement.setString(2,tableProxy.getName());
          partLS_statement.setString(3,partition.getName());
          
          rs = partLS_statement.executeQuery();	
          if ( rs != null)
          {
              LobStorageOracle lobStorage = null;
              String columnName,name,lobPartitionName;
              int chunk,pctVersion;
              String securefile,cache,inrow,tsName,initial_extent,next_extent,min_extents,
                     max_extents,pctIncrease,free_lists,freelist_groups,logging,bufferPool;
              while (rs.next())
              {
                  // Get Column Name
                  columnName = rs.getString("COLUMN_NAME"); 
                  // Get LOB Segment Name
                  name = rs.getString("LOB_NAME");
                  // Get LOB Partition Name
                  lobPartitionName = rs.getString("LOB_PARTITION_NAME");
                  // Get Chunk
                  chunk = rs.getInt("CHUNK");
                  // Get PCTVersion
                  pctVersion = rs.getInt("PCTVERSION");
                  // Get SecureFile
                  securefile = "";
                  // This test must match the one used when the query was built. SECUREFILE is read
                  // only when it was selected. Otherwise it stays "", and the "YES" checks on it
                  // below never match.
                  if ( storageDesign instanceof StorageDesignOraclev11g)
                    securefile = rs.getString("SECUREFILE");
                  // Get Cache
                  cache = rs.getString("CACHE");
                  // Get In Row
                  inrow = rs.getString("IN_ROW");
                  // Get Tablespace Name
                  tsName = rs.getString("TABLESPACE_NAME");
                  // Get Initial Extent
                  initial_extent = rs.getString("INITIAL_EXTENT");
                  // Get Next Extent
                  next_extent = rs.getString("NEXT_EXTENT");
                  // Get Min extents
                  min_extents = rs.getString("MIN_EXTENTS");
                  // Get Max Extents
                  max_extents = rs.getString("MAX_EXTENTS");
                  // Get Pct Increase
                  pctIncrease = rs.getString("PCT_INCREASE");
                  // Get FreeLists
                  free_lists = rs.getString("FREELISTS");
                  // Get FreeList Groups
                  freelist_groups = rs.getString("FREELIST_GROUPS");
                  // Get Logging
                  logging = rs.getString("LOGGING");
                  // Get Buffer Pool
                  bufferPool = rs.getString("BUFFER_POOL");
                  if (partition instanceof HashPartitionOracle)
                  {
                  	 HashPartitionLobItemOracle lobItem = storageDesign.getHashPartitionLobItemSet().createHashPartitionLobItem();
                  	 								
                     // Names starting with SYS_LOB_P are system-generated, so the LOB segment name
                     // is stored in their place. LOB_PARTITION_NAME must not be null; a null here
                     // ends the whole loop through the outer catch.
                     if ( lobPartitionName.startsWith("SYS_LOB_P"))
                    	 lobItem.setName(name);
                     else
                    	 lobItem.setName(lobPartitionName);
                  	 
                  	 lobItem.setHashPartition((HashPartitionOracle) partition);
                  	 // A name that is null or "" is skipped; a name of only blanks is still looked
                  	 // up.
                  	 if ( columnName != null && "".equalsIgnoreCase(columnName) == false )
                  	 {
                  		 ColumnProxy column = tableProxy.getColumnProxyByName(columnName);
                  		 lobItem.setLobColumn(column);
                  	 }
                  	 if ( tsName != null && "".equalsIgnoreCase(tsName) == false )
                     {
                  		TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign,tableProxy);

                  		lobItem.setTableSpace( tableSpace );
                     }
                  	// Hash partitions record only name, column and tablespace. None of the storage
                  	// attributes below are applied to them.
                  	continue;
                  }
                  
                  lobStorage = storageDesign.getLobStorageSet().createLobStorage();
                  lobStorage.setName(name);
                  if ( lobPartitionName.startsWith("SYS_LOB_P") == false )				
                   lobStorage.setLobSegmentName(lobPartitionName);
                  // The order of these checks matters: an object that is both types is linked as a
                  // PartitionOracle. An object of neither type gets no partition link.
                  if ( partition instanceof PartitionOracle)
                    lobStorage.setPartition((PartitionOracle)partition);
                    
                  else
                    if (partition instanceof ListPartitionOracle)
                      lobStorage.setListPartition((ListPartitionOracle)partition);
                  lobStorage.setColumn(columnName);
                  lobStorage.setChunk(chunk);
                  lobStorage.setPCTVersion(pctVersion);
                  // The SECUREFILE type is only set on 11g LOB storage. Other storage objects keep
                  // their default storage type.
                  if ( lobStorage instanceof LobStorageOraclev11g) 
                  {
                    if ("YES".equalsIgnoreCase(securefile))
                    {
                      lobStorage.setLobStorageType("SECUREFILE");
                    } 
                  }
                  // CACHE must not be null. "YES" maps to CACHE and "CACHEREADS" to "CACHE READS";
                  // any other value, including "NO", becomes NOCACHE.
                  cache = cache.trim();
                  if ("YES".equalsIgnoreCase( cache))
                    lobStorage.setCache("CACHE");
                  else
                    if ( "CACHEREADS".equalsIgnoreCase( cache))
                      lobStorage.setCache("CACHE READS");
                    else
                      lobStorage.setCache("NOCACHE");

                  // Any IN_ROW value other than "YES" disables in-row storage.
                  if ("YES".equalsIgnoreCase(inrow.trim()))
                    lobStorage.setStorageInRow("ENABLE");
                  else
                    lobStorage.setStorageInRow("DISABLE");
                  if ( tsName != null && "".equalsIgnoreCase(tsName) == false )
                  {                                        
                    TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign,tableProxy);
                    lobStorage.setTableSpace( tableSpace );
                  }
                  if ( initial_extent != null )
                  {
                      // Each storage clause is applied only when it is not null, is enabled in the
                      // design settings and is not DEFAULT. A value that does not parse is skipped
                      // and leaves the setting as it was. For example " 65536 " is trimmed and
                      // stored as 65536L.
                      if ( lobStorage.getDesign().getSettings().isIncludeInitialExtentInDDL())
                      {
                      	if ("DEFAULT".equalsIgnoreCase(initial_extent.trim()) == false)
                      	{
                          try
                          {
                            long value = Long.parseLong(initial_extent.trim());
                            lobStorage.setSCInitialExtent(value);
                          } // try
                          catch ( Exception ex)
                          {
                            
                          }
                        } // if
                      } // if
                  } // if
                  if ( next_extent != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludeNextExtentInDDL())
                      {
                      	if ("DEFAULT".equalsIgnoreCase(next_extent.trim()) == false)
                      	{
                          try
                          {
                            long value = Long.parseLong(next_extent.trim());
                            lobStorage.setSCNextExtent(value);
                          } // try
                          catch ( Exception ex)
                          {
                            
                          }        	
                        } // if
                      } // if
                  } // if
                  if ( min_extents != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludeMinExtentsInDDL())
                      {
                    	  if ("DEFAULT".equalsIgnoreCase(min_extents.trim()) == false)
                          	{
                              try
                              {
                                int value = Integer.parseInt(min_extents.trim());
                                lobStorage.setSCMinExtents(value); 
                              }
                              catch ( Exception ex)
                              {
                                
                              }
                          	}
                      } // if
                  } // if
                  if ( max_extents != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludeMaxExtentsInDDL())
                      {
                    	  if ("DEFAULT".equalsIgnoreCase(max_extents.trim()) == false)
                          	{
                              try
                              {
                                    // Max extents is kept as text, not parsed, so a non-numeric
                                    // setting such as UNLIMITED passes through unchanged.
                                    lobStorage.setSCMaxExtents(max_extents);
                              }
                              catch ( Exception ex)
                              {
                                
                              }
                          	}
                      } // if
                  } // if
                  if ( pctIncrease != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludePctIncreaseInDDL())
                      {
                    	  if ("DEFAULT".equalsIgnoreCase(pctIncrease.trim()) == false)
                          	{
                              try
                              {
                                // Only NumberFormatException is caught here. Any other exception
                                // from the setter ends the row loop through the outer catch, and
                                // items created before it stay in the design.
                                int value = Integer.parseInt(pctIncrease.trim());
                                lobStorage.setSCPctIncrease(value);
                              }
                              catch ( NumberFormatException ex)
                              {
                              
                              }        
                          	}
                      } // if
                  } // if
                  if ( free_lists != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludeFreeListsInDDL())
                      {
                    	  if ("DEFAULT".equalsIgnoreCase(free_lists.trim()) == false)
                          	{
                              try
                              {
                                int value = Integer.parseInt(free_lists.trim());
                                lobStorage.setSCFreeLists(value);
                              }
                              catch ( NumberFormatException ex)
                              {
                                
                              }
                          	}
                      } // if
                  } // if
                  if ( freelist_groups != null )
                  {
                      if ( lobStorage.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
                      {
                    	  if ("DEFAULT".equalsIgnoreCase(freelist_groups.trim()) == false)
                          	{
                              try
                              {
                                int value = Integer.parseInt(freelist_groups.trim());
                                lobStorage.setSCFreelistGroups(value);
                              }
                              catch ( NumberFormatException ex)
                              {
                                
                              }
                          	}
                      } // if
                  } // if
                  logging = logging.trim();
                  if ("NONE".equalsIgnoreCase( logging) == false)
                  {
                    // A SecureFile LOB with LOGGING "NO" is recorded as FILESYSTEM_LIKE_LOGGING.
                    // "NONE" leaves logging unset, and any other value is passed through trimmed,
                    // for example " YES" becomes "YES".
                    if ("YES".equalsIgnoreCase(securefile) && "NO".equalsIgnoreCase(logging))
                      lobStorage.setLogging("FILESYSTEM_LIKE_LOGGING");
                    else
                      lobStorage.setLogging(logging);
                  }
                  if (lobStorage.getDesign().getSettings().isIncludeBufferPoolInDDL())
                    lobStorage.setSCBufferPool(bufferPool);
              } // while
              // The result set is closed again in the finally block. JDBC treats closing an
              // already closed ResultSet as a no-op.
              rs.close();
          } // if rs != null
      }
      catch (Exception ex)
      {
          // Errors are logged and swallowed, so the caller cannot tell a partial import from a
          // complete one.
          LOGGER.error("MOHTableOracle.setPartitionLobStorage():", ex);
      }
      finally
      {
        Closeables.close(rs);
      }
  }
  private void setSubPartitionLobStorage(AbstractStorageObjectOracle partition,TableProxyOracle tableProxy,
                                      String owner, StorageDesignOracle storageDesign,
                                          Connection sqlConnection) throws Exception {
      // As with the partition query, this statement is cached, so the view chosen on the first
      // call is reused afterwards.
      if ( subPartLS_statement == null)
      {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ').append("COLUMN_NAME").append(',');
        buffer.append("LOB_NAME").append(',');
        buffer.append("LOB_SUBPARTITION_NAME").append(',');
        buffer.append("TABLESPACE_NAME").append(' ');
        buffer.append("FROM").append(' ').append(dbaUser? "dba_lob_subpartitions" : "all_lob_subpartitions").append(' ');
        buffer.append("WHERE").append(' ').append("TABLE_OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("SUBPARTITION_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ').append("LOB_NAME");
        String sql = buffer.toString();
        subPartLS_statement = sqlConnection.prepareStatement(sql);
    }
    ResultSet rs = null;
	try
	{
      subPartLS_statement.setString(1,owner);
	  subPartLS_statement.setString(2,tableProxy.getName());
	  subPartLS_statement.setString(3,partition.getName());
      rs = subPartLS_statement.executeQuery();	
      if ( rs != null)
      {
	    String columnName,name,tsName,lobSubpartitionName;
	    while (rs.next())
		{
		  // Get LOB Segment Name
		  name = rs.getString("LOB_NAME");
		  // Get Column Name
		  columnName = rs.getString("COLUMN_NAME");
		  // Get Tablespace Name
		  tsName = rs.getString("TABLESPACE_NAME");
		  // Get LOB Subpartition
		  lobSubpartitionName = rs.getString("LOB_SUBPARTITION_NAME");
		  HashPartitionLobItemOracle lobItem = storageDesign.getHashPartitionLobItemSet().createHashPartitionLobItem();

          // System-generated subpartition names start with SYS_LOB_SUBP and are replaced by the
          // LOB segment name.
          if ( lobSubpartitionName.startsWith("SYS_LOB_SUBP"))
        	  lobItem.setName(name);
          else
        	  lobItem.setName(lobSubpartitionName);
          // The link is checked in this order: hash, then list template, then range partition. An
          // object matching none of them gets no partition link.
          if ( partition instanceof HashPartitionOracle)
        	  lobItem.setHashPartition((HashPartitionOracle)partition);
          else
            if (partition instanceof ListStorageTemplatePartitionOracle)
              lobItem.setListTemplatePartition((ListStorageTemplatePartitionOracle)partition);
          else
            if (partition instanceof PartitionOracle)
              lobItem.setRangePartition((PartitionOracle)partition);
          if ( columnName != null && "".equalsIgnoreCase(columnName) == false )
          {
             ColumnProxy column = tableProxy.getColumnProxyByName(columnName);
             lobItem.setLobColumn(column);
          }
          if ( tsName != null && "".equalsIgnoreCase(tsName) == false )
          {
        	  TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign, tableProxy);
        	  lobItem.setTableSpace(tableSpace);
          }
		} // while rs next
		rs.close();
	  } // if rs != null
	} // try
    catch (Exception ex)
	{
      LOGGER.error("MOHTableOracle.setSubPartitionLobStorage():", ex);
	} // catch
    finally
    {
      Closeables.close(rs);
    }
  } // setSubPartitionLobStorage
  private void setSubPartTemplateLobStorage(AbstractStorageObjectOracle subpartition,TableProxyOracle tableProxy,
                                    String owner, StorageDesignOracle storageDesign,
                                    Connection sqlConnection) throws Exception {
	  ResultSet rs = null;
	try
    { 
      if ( subPartTemplateLS_statement == null)
      {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' '); 
        // DISTINCT collapses duplicate template rows. With no ORDER BY, items are created in
        // whatever order the database returns.
        buffer.append("DISTINCT").append(' ');
        buffer.append("LOB_COL_NAME").append(',');
        buffer.append("LOB_SEGMENT_NAME").append(',');
        buffer.append("TABLESPACE_NAME").append(' ');
        buffer.append("FROM").append(' ').append(dbaUser? "dba_lob_templates" : "all_lob_templates").append(' ');
        // In the template view the owner column is USER_NAME, so the owner argument is bound
        // there.
        buffer.append("WHERE").append(' ').append("USER_NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append("SUBPARTITION_NAME").append('=').append('?');
        String sql = buffer.toString();
        subPartTemplateLS_statement = sqlConnection.prepareStatement(sql);
      }
      subPartTemplateLS_statement.setString(1,owner);
	  subPartTemplateLS_statement.setString(2,tableProxy.getName());
	  subPartTemplateLS_statement.setString(3,subpartition.getName());
      rs = subPartTemplateLS_statement.executeQuery();	
      if ( rs != null)
      {
	    String columnName,name,tsName;
	    while (rs.next())
		{
		  // Get Column Name
		  columnName = rs.getString("LOB_COL_NAME");
		  // Get LOB Segment Name
		  name = rs.getString("LOB_SEGMENT_NAME");
		  // Get Tablespace Name
		  tsName = rs.getString("TABLESPACE_NAME");
          HashPartitionLobItemOracle lobItem = storageDesign.getHashPartitionLobItemSet().createHashPartitionLobItem();
          // Template segment names are used as returned, with no system-name substitution.
          lobItem.setName(name);
          if ( subpartition instanceof HashPartitionOracle)
        	  lobItem.setHashPartition((HashPartitionOracle)subpartition);
          else
            if (subpartition instanceof ListStorageTemplatePartitionOracle)
              lobItem.setListTemplatePartition((ListStorageTemplatePartitionOracle)subpartition);
          else
            if (subpartition instanceof PartitionOracle)
              lobItem.setRangePartition((PartitionOracle)subpartition);
          if ( columnName != null && "".equalsIgnoreCase(columnName) == false )
          {
             ColumnProxy column = tableProxy.getColumnProxyByName(columnName);
             lobItem.setLobColumn(column);
          }
          if ( tsName != null && "".equalsIgnoreCase(tsName) == false )
          {
        	  TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign,tableProxy);
        	  lobItem.setTableSpace(tableSpace);
          }
		} // while
		rs.close();
	  }

  }
  catch (Exception ex)
  {
	  LOGGER.error("MOHTableOracle.setSubPartTemplateLobStorage():", ex);
  } // catch
  finally
  {
    Closeables.close(rs);
  }
  }	// set SubPartTemplateLobStorage


	/**
	 * An existing tablespace with this name is reused. A new one is created only when the table's
	 * temporary flag is exactly "NO". For a temporary table with no match this returns null, and
	 * callers then set a null tablespace.
	 */
	private TableSpaceOracle getTablespace(String name, StorageDesignOracle storageDesign, TableProxyOracle tableProxy )
	{
	    TableSpaceOracle tablespace = (TableSpaceOracle) storageDesign.getTableSpaceSet().getByName(name);
	    if (tablespace == null) {
	      if (tableProxy.getTemporary().equals("NO")) {
	        tablespace = storageDesign.getTableSpaceSet().createTableSpace();
	        tablespace.setName(name);
	        stampModelObject(tablespace, tableProxy,name);
	      }
	    }
	    return tablespace;
	}

	
	/**
     * Get the index for the given column names unless it is this index
     *  
     * @param notThis
     *            The index to skip
     * @return the index 
     */
	private Index getIndexForColumnNames(Table table, List names, Index notThis) {
	    // Keys are compared by identity, so only the very object passed as notThis is skipped. The
	    // first other match in key order is returned.
	    Index[] inds = (Index[]) table.getKeys(); 
	    for ( int i = 0; i < inds.length; i++ ) {
	    	if ( inds[i] != notThis ) {
	    		if ( isIndexForColumnNames(inds[i], names) ) {
	    			return inds[i];
	    		}
	    	}
	    }
		return null;
	}
	/**
     * Checks whether the index holds exactly the given column names, in the same order
     *  
     * @param index
     *            The index to check
     * @return true if the columns match the names
     */
	private boolean isIndexForColumnNames(Index index, List names) {
        Column[] columns = (Column[]) index.getElements();
        // A length mismatch fails at once. Otherwise names must match column by column, ignoring
        // case but not order: columns [A,B] match ["a","b"] but not ["b","a"].
        if (columns.length != names.size()) {
          return false;
        }
		for ( int i = 0; i < columns.length; i++ ) {
			if ( columns[i].getName().equalsIgnoreCase((String) names.get(i)) == false ) {
				return false;
			}
		}
		return true;
	}

	 /**
	  * This returns one DBObject per trigger owned by schema, ordered by name. Any query error is
	  * logged, and the triggers read so far are returned.
	  */
	 public List<DBObject> getTriggers(Connection sqlConnection,
             String schema)  throws Exception 
     {
		 List<DBObject> list = new ArrayList<DBObject>();
         StringBuffer buffer = new StringBuffer();
         buffer.append("SELECT").append(' ');
         buffer.append("OWNER").append(',');
         buffer.append("TRIGGER_NAME").append(',');
         buffer.append("TRIGGER_TYPE").append(',');
         buffer.append("TRIGGERING_EVENT").append(',');
         buffer.append("TABLE_OWNER").append(',');
         buffer.append("TABLE_NAME").append(',');
         buffer.append("BASE_OBJECT_TYPE").append(',');
         buffer.append("WHEN_CLAUSE").append(',');
         buffer.append("STATUS").append(' ');
         buffer.append("FROM").append(' ').append(dbaUser? "dba_triggers" : "all_triggers").append(' ');
         buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
         buffer.append("ORDER BY").append(' ').append("TRIGGER_NAME");
         String sql = buffer.toString();
         // With a positive limit the query is wrapped for pagination. The wrapped SQL must keep
         // the owner as its first parameter.
         int limit = getDbmeHandler().getLimit();
         if ( limit > 0)
           sql = getDbmeHandler().getPaginatedQuery(sql);
         PreparedStatement statement = null;
         ResultSet rs = null;
         String trigName,type,event,towner,tname,whenClause,baseObjectType,status;
         try
         {
           // The statement is local and always null here, so a new one is prepared on every call
           // and closed in the finally block.
           if ( statement == null)
           statement = sqlConnection.prepareStatement(sql);
           statement.setString(1,schema);
           rs = statement.executeQuery();
           if (rs != null)
           {
             while(rs.next())
             {
          	   trigName = rs.getString("TRIGGER_NAME");
          	   type = rs.getString("TRIGGER_TYPE");
          	   event = rs.getString("TRIGGERING_EVENT");
          	   towner = rs.getString("TABLE_OWNER");
          	   tname = rs.getString("TABLE_NAME");
          	   whenClause = rs.getString("WHEN_CLAUSE");
          	   baseObjectType = rs.getString("BASE_OBJECT_TYPE");
          	   status = rs.getString("STATUS");
          	   // The owner is taken from the schema argument. The OWNER column is selected but not
          	   // read.
          	   DBObject dbo = new DBObject(true,trigName,"TRIGGER",schema);
          	   // A null TABLE_NAME or WHEN_CLAUSE leaves the DBObject's own default in place. The
          	   // other fields are copied even when null.
          	   if (tname != null)
          		 dbo.table_name = tname;
          	   dbo.table_owner = towner;
        	   if (whenClause != null)
             		 dbo.whenClause = whenClause;
             	dbo.baseObjectType = baseObjectType;
          		dbo.triggerType = type; 
          		dbo.event = event;
          		dbo.triggerStatus = status;
          	   list.add(dbo);
             } // while
            rs.close();
           } // if rs != null
         }
         catch( Exception ex)
         {
        	 Logger.error(ex);
         }
         finally
         {
        	 Closeables.close(rs , statement);
         }
	 return list;
     }

  /**
   * Rebuilds trigger DDL from its source lines and appends an ALTER TRIGGER that restores its
   * enabled state. Returns an empty string when no source rows are found. If an exception occurs,
   * it is logged and whatever text was built so far is returned.
   */
  public String getTriggerDDL(Connection conn, String owner, String name)
  { 
    String result = "";
    String sql = "SELECT text FROM " + 
                 (dbaUser ? "dba_source" : "all_source")
                 + " WHERE  owner = ? AND  name = ? AND type = 'TRIGGER' order by line";
    int limit = getDbmeHandler().getLimit();
    
    if (limit > 0)
    {
      sql = getDbmeHandler().getPaginatedQuery(sql);
    }
    PreparedStatement statement = null;
    PreparedStatement st = null;
    java.sql.ResultSet rs = null;
    try
    {
      if (statement == null)
        statement = conn.prepareStatement(sql);

      statement.setString(1, owner);
      statement.setString(2, name);
      rs = statement.executeQuery();
      if (rs != null)
      {
        while (rs.next())
        {
          // The prefix is added only once rows exist, so a missing trigger still yields an empty
          // result.
          if (result.isEmpty())
            result = "CREATE OR REPLACE ";
          String text = rs.getString(1);
          result += text;
        }
        rs.close();
      }
      // With no source there is nothing to alter, so the status query is skipped.
      if (result.isEmpty())
        return result;
      result += "\n/\n";
      rs = null;
      sql = "SELECT status FROM " + (dbaUser ? "dba_triggers" : "all_triggers") +  " WHERE  owner = ? AND  trigger_name = ? ";
      st = conn.prepareStatement(sql);    
      st.setString(1, owner);
      st.setString(2, name);
      rs = st.executeQuery();
      if (rs != null)
      {
        if (rs.next())
        {
          String status = rs.getString(1);
          // A name that is not all uppercase, or that the storage design rejects, must be quoted
          // to keep its exact spelling.
          boolean quoted = !name.toUpperCase().equals(name);
          String trname = name;
          if (quoted || !getStorageDesign().isValidName(name))
            trname = "\"" + name + "\"";
          quoted = !owner.toUpperCase().equals(owner);
          String trowner = owner;
          if (quoted || !getStorageDesign().isValidName(owner))
            trowner = "\"" + owner + "\"";
          String stat = " ENABLE;";
          // Any status other than ENABLED, including null, produces DISABLE.
          if (!"ENABLED".equals(status))
            stat = " DISABLE;";
          result += "ALTER TRIGGER " + trowner + "." + trname + stat;
        }
        rs.close();
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    finally
    {
      Closeables.close(rs, statement, st);
    }
    return result;
  }
    
  /**
   * Loads the triggers of every table in dbos, one query per schema, and then loads the UPDATE OF
   * columns of the UPDATE triggers. The first call passes allowRetry as true. A retry passes
   * false, which leaves CROSSEDITION out of the select list.
   */
  private void initTableTriggers(Connection sqlConnection, List dbos, boolean allowRetry) throws Exception
  {
    List<TriggerOracle> up_list = new ArrayList<TriggerOracle>();
    Map<String, List<String>> tmap = new HashMap<String, List<String>>();
    List<String> schList = new ArrayList<String>();
    PreparedStatement statement = null;
    Map<String, DBObject> nmap = new HashMap<String, DBObject>();
    prepareNameMaps(schList, tmap, nmap, dbos, true);
    
    StringBuffer buffer = new StringBuffer();
    ResultSet rs = null;
    
    for (String schema : schList)
    {
      buffer = new StringBuffer();
      List<String> list = tmap.get(schema);
      String incl;
      // Oracle rejects an IN list of more than 1000 expressions, so larger name lists use the
      // three-argument form.
      if (list.size() > 990)
      {
        incl = getInParamExpr(list.size(), "table_name", 600);
      }
      else
        incl = getInParamExpr(list.size(), "table_name");
      // CROSSEDITION is requested only on the 11g storage design and only while a retry is still
      // allowed.
      boolean includeCrossEdition = allowRetry && getStorageDesign() instanceof StorageDesignOraclev11g;
      buffer.append("SELECT").append(' ').append("OWNER").append(','); 
      buffer.append("TRIGGER_NAME").append(',');
      buffer.append("TABLE_NAME").append(',');
      buffer.append("TRIGGER_TYPE").append(',');
      buffer.append("TRIGGERING_EVENT").append(',');
      buffer.append("REFERENCING_NAMES").append(',');
      buffer.append("WHEN_CLAUSE").append(',');
      if (includeCrossEdition)
        buffer.append("CROSSEDITION").append(',');
      buffer.append("TRIGGER_BODY").append(' ');
      buffer.append("FROM").append(' ').append(dbaUser ? "dba_triggers" : "all_triggers").append(' ');
      buffer.append("WHERE").append(' ').append("TABLE_OWNER").append('=').append('?').append(' ');
      buffer.append("AND").append(' ').append(incl);
      String sql = buffer.toString();
      
      try
      {
        statement = sqlConnection.prepareStatement(sql);
        statement.setFetchSize(50);
        statement.setString(1, schema);
        // Parameter 1 is the owner, and the table names bind from 2 onward in list order. This
        // order must match the placeholders in incl.
        int k = 1;
        for(String tname : list)
          statement.setString(++k, tname);
        if (allowRetry)
        {
          try
          {
            rs = statement.executeQuery();
            // Only the first query that succeeds runs inside the retry guard. Later schemas
            // execute directly.
            allowRetry = false;
          }
          catch (SQLSyntaxErrorException sqlEr)
          {
            // the CROSSEDITION column may be unavailable; retry without it
            initTableTriggers(sqlConnection, dbos, false);
            // The recursive call rebuilds every schema without CROSSEDITION. Returning keeps this
            // call from continuing with the failed statement.
            return;
          }
        }
        else
          rs = statement.executeQuery();
        if (rs != null)
        {
          StorageDesignOracle storage = (StorageDesignOracle)getStorageDesign();
          while (rs.next())
          {
            String trigOwner = rs.getString("OWNER");
            String trigName = rs.getString("TRIGGER_NAME");
            String tname = rs.getString("TABLE_NAME");
            String type = rs.getString("TRIGGER_TYPE");           
            String event = rs.getString("TRIGGERING_EVENT");
            String refNames =  rs.getString("REFERENCING_NAMES");;  
            String whenClause = rs.getString("WHEN_CLAUSE");
            DBObject dbo = nmap.get(schema + "." + tname);
            // Rows for tables not present in dbos are ignored.
            if (dbo == null)
              continue;
            Table table = dbo.getTable();
            TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
            String crossEdition = includeCrossEdition ? rs.getString("CROSSEDITION") : "NO";
            String trBody = rs.getString("TRIGGER_BODY");
            
            TriggerOracle trigger = storage.getTriggerSet().createTrigger();
            // The trigger owner is reused if the model already has it. Otherwise the owner is
            // created and stamped.
            UserOracle user = (UserOracle)storage.getUserSet().getByName(trigOwner);
            if (user == null)
            {
              user = storage.getUserSet().createUser();
              user.setName(trigOwner);
              stampModelObject(user, "", trigOwner);
            }
            trigger.setOwner(user);
            trigger.setName(trigName);
            trigger.setTempTableOwner(dbo.getSchema());
            // A mixed-case or lower-case name came from a quoted identifier and must stay quoted
            // in DDL.
            if (!trigName.equals(trigName.toUpperCase()))
              trigger.setNameHasQuotes(true);
            trigger.setTable(tableProxy);
            stampModelObject(trigger, tableProxy, trigName);
            
            if (type.indexOf("STATEMENT") > -1)
              trigger.setScope(TriggerOracle.SCOPE_TYPES[1]);
            else
              trigger.setScope(TriggerOracle.SCOPE_TYPES[0]);
            
            if (type.indexOf("BEFORE") > -1)
              trigger.setTriggerTime("BEFORE");
            else if (type.indexOf("AFTER") > -1)
              trigger.setTriggerTime("AFTER");
            else
              trigger.setTriggerTime(type);
            
            if (event.indexOf("INSERT") > -1)
              trigger.setActions(Trigger.ACTION_TYPES[0]);
            if (event.indexOf("UPDATE") > -1)
            {
              trigger.setActions(Trigger.ACTION_TYPES[1]);
              // UPDATE triggers are collected so that their UPDATE OF columns can be looked up
              // after all schemas are read.
              up_list.add(trigger);
            }
            if (event.indexOf("DELETE") > -1)
              trigger.setActions(Trigger.ACTION_TYPES[2]);            
            
            String newref = "NEW";
            String oldref = "OLD";
            String parentref = "PARENT";
            // REFERENCING_NAMES lists the aliases, for example "REFERENCING NEW AS N OLD AS OLD".
            // Only an alias that differs from the default is stored, so here only N would be kept.
            if (refNames.indexOf("NEW AS") > -1)
            {
              newref = Token.getFirstToken(Token.getStringAfter(refNames, "NEW AS"));
              if (!"NEW".equalsIgnoreCase(newref))
                trigger.setRef_NEW_AS(newref);
            }
            if (refNames.indexOf("OLD AS") > -1)
            {
              oldref = Token.getFirstToken(Token.getStringAfter(refNames, "OLD AS"));
              if (!"OLD".equalsIgnoreCase(oldref))
                trigger.setRef_OLD_AS(oldref);
            }
            if (refNames.indexOf("PARENT AS") > -1)
            {
              parentref = Token.getFirstToken(Token.getStringAfter(refNames, "PARENT AS"));
              if (!"PARENT".equalsIgnoreCase(parentref))
                trigger.setRef_PARENT_AS(parentref);
            }
            trigger.setCrossEdition(crossEdition);
            if (whenClause != null)
              trigger.setCondition(whenClause);
            trigger.setBody(trBody);
            // These markers in the body tag the trigger as generated and carry type substitution
            // metadata.
            if (trBody.indexOf(CWD_TS_TAB_META) > -1)
            {
              initTriggerTypeSubstitution(table, trigger, trBody);
              trigger.setCWDGenerated(true);
            }
            if (trBody.indexOf(CWD_TS_COLUMN_META) > -1)
            {
              initTriggerColumnTypeSubstitution(table, trigger, trBody);
              trigger.setCWDGenerated(true);
            }         
            // This may remove the trigger from the model again, leaving only the auto-increment
            // details on the column.
            checkAutoIncTrigger(trigger, table, storage);
         }
          rs.close();
        }
      }
      catch (Exception e)
      {
        LOGGER.error("MOHTableOracle.initTableTriggers():", e);
      }
      finally
      {
        Closeables.close(rs, statement);
      }
    }
    if (up_list.size() > 0)
    {
      tmap.clear();
      schList.clear();
      // Keyed by owner and trigger name, because the column rows give only the trigger name within
      // the bound owner.
      Map<String, TriggerOracle> namemap = new HashMap<String, TriggerOracle>();
      for (TriggerOracle tr : up_list)
      {
        String schema = tr.getOwner().getName();
        String name = tr.getName();
        namemap.put(schema + "." + name, tr);
        List<String> list = tmap.get(schema);
        if (list == null)
        {
          list = new ArrayList<String>();
          tmap.put(schema, list);
        }
        list.add(name);
        if (!schList.contains(schema))
          schList.add(schema);
      }
      
      TimeLog.log("Trigger columns begin");
      for (String schema : schList)
      {
        List<String> list = tmap.get(schema);
        String incl;
        if (list.size() > 990)
        {
          incl = getInParamExpr(list.size(), "trigger_name", 600);
        }
        else
          incl = getInParamExpr(list.size(), "trigger_name");
        
        buffer = new StringBuffer();
        buffer.append("SELECT").append(' ').append("TRIGGER_NAME").append(','); 
        buffer.append("COLUMN_NAME").append(' ');
        buffer.append("FROM").append(' ').append(dbaUser ? "dba_trigger_cols" : "all_trigger_cols").append(' ');
        // column_list = 'YES' keeps only the columns named in the UPDATE OF clause.
        buffer.append("WHERE").append(" column_list = 'YES'  AND ").append("TRIGGER_OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ').append(incl);
        String colsql = buffer.toString();
        PreparedStatement col_statement = sqlConnection.prepareStatement(colsql);
        col_statement.setFetchSize(200);
        rs = null;
        try
        {
          col_statement.setString(1, schema);
          int k = 1;
          for(String tname : list)
            col_statement.setString(++k, tname);
          rs = col_statement.executeQuery();
          if (rs != null)
          {
            while (rs.next())
            {
              String trName = rs.getString("TRIGGER_NAME");
              String colName = rs.getString("COLUMN_NAME");
              TriggerOracle trigger = namemap.get(schema + "." + trName);
              if (trigger != null)
              {
                TableProxy table = trigger.getTable();
                ColumnProxy cp = table.getColumnProxyByName(colName);
                // Columns that have no proxy on the trigger's table are skipped.
                if (cp != null)
                  trigger.setColumns(cp.getObjectID());
             }
            }
            rs.close();
          }
        }
        catch (Exception e)
        {
          LOGGER.error("MOHTableOracle.initTriggerColumns():", e);
        }
        finally
        {
          Closeables.close(rs, col_statement);
        }
        TimeLog.log("Trigger columns end");
      }
    }
  }
  
  /**
   * When the trigger matches the auto-increment pattern, marks the column as auto-increment with
   * the sequence and trigger names. An unknown column leaves everything unchanged.
   */
  private void checkAutoIncTrigger(TriggerOracle trigger, Table table, StorageDesignOracle storageDesign)
  {
    TriggerOracle.AutoIncDetails autoIncDetails = trigger.checkAutoIncTrigger();
    if (autoIncDetails != null)
    {
      Column column = (Column)table.getElementByName(autoIncDetails.getColumnName());
      if (column == null)
      {
        return;
      }
      String autoIncSequenceName = autoIncDetails.getSequenceName();
      String sequenceLongName = Token.removeQuotes(autoIncSequenceName);
      // A qualified sequence name is split at the first dot. For example, HR.EMP_SEQ gives the
      // user HR and the sequence EMP_SEQ.
      String sequenceName = sequenceLongName;
      String sequenceUser = null;
      int dotIndex = sequenceLongName.indexOf('.');
      if (dotIndex > -1)
      {
        sequenceUser = sequenceLongName.substring(0, dotIndex);
        sequenceName = sequenceLongName.substring(dotIndex + 1);
      }
 
      column.setAutoIncrementColumn(true);
      column.setAutoIncrementSequenceName(sequenceName);
      column.setAutoIncrementTriggerName(trigger.getName());
      
      ColumnProxyOracle columnProxy = (ColumnProxyOracle)storageDesign.getColumnProxySet().getProxy(column.getObjectID());
      if (columnProxy != null)
      {
        columnProxy.setAutoIncrementDDL("TRIGGER");
        
        // An unqualified sequence is taken to belong to the trigger owner.
        if (sequenceUser == null)
        {
          UserOracle triggerOwner = trigger.getOwner();
          if (triggerOwner != null)
            sequenceUser = triggerOwner.getName(); 
        }
        if (sequenceUser != null && !sequenceUser.equalsIgnoreCase(table.getSchema()))
        {
          // sequence owner does not match the table owner
          UserOracle user = (UserOracle)storageDesign.getUserSet().getByName(sequenceUser);
          // The looked-up user may be null when the model has no user of that name.
          columnProxy.setAutoIncrementUser(user);
        }
      }
      
      // Check if the trigger exists in the model.
      // If it does, we will keep the trigger and store the autoincrement meta data details.
      // If not, we will remove the trigger.

      boolean triggerInModel = false;
      RelationalDesign syncModel = table.getRelationalModel().getRelatedSyncModel();
      if (syncModel != null)
      {
        RDBMSSite rdbmsSite = storageDesign.getRDBMSSite();
        StorageDesign syncSD = syncModel.getStorageDesign(rdbmsSite);
        if (syncSD != null)
        {
          TableProxy syncTableProxy = syncSD.getTableProxyBySchemaAndName(table.getSchema(), table.getName());
          if (syncTableProxy != null)
          {
            if(syncTableProxy.getTriggers().getByName(trigger.getName()) != null)
              triggerInModel = true;
          }
        }
      }
      // The column keeps the auto-increment metadata even when the trigger object is dropped.
      if (!triggerInModel)
      {
        trigger.remove();
      }
    }
  }
  
  /**
   * Expects a statement with four parameters in this order: table owner, table name, trigger
   * owner, trigger name. The caller owns the statement, and only the result set is closed here.
   */
  private void initTriggerColumns(PreparedStatement pstatement, TriggerOracle trigger) throws Exception
  {
    ResultSet rs = null;
    try
    {
      pstatement.setString(1, trigger.getTempTableOwner());
      pstatement.setString(2, trigger.getTable().getName());
      pstatement.setString(3, trigger.getOwner().getName());
      pstatement.setString(4, trigger.getName());
      rs = pstatement.executeQuery();
      if (rs != null)
      {
        while (rs.next())
        {
          String colName = rs.getString("COLUMN_NAME");
          String colList = rs.getString("COLUMN_LIST");
          if ("YES".equalsIgnoreCase(colList))
          {
            TableProxy table = trigger.getTable();
            ColumnProxy cp = table.getColumnProxyByName(colName);
            if (cp != null)
              trigger.setColumns(cp.getObjectID());
          }
        }
        rs.close();
      }
    }
    catch (Exception e)
    {
      LOGGER.error("MOHTableOracle.initTriggerColumns():", e);
    }
    finally
    {
      Closeables.close(rs);
    }
  }
  
  /**
   * Loads constraint columns for the foreign keys in fkTempList and the constraints in clist, one
   * query per owner. A failed owner is logged and the remaining owners are still processed.
   * Returns at once when both lists are empty.
   */
  public static void initConstraintColumns(Connection sqlConnection, Map ukMap, List<FKTemp> fkTempList, List<ConstrHelper> clist, boolean dbaUser)
  { 
    if (fkTempList.size() <= 0 && clist.size() <= 0)
      return;
    
    Map<String, List<String>> tmap = new HashMap<String, List<String>>();
    List<String> schList = new ArrayList<String>();
    Map<String, Object> nmap = new HashMap<String, Object>();
    Map<String, List<String>> cmap = new HashMap<String, List<String>>();

    for (FKTemp ft : fkTempList)
    {
      String schema = ft.owner;
      String name = ft.name;
      // Foreign keys and other constraints share one map keyed by owner.name. On a clash, the
      // clist entry that is added later wins.
      nmap.put(schema + "." + name, ft);
      List<String> list = tmap.get(schema);
      if (list == null)
      {
        list = new ArrayList<String>();
        tmap.put(schema, list);
      }
      list.add(name);
      if (!schList.contains(schema))
        schList.add(schema);
    }
    
    for (ConstrHelper ft : clist)
    {
      String schema = ft.owner;
      String name = ft.cname;
      nmap.put(schema + "." + name, ft);
      List<String> list = tmap.get(schema);
      if (list == null)
      {
        list = new ArrayList<String>();
        tmap.put(schema, list);
      }
      list.add(name);
      if (!schList.contains(schema))
        schList.add(schema);
    }
    
    for (String schema : schList)
    {
      // The grouped columns are applied per schema, so the map starts empty for each schema.
      cmap.clear();
      List<String> list = tmap.get(schema);
      String incl;
      if (list.size() > 990)
      {
        incl = getInParamExpr(list.size(), "CONSTRAINT_NAME", 600);
      }
      else
        incl = getInParamExpr(list.size(), "CONSTRAINT_NAME");
      StringBuffer buffer = new StringBuffer();
      
      buffer.append("SELECT").append(' ');
      buffer.append("OWNER").append(',');
      buffer.append("CONSTRAINT_NAME").append(',');
      buffer.append("COLUMN_NAME").append(' ');
      buffer.append("FROM").append(' ').append(dbaUser ? "dba_cons_columns" : "all_cons_columns").append(' ');
      buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
      buffer.append(" and " + incl).append(' ');
      // Ordering by POSITION keeps each column list in key definition order.
      buffer.append("ORDER BY").append(' ').append("OWNER").append(',').append("CONSTRAINT_NAME").append(',').append("POSITION");

      String ncol_sql = buffer.toString();
      PreparedStatement ncol_st = null;
      ResultSet nrs = null;
      try
      {
        ncol_st = sqlConnection.prepareStatement(ncol_sql);
        ncol_st.setFetchSize(100);
        ncol_st.setString(1, schema);
        int k = 1;
        for(String tname : list)
          ncol_st.setString(++k, tname);
        nrs = ncol_st.executeQuery();
        if (nrs != null)
        {
          String temp = "";
          while (nrs.next())
          {
            String owner = nrs.getString(1);
            String cname = nrs.getString(2);
            // Quotes are stripped so names compare with model column names.
            String colName = Token.removeQuotes(nrs.getString(3));
            String lname = owner + "." + cname;
            List cols = cmap.get(lname);
            if (cols == null)
            {
              cols = new ArrayList();
              cmap.put(lname, cols);
            }
            cols.add(colName);
          }
          nrs.close();
        }
        for (Map.Entry<String,List<String>> entry : cmap.entrySet())
        {
          Object obj = nmap.get(entry.getKey());
          if (obj instanceof FKTemp)
          {
            ((FKTemp)obj).columns.addAll(entry.getValue());
          }
          else if (obj instanceof ConstrHelper)
          {
            ConstrHelper ch = (ConstrHelper)obj;
            if (ch.key != null)
            {
              FKContainer table = (FKContainer)ch.key.getContainerWithKeyObject();
              if (table != null)
              {
                boolean valid = initPK_UK_Columns(ch.key, entry.getValue(), ch.cname);
                if (!valid)
                {
                  // A key whose columns cannot be matched is removed. Its container is recorded in
                  // ukMap under owner.name.
                  ukMap.put(entry.getKey(), table);
                  ch.key.remove();
                }
              }
            }
            else
              ch.columns = entry.getValue();
          }
        }
      }        
      catch (Exception e)
      {
        e.printStackTrace();
        LOGGER.error("MOHTableOracle.initUK_PK_FK_CHECK_Constraints():", e);
      }      
      finally
      {
        if (nrs != null)
        {
          try
          {
            nrs.close();
          }
          catch (SQLException sqe)
          {
          }
        }
        if (ncol_st != null)
        {
          try
          {
            ncol_st.close();
          }
          catch (SQLException sqe)
          {
          }
        }
      }
    }
  }
  /**
   * Marker prefixes searched for in trigger bodies. The trailing space is part of the match, so
   * only a tag name followed by a space counts: the tag name must be followed by attributes to
   * match.
   */
  String CWD_TS_TAB_META = "<cwd_ts_tab ";
  String CWD_TS_COLUMN_META = "<cwd_ts_column ";

  /**
   * Reads every table marker in the trigger body, each giving table=, type= and parent_type=. Only
   * subtables not already in the relational design whose type and parent type both resolve are
   * kept; these become a type-substitution hierarchy under the given table.
   */
  private void initTriggerTypeSubstitution(Table table, TriggerOracle trigger, String trBody)
  {
    List list = new ArrayList();
    String body = trBody;
    int l = CWD_TS_TAB_META.length();
    int ind = body.indexOf(CWD_TS_TAB_META);
    try
    {
      while (ind > -1 )
      {
        // Cutting the body just past the marker lets the next indexOf find the following marker.
        // Attribute lookups then search this remainder, not the whole body.
        body = body.substring(ind + l);
        String tableName = Token.getFirstToken(Token.getStringAfter(body, "table="));
        String typeName = Token.getFirstToken(Token.getStringAfter(body, "type="));
        String  parenTypeName = Token.getFirstToken(Token.getStringAfter(body, "parent_type="));
        Temp temp = new Temp();
        temp.tableName = Token.removeQuotes(tableName);
        temp.typeName = Token.removeQuotes(typeName);
        temp.parenTypeName = Token.removeQuotes(parenTypeName);
        list.add(temp);
        ind = body.indexOf(CWD_TS_TAB_META);
      }
    }
    catch(RuntimeException e)
    {
      // A parsing failure ends the scan, but markers already read stay in the list and are still
      // processed.
      LOGGER.error("MOHTableOracle.initTriggerTypeSubstitution():", e);
    }
    List rlist = new ArrayList();
    Iterator it = list.iterator();
    while(it.hasNext())
    {
      Temp temp = (Temp)it.next();
      Table tab = (Table)table.getDesign().getRelationalDesign().getTableSet().getByName(temp.tableName);
      if (tab == null)
      {
        StructuredType st = getStructuredType(temp.typeName, table.getDesign(), trigger.getStorageDesign());
        StructuredType stPar = getStructuredType(temp.parenTypeName, table.getDesign(), trigger.getStorageDesign());
        if (st != null && stPar != null)
        {
          temp.st = st;
          temp.stPar = stPar;
          rlist.add(temp);
        }
      }
    }
    createSubTables(table, rlist);
  }

  /**
   * Reads column markers (column=, type=) and marks each named column as allowing restricted
   * subtype substitution with the resolved type. Unknown columns and unresolved types are skipped.
   */
  private void initTriggerColumnTypeSubstitution(Table table, Trigger trigger, String trBody)
  {
    List list = new ArrayList();
    String body = trBody;
    int l = CWD_TS_COLUMN_META.length();
    int ind = body.indexOf(CWD_TS_COLUMN_META);
    try
    {
      while (ind > -1 )
      {
        body = body.substring(ind + l);
        String columnName = Token.getFirstToken(Token.getStringAfter(body, "column="));
        String typeName = Token.getFirstToken(Token.getStringAfter(body, "type="));
        Temp temp = new Temp();
        // Temp is reused here, so tableName holds the column name.
        temp.tableName = Token.removeQuotes(columnName);
        temp.typeName = Token.removeQuotes(typeName);
        list.add(temp);
        ind = body.indexOf(CWD_TS_COLUMN_META);
      }
    }
    catch(RuntimeException e)
    {
      LOGGER.error("MOHTableOracle.initTriggerColumnTypeSubstitution():", e);
    }
    Iterator it = list.iterator();
    while(it.hasNext())
    {
      Temp temp = (Temp)it.next();
      Column column = (Column)table.getElementByName(temp.tableName);
      if (column != null)
      {
        StructuredType st = getStructuredType(temp.typeName, table.getDesign(), trigger.getStorageDesign());
        if (st != null)
        {
          List types = column.getPermittedSubTypes();
          // Keeps the permitted-subtype list free of duplicates when the same type appears in
          // several markers.
          if (!types.contains(st))
            types.add(st);
          column.setAllowSubtypeSubstitution(true);
          column.setRestrictedTypeSubstitution(true);
        }
      }
    }
  }


  /**
   * Builds the tree of subtables whose parent type is the based-on type of the given table. Each
   * entry is removed from the list before recursing, so it is used at most once and the recursion
   * ends when the list runs out.
   */
  private void createSubTables(Table table, List list)
  {
    RelationalDesign pd = (RelationalDesign)table.getDesignPart();
    List subtypes = getElementsForType(table.getBasedOnStructuredType(), list);
    // exclude the handled
    list.removeAll(subtypes);
    Iterator it = subtypes.iterator();
    while(it.hasNext())
    {
      Temp temp = (Temp)it.next();
      Table newTab = pd.createTable();
      newTab.setName(temp.tableName);
      newTab.setBasedOnStructuredType(temp.st);
      // A name that is not all upper case, for example "Emp", is flagged as quoted; "EMP" is not.
      if (!temp.tableName.equals(temp.tableName.toUpperCase()))
        newTab.setNameHasQuotes(true);
      stampModelObject(newTab, table.getSchema(), temp.tableName);
      TypeSubstitution ts = pd.createTypeSubstitution();
      ts.setChildContainerObject(newTab);
      ts.setParentContainerObject(table);
      // recurse
      if (list.size() > 0)
        createSubTables(newTab, list);
    }
  }

  /**
   * Compares parent types by identity, so a match needs the same StructuredType instance that
   * getStructuredType returned.
   */
  private List getElementsForType(StructuredType parent, List list)
  {
    List elems = new ArrayList();
    Iterator it = list.iterator();
    while(it.hasNext())
    {
      Temp temp = (Temp)it.next();
      if (temp.stPar == parent)
        elems.add(temp);
    }
    return elems;
  }

  /**
   * "OWNER.TYPE" is split at the first dot and looked up among the storage type proxies; a name
   * without a dot is looked up by name in the data types design. Either way the result may be
   * null.
   */
  private StructuredType getStructuredType(String longName, Design design, StorageDesign sd)
  {
    int ind = longName.indexOf('.');
    if (ind > -1)
    {
      String user = longName.substring(0, ind);
      String name = longName.substring(ind + 1);
      StructuredTypeProxy stp = ((StructuredTypeProxySetOracle)sd.getStructuredTypeProxySet()).getByLongName(name, user);
      if (stp != null)
      {
        return stp.getStructuredType();
      }
      return null;
    }
    else
    {
      return (StructuredType)design.getDataTypesDesign().getStructuredTypeSet().getByName(longName);
    }
  }

  /**
   * Holds one parsed marker. st and stPar are filled only for table markers whose types resolved.
   */
  class Temp
  {
    String tableName;
    String typeName;
    String parenTypeName;
    StructuredType st;
    StructuredType stPar;
  }

  /**
   * For each foreign key, the referenced key is looked up in this order: the unique-key map, the
   * view handler's map, the global index set, the related sync model, and last the dictionary
   * columns of the referenced constraint. When no key is found but the dictionary returned
   * columns, the foreign key is created from referenced names only.
   */
  private void createFKeys(Connection sqlConnection, List fkTempList, final Map ukMap)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SELECT").append(' ');
    buffer.append("TABLE_NAME").append(',');
    buffer.append("COLUMN_NAME").append(' ');
    buffer.append("FROM").append(' ').append(dbaUser?"dba_cons_columns":"all_cons_columns").append(' ');
    buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
    buffer.append("AND").append(' ').append("CONSTRAINT_NAME").append('=').append('?').append(' ');
    buffer.append("ORDER BY").append(' ').append("POSITION").append(',').append("COLUMN_NAME");
    String fk_sql = buffer.toString();
    PreparedStatement fk_statement = null;

    try
    {
      Map vukMap = null;
      Iterator it = fkTempList.iterator();
      while(it.hasNext())
      {
        FKTemp fkt = (FKTemp)it.next();
        try
        {
          // need index to get fkmapping
          DesignObject ukMapObject = (DesignObject)ukMap.get(fkt.UK_Owner + fkt.UK_Name);
          if (ukMapObject == null)
          {
               // The view handler's map is fetched at most once, and only when some key is missing
               // from ukMap.
               if (vukMap == null) {
                 vukMap  = getViewHandlerOracle().getUkMap();
               }
               if (vukMap != null) {
                 ukMapObject = (DesignObject)vukMap.get(fkt.UK_Owner + fkt.UK_Name);
               }
          }
          KeyObject index = null;
          // Map values may be a table or view, whose primary key is used, or the key object
          // itself.
          if (ukMapObject instanceof Table) {
            index = ((Table)ukMapObject).getPK();
          } else  if (ukMapObject instanceof TableView) {
        	  index = ((TableView)ukMapObject).getPK();
          } else {
        	index = (KeyObject)ukMapObject;  
          }
          List<String> refColumns = new ArrayList<String>();
          String refTable = null;
          if (index == null)
          {
             index = (Index)((RelationalDesign)fkt.table.getDesignPart()).getGlobalIndexSet().getBySchemaAndName(fkt.UK_Owner, fkt.UK_Name);
             RelationalDesign rd = ((RelationalDesign)fkt.table.getDesignPart()).getRelatedSyncModel();
             if (index == null && rd != null)
             {
               index = (Index)rd.getGlobalIndexSet().getBySchemaAndName(fkt.UK_Owner, fkt.UK_Name);
             }
             if (index == null)
             {
              // Prepared once on first need and reused for all later foreign keys; the finally
              // block closes it.
              if (fk_statement == null)
                fk_statement = sqlConnection.prepareStatement(fk_sql);
              fk_statement.setString(1, fkt.UK_Owner);
              fk_statement.setString(2, fkt.UK_Name);
              try (ResultSet fk_rs = fk_statement.executeQuery();)
              {
                if (fk_rs != null)
                {
                  while(fk_rs.next())
                  {
                    // Every row belongs to one constraint, so refTable ends as that constraint's
                    // table. Rows come by POSITION, so refColumns keep key order.
                    refTable = fk_rs.getString("TABLE_NAME");
                    refColumns.add(fk_rs.getString("COLUMN_NAME"));
                  }
                }
              }
              index = (Index)((RelationalDesign)fkt.table.getDesignPart()).getGlobalIndexSet().getByMatchingColumns(fkt.UK_Owner, refTable, refColumns);
              if (index == null && rd != null)
              {
                index = (Index)rd.getGlobalIndexSet().getByMatchingColumns(fkt.UK_Owner, refTable, refColumns);
              }
            }
          }
          FKIndexAssociation fk = null;
          KeyObject localFKIndex = null;
          if (index != null)
          {
            fk = fkt.table.addFK(index);
            fk.setName(fkt.name);
            stampModelObject(fk, fkt.table.getSchema(), fkt.name);
            localFKIndex = fk.getLocalFKIndex();
            localFKIndex.setName(fkt.name);
            if (!fkt.name.equals(fkt.name.toUpperCase()))
              localFKIndex.setNameHasQuotes(true);
            fk.setDeleteRule(fkt.delete_rule);
            // Local column i is paired with referenced element i, which relies on the columns
            // being read in POSITION order.
            for(int i = 0; i < fkt.columns.size(); i++ )
            {
              String colName = fkt.columns.get(i);
              Column column = (Column)fkt.table.getElementByName(colName);
              FKElement refCol = null; 
              try
              {
                refCol = (FKElement)index.getElement(i);
              } catch (Exception e ) {
                // A position the key has no element for is skipped; the remaining columns are
                // still linked.
                continue;
              }
              if (column != null && refCol != null)
              {
                column.addFKAssociation(refCol, fk);
                localFKIndex.add(column);
              }
            }
          } else
          {
            // Without a key object and with no dictionary rows, no foreign key is created.
            if (refTable != null && refColumns.size() > 0)
            {
              // need to create the fk with parent and column link refTable and refColumns
              fk = ((RelationalDesign)fkt.table.getDesignPart()).createForeignKey();
              fk.setContainerWithKeyObject(fkt.table);
              fk.setName(fkt.name);
              fkt.table.setLoadedCompletely(true);

              fk.addToTable();
              stampModelObject(fk, fkt.table.getSchema(), fkt.name);
              localFKIndex = fk.getLocalFKIndex();
              localFKIndex.setName(fkt.name);
              if (!fkt.name.equals(fkt.name.toUpperCase()))
                localFKIndex.setNameHasQuotes(true);
              fk.setDeleteRule(fkt.delete_rule);
              String refTableOwner = fkt.UK_Owner;
              if (!refTableOwner.equals(refTableOwner.toUpperCase()))
              {
                refTableOwner = "\"" + refTableOwner + "\"";
              }
              String refTableName = refTable;
              if (!refTableName.equals(refTableName.toUpperCase())) {
                refTableName = "\"" + refTableName + "\"";
              }

              // Mixed-case parts are quoted so the long name keeps its case, e.g. HR and "Dept"
              // give HR."Dept".
              fk.setReferredTableLongName(refTableOwner + "." + refTableName);
              fk.setReferredKeyName(fkt.UK_Name);
              String refCols = null;
              for(String cname : refColumns)
              {
                if (!cname.equals(cname.toUpperCase())) {
                  cname = "\"" + cname + "\"";
                }
                // Builds a comma list such as ID,"Code".
                if (refCols == null)
                  refCols = cname;
                else
                  refCols = refCols + "," + cname;
              }
              fk.setReferredColumnNames(refCols);
              for(int i = 0; i < fkt.columns.size(); i++ )
              {
                String cname = fkt.columns.get(i);
                Column column = (Column)fkt.table.getElementByName(cname);
                if (column != null)
                {
                  localFKIndex.add(column);
                }
              }
            }
          }
          if (fk != null)
          {
            fk.resetMandatoryUsingColumns();
            FKProxyOracle fkProxy = (FKProxyOracle)getStorageDesign().getStorageObject(localFKIndex.getObjectID());
            if (fkProxy != null)
            {
              // Dictionary values are compared to exact literals; anything else maps to the
              // negative setting.
              if (fkt.status.equals("ENABLED"))
              {
                fkProxy.setEnable("YES");
              } else
              {
                fkProxy.setEnable("NO");
              }
              if (fkt.deferrable.equals("DEFERRABLE"))
              {
                fkProxy.setDeferrable("YES");
              } else
              {
                fkProxy.setDeferrable("NO");
              }
              if (fkt.deferred.equals("DEFERRED"))
              {
                fkProxy.setInitially("DEFERRED");
              } else
              {
                fkProxy.setInitially("IMMEDIATE");
              }
              if (fkt.validated.equals("VALIDATED"))
              {
                fkProxy.setValidate("YES");
              } else
              {
                fkProxy.setValidate("NO");
                // rely is only set for keys that are not validated
                if (fkt.rely != null && fkt.rely.equals("RELY"))
                {
                  fkProxy.setRely("YES");
                } else
                {
                  fkProxy.setRely("NO");
                }
              }
            }
          }
        }
        catch(Exception e)
        {
          // A failure affects only this foreign key; the loop goes on with the next one.
          LOGGER.error("MOHTableOracle.createFKeys(): " + fkt.name, e);
        }
      }
    }
    finally
    {
      Closeables.close(fk_statement);
    }
  }

  /**
   * Appends the columns of each foreign key's own constraint to its column list, in POSITION
   * order, so createFKeys can pair them by index. Running it twice on the same list would
   * duplicate the columns.
   */
  private static void processFKColomns(Connection sqlConnection, List fkTempList, boolean dbaUser)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SELECT").append(' ');
    buffer.append("TABLE_NAME").append(',');
    buffer.append("COLUMN_NAME").append(' ');
    buffer.append("FROM").append(' ').append(dbaUser?"dba_cons_columns":"all_cons_columns").append(' ');
    buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
    buffer.append("AND").append(' ').append("CONSTRAINT_NAME").append('=').append('?').append(' ');
    buffer.append("ORDER BY").append(' ').append("POSITION").append(',').append("COLUMN_NAME");
    String fk_sql = buffer.toString();
    PreparedStatement fk_statement = null;

    try
    {
      Iterator it = fkTempList.iterator();
      while(it.hasNext())
      {
        FKTemp fkt = (FKTemp)it.next();
        ResultSet fk_rs = null;
        try
        {
          if (fk_statement == null)
            fk_statement = sqlConnection.prepareStatement(fk_sql);
          fk_statement.setString(1, fkt.owner);
          fk_statement.setString(2, fkt.name);
          fk_rs = fk_statement.executeQuery();
          if (fk_rs != null)
          {
            while(fk_rs.next())
            {
              fkt.columns.add(fk_rs.getString("COLUMN_NAME"));
            }
            fk_rs.close();
          }
        }
        catch(Exception e)
        {
          LOGGER.error("MOHTableOracle.createFKeys(): " + fkt.name, e);
        }
        finally
        {
          Closeables.close(fk_rs);
        }

      }
    }
    finally
    {
      Closeables.close(fk_statement);
    }

  }

  /**
   * Gives a pair of names, as used for each (table, group) pair in the log-group column lookup.
   */
  interface TwoNames
  {
    String getName1();

    String getName2();
  }

  /**
   * Reads the redaction policy of each table, skipping policies listed in
   * DBA_TSDP_POLICY_PROTECTION. This only runs for an Oracle 11g storage design.
   */
  private void addRedactionPolicies(Connection sqlConnection, List dbos) throws SQLException {
    if (getStorageDesign() instanceof StorageDesignOraclev11g)
    {
      PreparedStatement column_statement = null;
      StringBuffer buffer = new StringBuffer();
      buffer.append("SELECT").append(' ');
      buffer.append("POLICY_NAME").append(',');
      buffer.append("EXPRESSION").append(',');
      buffer.append("ENABLE").append(' ');
      buffer.append("FROM").append(' ').append("REDACTION_POLICIES rp").append(' ');
      buffer.append("WHERE").append(' ').append("OBJECT_OWNER").append('=').append('?').append(' ');
      buffer.append("AND").append(' ').append("OBJECT_NAME").append('=').append('?').append(' ');
      buffer.append("AND").append(' ').append("NOT").append(' ').append("EXISTS").append(' ').append('(');
      buffer.append("SELECT").append(' ').append("1").append(' ').append("FROM").append(' ').append("DBA_TSDP_POLICY_PROTECTION").append(' ');
      buffer.append("WHERE").append(' ').append("security_feature_policy").append('=').append("rp.policy_name").append(')');
      String sql = buffer.toString();
      PreparedStatement statement = null;
      try
      {
        Iterator it = dbos.iterator();
        while(it.hasNext())
        {
          DBObject dbo = (DBObject)it.next();
          Table table = dbo.getTable();
          ResultSet rs = null;
          try
          {
            if (statement == null)
              statement = sqlConnection.prepareStatement(sql);
            statement.setString(1, dbo.getSchema());
            statement.setString(2, table.getName());
            try
            {
              rs = statement.executeQuery();
            }
            catch(SQLSyntaxErrorException e)
            {
              // the query is rejected, stop for all remaining tables
              break;
            }
            if (rs != null)
            {
              // Only the first policy row returned for a table is used.
              if (rs.next())
              {
                String policyName = rs.getString("POLICY_NAME");
                String expression = rs.getString("EXPRESSION");
                String enabled = rs.getString("ENABLE");
                // A null POLICY_NAME or ENABLE throws here. The error is logged and the loop goes
                // on with the next table, though fields already set on this table keep their
                // values.
                table.setRedactionPolicyName(policyName.trim());
                table.setRedactionPolicyDefaultExpression(expression);
                if ("YES".equalsIgnoreCase(enabled.trim()))
                {
                  table.setRedactionPolicyEnabled(true);
                } else
                {
                  table.setRedactionPolicyEnabled(false);
                }
                table.setRedactionPolicyGenerateInDDL(true);
                // The column query is prepared only once some table has a policy, then reused for
                // the rest.
                if (column_statement == null)
                {
                  buffer = new StringBuffer();
                  buffer.append("SELECT").append(' ');
                  buffer.append("COLUMN_NAME").append(',');
                  buffer.append("FUNCTION_TYPE").append(',');
                  buffer.append("FUNCTION_PARAMETERS").append(',');
                  buffer.append("REGEXP_PATTERN").append(',');
                  buffer.append("REGEXP_REPLACE_STRING").append(',');
                  buffer.append("REGEXP_POSITION").append(',');
                  buffer.append("REGEXP_OCCURRENCE").append(',');
                  buffer.append("REGEXP_MATCH_PARAMETER").append(' ');
                  buffer.append("FROM").append(' ').append("REDACTION_COLUMNS").append(' ');
                  buffer.append("WHERE").append(' ').append("OBJECT_OWNER").append('=').append('?').append(' ');
                  buffer.append("AND").append(' ').append("OBJECT_NAME").append('=').append('?');
                  String csql = buffer.toString();
                  column_statement = sqlConnection.prepareStatement(csql);
                }
                addColumnRedactionPolicies(column_statement, table);
              }
              rs.close();
            } //rs
          }
          catch(Exception e)
          {
            LOGGER.error("MOHTableOracle.addRedactionPolicies():", e);
          }
          finally
          {
            Closeables.close(rs);
          }
        } // while
      }
      finally
      {
        Closeables.close(new PreparedStatement[]{column_statement, statement});
      }
    }
  }

	/**
	 * Reads redaction policy rows for one table into column masking types. Rows for columns not in
	 * the table are ignored, and errors are logged, not rethrown.
	 */
	private void addColumnRedactionPolicies(PreparedStatement column_statement, Table table) throws SQLException {
		ResultSet rs = null;
		try {
			// Parameter 1 is the schema and parameter 2 the table name.
			column_statement.setString(1, table.getSchema());
			column_statement.setString(2, table.getName());
			rs = column_statement.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					String columnName = rs.getString("COLUMN_NAME");
					String functionType = rs.getString("FUNCTION_TYPE");
					String functionParameters = rs.getString("FUNCTION_PARAMETERS");
					String pattern = rs.getString("REGEXP_PATTERN");
					String replaceString = rs.getString("REGEXP_REPLACE_STRING");
					int position = rs.getInt("REGEXP_POSITION");
					int occurrence = rs.getInt("REGEXP_OCCURRENCE");
					String matchParameter = rs.getString("REGEXP_MATCH_PARAMETER");
					// Names from the dictionary view are trimmed before lookup so padding does not
					// stop a match.
					Column column = (Column) table.getElementByName(columnName.trim());
					if (column != null) {
						functionType = functionType.trim();
						// Function types are matched by prefix. NONE maps to the TEST masking
						// type, and unknown types leave the column unchanged.
						if (functionType.startsWith("FULL")) {
							column.setMaskingType("FULL");
						} else if (functionType.startsWith("NONE")) {
							column.setMaskingType("TEST");
						} else if (functionType.startsWith("PARTIAL")) {
							column.setMaskingType("PARTIAL");
							MaskTemplate mt = new MaskTemplate();
							mt.setFunctionType(0);
							maskTemplatesAdded = true;
						} else if (functionType.startsWith("REGEXP")) {
							column.setMaskingType("REGEXP");
							MaskTemplate mt = new MaskTemplate();
							mt.setFunctionType(1);
							if (pattern != null) {
								mt.setPattern(pattern);
							}
							if (replaceString != null) {
								mt.setReplaceString(replaceString);
							}
							// Position and occurrence are always set. getInt gives 0 when the
							// column is SQL NULL.
							mt.setPosition(position);
							mt.setOccurrence(occurrence);
							if (matchParameter != null) {
								mt.setMatchParameter(matchParameter);
							}
							maskTemplatesAdded = true;
						} else if (functionType.startsWith("RANDOM")) {
							column.setMaskingType("RANDOM");
						}
					}
				}
				rs.close();
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.addColumnRedactionPolicies():", e);
		} finally {
			Closeables.close(rs);
		}
	}

	/**
	 * Maps a column datatype to a mask template data type: 0 for character types, 1 for NUMBER or
	 * INTEGER, 2 for DATE. Any other type, null included, gives 0.
	 */
	private int getMaskTemplateDataType(String datatype) {
		if ("CHAR".equalsIgnoreCase(datatype) || "VARCHAR".equalsIgnoreCase(datatype) || "VARCHAR2".equalsIgnoreCase(datatype)
				|| "NVARCHAR".equalsIgnoreCase(datatype) || "NVARCHAR2".equalsIgnoreCase(datatype)) {
			return 0;
		} else if ("NUMBER".equalsIgnoreCase(datatype) || "INTEGER".equalsIgnoreCase(datatype)) {
			return 1;
		} else if ("DATE".equalsIgnoreCase(datatype)) {
			return 2;
		} else {
			return 0;
		}
	}

	public MOHViewOracle getViewHandlerOracle() {
		return viewHandlerOracle;
	}

	public void setViewHandlerOracle(MOHViewOracle viewHandlerOracle) {
		this.viewHandlerOracle = viewHandlerOracle;
	}
	
	public Map getUkMap() {
		return ukMap;
	}

	/**
	 * Resets the unique-key map, then finishes each table after import.
	 */
	@Override
	public void postGenerateProcessing(Connection sqlConnection) {
		ukMap.clear();
		Iterator it = getRelationalDesign().getTableSet().iterator();

		while (it.hasNext()) {
			Table table = (Table) it.next();
			
			table.removeFK_DuplicatingJoins();
			
			int c = 0;
			table.getElementsCollection().size();
			String sel = table.getUserDefinedSQL();
			// For a materialized query table, each table named in its SQL is recorded as a
			// container name. DUAL is skipped. Unqualified names take the table's own schema, and
			// names are upper-cased.
			if( table.isMaterializedQueryTable() && sel!=null && !sel.isEmpty()) {
				List<SQLAnalyzer.PDescriptor> list = SQLAnalyzer.getTables(sel);
				for(SQLAnalyzer.PDescriptor pd:list) {
					if(!"DUAL".equalsIgnoreCase(pd.name)) {
						SQLNameHelper nh = new SQLNameHelper(true, false);
						if(pd.schema!=null)
							nh.setSchema(pd.schema.toUpperCase());
						else 
							nh.setSchema(table.getSchema());
						nh.setTableName(pd.name.toUpperCase());
						nh.setContainer(true);
						table.getSQLNames().add(nh);
					}
				}
			}
		}
	}
	public List<DBObject> getMViews(Connection conn, List schemas) {
		TimeLog.log("Extract Table begin");

		PreparedStatement statement = null;

		List<DBObject> list = new ArrayList<DBObject>();
		try {
			Settings s = this.getDesign().getSettings();
			DBObject dboNext;

			Iterator it = schemas.iterator();
			while (it.hasNext()) {
				dboNext = (DBObject) it.next();
				if (dboNext.isSelected()) {
					String owner = dboNext.getName();
					List tables = new ArrayList();
					ResultSet rs = null;
					try {
						// Prepared once and reused per schema, paginated when the handler has a
						// positive limit.
						if (statement == null) {
							String sql = "select mview_name, build_mode from ";

							sql += (dbaUser ? "dba_mviews" : "all_mviews") + " where owner = ? order by mview_name";
							int limit = getDbmeHandler().getLimit();
							if (limit > 0) {
								sql = getDbmeHandler().getPaginatedQuery(sql);
							}
							statement = conn.prepareStatement(sql);
						}
						statement.setString(1, owner);
						rs = statement.executeQuery();
						if (rs != null) {
							try {
								while (rs.next()) {
									String name = rs.getString(1);
									String buildMode = rs.getString(2);
									// Every materialized view found is created selected, with its
									// build mode kept for later steps.
									DBObject dboTable = new DBObject(true, name, "TABLE", owner);
									dboTable.buildMode = buildMode;
									list.add(dboTable);
								}
								rs.close();
							} catch (SQLException e) {
								LOGGER.error("MOHTableOracle.getMViews() - rs.next():", e);
							}
						}
					} catch (Exception e) {
						LOGGER.error("MOHTableOracle.getMViews():", e);
					} finally {
						Closeables.close(rs);
					}
				}
			}
		} finally {
			Closeables.close(statement);
		}

		TimeLog.log("Extract Table end");
		return list;
	}

	public List getTables(Connection sqlConnection, List schemas) throws Exception {
		TimeLog.log("Extract Table begin");

		PreparedStatement statement = null;
		PreparedStatement statement_ext = null;

		List list = new ArrayList();
		try {
			Settings s = this.getDesign().getSettings();
			DBObject dboNext;
			boolean mvs = s.isImportMViews();
			// excludes materialized views other than prebuilt ones
			String mvCheck = " AND NOT EXISTS ("
					+ "   SELECT     1"
					+ "   FROM     "+(dbaUser ? "dba_mviews" : "all_mviews")+" b"
					+ "   WHERE     a.owner       = b.owner"
					+ "   AND a.TABLE_NAME=b.MVIEW_NAME"
					+ "   AND build_mode <> 'PREBUILT' )"
					; 
			Iterator it = schemas.iterator();
			while (it.hasNext()) {
				dboNext = (DBObject) it.next();
				if (dboNext.isSelected()) {
					String owner = dboNext.getName();
					List tables = new ArrayList();
					ResultSet rs = null;
					ResultSet rs_ext = null;
					try {
						// The statement is prepared once, for the first selected schema, and
						// reused for later schemas with only the owner rebound.
						if (statement == null) {
							String filterCondition = null;
							filterCondition = getFilterConditionOracle("TABLE_NAME");
					
							StringBuffer buffer = new StringBuffer();
							buffer.append("SELECT").append(' ');
							buffer.append("TABLE_NAME").append(' ').append(',');
							buffer.append("TABLE_TYPE").append(' ').append(',');
							buffer.append("TABLE_TYPE_OWNER").append(' ').append(',');
							buffer.append("PARTITIONED").append(' ').append(',');
							buffer.append("IOT_TYPE").append(' ').append(',');
							buffer.append("TEMPORARY").append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser ? "dba_all_tables" : "all_all_tables").append(' ').append("a").append(' ');
							// Keeps only rows with no IOT_NAME whose IOT_TYPE is null or 'IOT',
							// and drops nested tables.
							buffer.append("WHERE").append(' ').append("IOT_NAME").append(' ').append("IS").append(' ').append("NULL").append(' ');
							buffer.append("AND").append(' ').append('(');
							buffer.append("IOT_TYPE").append(' ').append("IS").append(' ').append("NULL").append(' ');
							buffer.append("OR").append(' ').append("IOT_TYPE").append('=').append("'IOT'");
							buffer.append(')').append(' ');
							buffer.append("AND").append(' ').append("NESTED").append('=').append('\'').append("NO").append('\'').append(' ');
							buffer.append("AND").append(' ').append("a.").append("OWNER").append('=').append('?').append(' ');
							
							// Secondary tables are kept only when the handler asks for them.
							if(!getDbmeHandler().isSecondaryTables()){
								buffer.append("AND").append(' ');
								buffer.append("SECONDARY").append('=').append('\'').append("N").append('\'').append(' ');
							}
							
							// Queue tables are always excluded after the materialized-view check.
							buffer.append(mvCheck);
							
							buffer.append("AND").append(' ').append("NOT").append(' ').append("EXISTS").append(' ').append('(');
							buffer.append("SELECT").append(' ').append('1').append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser ? "dba_queue_tables" : "all_queue_tables").append(' ').append("c").append(' ');
							buffer.append("WHERE").append(' ').append("c.").append("OWNER").append('=').append("a.").append("OWNER").append(' ');
							buffer.append("AND").append(' ').append("c.").append("QUEUE_TABLE").append('=').append("a.").append("TABLE_NAME").append(')').append(' ');
							// The optional name filter is added before ORDER BY so pagination sees
							// the filtered, ordered result.
							if(filterCondition!=null) 
								buffer.append("AND").append(' ').append(filterCondition).append(' ');
							buffer.append("ORDER BY").append(' ').append("TABLE_NAME");
							String sql = buffer.toString();
							
							
							int limit = getDbmeHandler().getLimit();
							if (limit > 0) {
								sql = getDbmeHandler().getPaginatedQuery(sql);
							}
							statement = sqlConnection.prepareStatement(sql);
							
							
						}
						statement.setString(1, owner);

						rs = statement.executeQuery();
						if (rs != null) {
							while (rs.next()) {
								String objName = rs.getString("TABLE_NAME");
								String tableTypeOwner = rs.getString("TABLE_TYPE_OWNER");
								String tableType = rs.getString("TABLE_TYPE");
								DBObject dboTable = new DBObject(AbstractDBMExtractionHandler.isAllSelected(), objName,
										"TABLE", owner);
								dboTable.setTypeName(tableType);
								dboTable.setTypeOwner(tableTypeOwner);
								String partitioned = rs.getString("PARTITIONED");
								String iotType = rs.getString("IOT_TYPE");
								if (mvs) {
									String buildMode = rs.getString("BUILD_MODE");
									dboTable.buildMode = buildMode;
								}
								if (iotType != null) {
									dboTable.isIOT = true;
								}
								String temporary = rs.getString("TEMPORARY");
								// PARTITIONED is compared to "YES" but TEMPORARY to "Y", following
								// the values each dictionary column holds.
								if ("YES".equalsIgnoreCase(partitioned.trim())) {
									dboTable.partitioned = true;
								}
								if ("Y".equalsIgnoreCase(temporary.trim())) {
									dboTable.isTemporary = true;
								}
								tables.add(dboTable);

							}
							rs.close();
						}
					} catch (Exception e) {
						LOGGER.error("MOHTableOraclev9i.extract():", e);
					} finally {
						Closeables.close(rs);
					}
					// External tables are found by a second query. Only tables already listed by
					// the first query are retyped, and names are matched exactly, case included.
					if (s.isImportTables()) {
						try {
							if (statement_ext == null) {
								StringBuffer buffer = new StringBuffer();
								buffer.append("SELECT").append(' ');
								buffer.append("TABLE_NAME").append(' ');
								buffer.append("FROM").append(' ');
								buffer.append(dbaUser ? "dba_external_tables" : "all_external_tables").append(' ').append("a").append(' ');
								buffer.append("WHERE").append(' ');

								buffer.append("OWNER").append('=').append('?');
								
								statement_ext = sqlConnection.prepareStatement(buffer.toString());
							}
							statement_ext.setString(1, owner);
							rs_ext = statement_ext.executeQuery();
							if (rs_ext != null) {
								Object tabs[] = tables.toArray();
								while (rs_ext.next()) {
									String objName = rs_ext.getString("TABLE_NAME");
									for (int i = 0; i < tabs.length; i++) {
										DBObject dboTable = (DBObject) tabs[i];
										if (dboTable.getName().equals(objName)) {
											dboTable.setType("EXTERNAL TABLE");
											break;
										}
									}
								}
								rs_ext.close();
							}
						} catch (Exception e) {
							LOGGER.error("MOHTableOraclev9i.extract() external tables:", e);
						} finally {
							Closeables.close(rs_ext);
						}
					}
					list.addAll(tables);
					
				}
			}

		} finally {
			Closeables.close(statement_ext, statement);
		}
		
		TimeLog.log("Extract Table end");
		return list;
	}

	protected void initSupplementalLog(Connection sqlConnection, List dbos) {
		// supplemental log groups are not read for Oracle 9i storage designs
		if(getStorageDesign() instanceof StorageDesignOraclev9i){
			return;
		}
		Map<String, List<String>> tmap = new HashMap<String, List<String>>();
		List<String> schList = new ArrayList<String>();
		PreparedStatement statement = null;
		String incl;
		Map<String, DBObject> nmap = new HashMap<String, DBObject>();

		prepareNameMaps(schList, tmap, nmap, dbos, true);
		Map<String, SLGHelper> map = new HashMap<String, SLGHelper>();
		ResultSet rs = null;
		for (String schema : schList) {
			List<String> list = tmap.get(schema);
			// Above 990 names the chunked form of the IN expression is built with a chunk size of
			// 600. Otherwise a single list is used. Either way there is one bind placeholder per
			// table name after the owner.
			if (list.size() > 990) {
				incl = getInParamExpr(list.size(), "table_name", 600);

			} else {
				incl = getInParamExpr(list.size(), "table_name");
			}
			String viewName = dbaUser ? "DBA_LOG_GROUPS" : "ALL_LOG_GROUPS";
			String colviewName = dbaUser ? "DBA_LOG_GROUP_COLUMNS" : "ALL_LOG_GROUP_COLUMNS";
			String sql = "select table_name, log_group_name,log_group_type,always from " + viewName
					+ " where owner = ? and " + incl;
			PreparedStatement col_st = null;
			try {
				statement = sqlConnection.prepareStatement(sql);
				// The helper map is per schema. Clearing it stops groups from an earlier schema
				// being bound into this schema's column query.
				map.clear();
				String owner = schema;
				rs = null;
				try {
					// Parameter 1 is the owner and table names follow from 2, in list order. Three
					// tables bind parameters 1 to 4, so the order must match the placeholders made
					// by getInParamExpr.
					statement.setString(1, schema);
					int k = 1;
					for (String tname : list) {
						statement.setString(++k, tname);
					}
					rs = statement.executeQuery();
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				}
				if (rs != null) {
					while (rs.next()) {
						String tname = rs.getString(1);
						String grname = rs.getString(2);
						String gtype = rs.getString(3);
						String always = rs.getString(4);
						// The name map is keyed "schema.table", the same key prepareNameMaps was
						// asked to build for this schema.
						DBObject dbo = nmap.get(schema + "." + tname);
						Table table = dbo.getTable();
						TableProxyOraclev10g tp = (TableProxyOraclev10g) dbo.getTableProxy();
						dbo.getTableProxy();
						// Only USER groups become SupplementalLogGroup objects with their own
						// columns. ALL, PRIMARY, UNIQUE and FOREIGN rows only set flags on the
						// table proxy, and other types are ignored.
						if (gtype.startsWith("USER")) {
							SupplementalLogGroup sg = new SupplementalLogGroup(tp.getStorageDesign());
							sg.setName(grname);
							if ("ALWAYS".equalsIgnoreCase(always)) {
								sg.setCondition("ALWAYS");
							}
							SLGHelper sh = new SLGHelper();
							sh.tp = tp;
							sh.sg = sg;
							// Column rows are matched back through this key, so it must equal the
							// "schema.table.group" key built in the column loop. A row whose key
							// finds no helper is skipped.
							map.put(tp.getLongName() + "." + sg.getName(), sh);
							tp.getLoggingGroups().add(sg);
						} else if (gtype.startsWith("ALL")) {
							tp.setSupplementalLogALL(true);
						} else if (gtype.startsWith("PRIMARY")) {
							tp.setSupplementalLogPK(true);
						} else if (gtype.startsWith("UNIQUE")) {
							tp.setSupplementalLogUK(true);
						} else if (gtype.startsWith("FOREIGN")) {
							tp.setSupplementalLogFK(true);
						}

					}
					rs.close();
				}
			} catch (Exception e) {
				LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				e.printStackTrace();
			} finally {
				Closeables.close(rs, statement);
			}
			// The column query runs only when this schema has at least one USER group.
			if (map.size() > 0) {
				incl = getInParamExprTwoNames(map.values().size());
				String col_sql = "select table_name, log_group_name,column_name, logging_property, position "
						+ " from " + colviewName
						+ " where owner = ? and (table_name, log_group_name) in " + incl;
				rs = null;
				try {
					col_st = sqlConnection.prepareStatement(col_sql);
					col_st.setString(1, schema);
					// The owner is parameter 1, then each group binds a (table, group) pair. Three
					// groups use 7 parameters in the order of map.values(), which must match the
					// pairs made by getInParamExprTwoNames.
					int k = 1;
					for (SLGHelper sg : map.values()) {
						col_st.setString(++k, sg.tp.getName());
						col_st.setString(++k, sg.sg.getName());
					}
					rs = col_st.executeQuery();
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				}
				if (rs != null) {
					try {
						while (rs.next()) {
							String tname = rs.getString(1);
							String grname = rs.getString(2);
							SLGHelper sgh = map.get(schema + "." + tname + "." + grname);
							SupplementalLogGroup sg = null;
							TableProxyOracle tp = null;
							if (sgh != null) {
								sg = sgh.sg;
								tp = sgh.tp;
							}
							if (sg != null) {
								String cname = rs.getString(3);
								String log = rs.getString(4);
								ColumnProxy column = tp.getColumnProxyByName(cname);
								if (column != null) {
									String id = column.getObjectID();
									String ids = sg.getColumns();
									String idsnl = sg.getColumnsNoLog();

									if (ids == null) {
										ids = "";
									}
									if (idsnl == null) {
										idsnl = "";
									}
									// Columns marked NO LOG go to a separate list. Both lists hold
									// column object IDs joined by commas, for example "a", then
									// "a,b" after the next row.
									if (log.startsWith("NO LOG")) {
										if (idsnl.isEmpty()) {
											idsnl = id;
										} else {
											idsnl += "," + id;
										}
									} else {
										if (ids.isEmpty()) {
											ids = id;
										} else {
											ids += "," + id;
										}
									}
									sg.setColumns(ids);
									sg.setColumnsNoLog(idsnl);
								}
							}
						}
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						Closeables.close(rs, col_st);
					}
				}
			}
		}

	}

	public MOHBitmapIndexesv10g getBitmapJoinIndexHandler() {
		return bitmapJoinIndexHandler;
	}

	public void setBitmapJoinIndexHandler(MOHBitmapIndexesv10g bitmapJoinIndexHandler) {
		this.bitmapJoinIndexHandler = bitmapJoinIndexHandler;
	}

	/**
	 * Links a table proxy with one of its user log groups while that group's columns are loaded.
	 * Either name reads as "" when its object is unset.
	 */
	static class SLGHelper implements TwoNames {
		TableProxyOraclev10g tp;
		SupplementalLogGroup sg;

		@Override
		public String getName1() {
			return tp == null ? "" : tp.getName();
		}

		@Override
		public String getName2() {
			return sg == null ? "" : sg.getName();
		}
	}
}
