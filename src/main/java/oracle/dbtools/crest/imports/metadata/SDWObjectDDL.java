/*
 * Turns JSON object descriptions and SQL text into DDL and column lists for an Oracle connection.
 * parseColumns runs a query through SQLAnalyzer, looks up dictionary columns for each table that a
 * star refers to, and returns a JSON object whose "items" array lists the result column names.
 * getNewObjectDDL builds a fresh Design, creates one model object of the requested type, fills it
 * from the JSON and generates its create DDL. getCompareObjectDDL fills one design from the JSON,
 * imports the live object into a second design through the extraction handler, and has
 * CDDLFileMaker write the difference between the two models as DDL.
 */
package oracle.dbtools.crest.imports.metadata;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.exports.ddl.SQLAnalyzer;
import oracle.dbtools.crest.exports.ddl.SQLAnalyzer.PDescriptor;
import oracle.dbtools.crest.exports.ddl.compare.CDDLFileMaker;
import oracle.dbtools.crest.exports.ddl.oracle.v10g.SSBIndexOraclev10g;
import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.compare.CompareModelToModel;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.metadata.JSONObjToStreamTransformer;
import oracle.dbtools.crest.model.metadata.JSONToObjectTransformer;
import oracle.dbtools.crest.model.metadata.MDTransformationManager;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.common.util.Closeables;
import oracle.jdbc.OracleConnection;

/**
 * All members are static, and each public entry point builds its own Design instances, so separate
 * calls share no model objects.
 */
public class SDWObjectDDL {

    /**
     * Used only by parseColumns to record a failed parse; the DDL methods print stack traces
     * instead.
     */
    private static final Logger LOGGER = new Logger(SDWObjectDDL.class);
    
    
    
    /**
     * Matches case-insensitively against six type names and returns false for null.
     * getCompareTabletDDL uses it as its gate, while getCompareObjectDDL sends "index" elsewhere
     * before this check is reached.
     */
    public static boolean isSupportedType(String type) {
        if (type != null) {
            if (("table".equalsIgnoreCase(type)) || ("view".equalsIgnoreCase(type))
                    || ("index".equalsIgnoreCase(type)) || "synonym".equalsIgnoreCase(type)
                    || ("sequence".equalsIgnoreCase(type))
                    || "mvlog".equalsIgnoreCase(type)
            ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a map from table identifier to that table's dictionary column names in column_id
     * order, filled only for tables that some "*" targets. An unprefixed star selects every table
     * only when it is the sole column descriptor: for "select * from a, b" both a and b get
     * entries. A prefixed star such as "x.*" adds the one table whose identifier equals "x"
     * ignoring case. Any table whose lookup fails keeps an empty list.
     */
    private static Map<String, List<String>> getColumnsForAsterisk(Connection conn, List<PDescriptor> tables, List<PDescriptor> columns, String schema) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        Map<String, PDescriptor> mapd = new HashMap<String, PDescriptor>();
        Map<String, List<String>> mapLongName = new HashMap<String, List<String>>();
        for (PDescriptor pd:columns) {
           if (!"*".equals(pd.name)) continue;
           String prefix = pd.getColumnPrefix(); 
           // This whole-query case applies only when the column list is exactly one unprefixed
           // star, so every table's columns belong in the result.
           if ((prefix == null || prefix.isEmpty()) && (columns.size() == 1)) {
               for (PDescriptor p:tables) {
                   map.put(p.getTableIdentifier(), new ArrayList<String>());
                   mapd.put(p.getTableIdentifier(), p);
               }
               // Every table is already registered, so other star descriptors cannot add anything
               // more.
               break;
           }
           PDescriptor p = getTableForPrefix(tables, prefix);
           if (p != null) {
             if (!map.containsKey(p.getTableIdentifier())) {
                map.put(p.getTableIdentifier(), new ArrayList<String>());
                mapd.put(p.getTableIdentifier(), p);
             }
           }
        }
        
        // The dictionary is queried only when at least one table needs expanding; otherwise the
        // map comes back empty with no database round trip.
        if (mapd.size() > 0) {
           String usedSchema = schema;
           // A blank schema falls back to the session's current schema, or the metadata user name
           // on non-Oracle connections. Lookup errors are ignored, which leaves usedSchema blank
           // or null.
           if (schema == null || schema.trim().isEmpty()) {
              try {
                if (conn instanceof OracleConnection) {
                   usedSchema = ((OracleConnection)conn).getCurrentSchema();
                } else {
                   usedSchema = conn.getMetaData().getUserName();
                }
              } catch (Exception e) {
              } 
           }
            
           String rsql = "select column_name from all_tab_columns\r\n" + 
                    "where owner = ? and table_name = ?\r\n" + 
                    "order by column_id";
           String dbasql = "select column_name from dba_tab_columns\r\n" + 
                    "where owner = ? and table_name = ?\r\n" + 
                    "order by column_id";
           PreparedStatement statement = null;
           ResultSet rs = null;
           try {
              boolean failed = false;
              for (Map.Entry<String, PDescriptor> entry: mapd.entrySet()) {
                    PDescriptor p = entry.getValue();
                    
                    // Caches results by long name, so a table referenced under two aliases is
                    // queried once and each identifier gets its own copy of the list. An empty
                    // cached list does not count as a hit and is queried again.
                    String lname = p.getTableLongName(usedSchema);
                    List<String> l = mapLongName.get(lname);
                    if (l != null && l.size() > 0) {
                        List<String> cols = new ArrayList<String>(l);
                        map.put(p.getTableIdentifier(), cols);
                        continue;
                    }

                    String owner = usedSchema;
                    // Owner and table name are upper-cased to match the dictionary's form for
                    // unquoted identifiers; an explicit descriptor schema overrides the default
                    // owner.
                    if (p.schema != null) owner = p.schema.toUpperCase();
                    String name = p.name.toUpperCase();
                    
                    rs = null;
                    // The statement is prepared only for the first table. Whichever view works
                    // then, DBA_ or ALL_, is reused for every later table through the else branch.
                    if (statement == null) {
                        // try the DBA view first, fall back to ALL_ views when it is not accessible
                        statement = conn.prepareStatement(dbasql);
                        try {
                            statement.setString(1, owner);
                            statement.setString(2, name);
                            rs = statement.executeQuery();
                        } catch (Exception e) {
                            failed = true;
                        }
                        // When the DBA_ view cannot be queried, the statement is closed and
                        // replaced by the ALL_ version, which then stays in use for the rest of
                        // the loop.
                        if (failed) {
                           if (statement != null) statement.close();
                           statement = conn.prepareStatement(rsql);
                           try {
                              statement.setString(1, owner);
                              statement.setString(2, name);
                              rs = statement.executeQuery();
                           } catch (Exception e) {
                           }
                        }
                    } else {
                      // A failed execute leaves rs null, so this table keeps the empty list it was
                      // registered with.
                      try {
                          statement.setString(1, owner);
                          statement.setString(2, name);
                          rs = statement.executeQuery();
                      } catch (Exception e) {
                      }
                    }
                    List<String> list = new ArrayList<String>();
                    // A null result set leaves both the map entry and the long-name cache
                    // unchanged for this table.
                    if (rs != null) {
                        while (rs.next()) {
                          String cname = rs.getString(1);
                          list.add(cname);
                       }
                       map.put(p.getTableIdentifier(), list);
                       mapLongName.put(lname, list);
                       rs.close();
                    }
              }
           } catch (Exception e) {
           } finally {
             Closeables.close(rs);
             if (statement != null) {
               try {
                  statement.close();
               } catch (SQLException e) {
               }
             }
           }
        }
        return map;
    }
    
    /**
     * Keeps descriptors whose type is exactly "column" (case-sensitive), in parse order, which
     * later fixes the order of the output items.
     */
    private static List<PDescriptor> getColumns(List<PDescriptor> list) {
      List<PDescriptor> columns = new ArrayList<PDescriptor>();
      for (PDescriptor pd:list)     
        if ("column".equals(pd.type)) {
          columns.add(pd);
        }
      return columns;
    }
    
    /**
     * Keeps descriptors whose type is exactly "table", in parse order; unprefixed star expansion
     * lists columns in this order.
     */
    private static List<PDescriptor> getTables(List<PDescriptor> list) {
        List<PDescriptor> tables = new ArrayList<PDescriptor>();
        for (PDescriptor pd:list)     
          if ("table".equals(pd.type)) {
            tables.add(pd);
          }
        return tables;
    }
    
    /**
     * Finds the first table whose identifier equals the prefix ignoring case. A null prefix or no
     * match returns null.
     */
    private static PDescriptor getTableForPrefix(List<PDescriptor> tables, String prefix) {
        if (prefix != null) {
          for (PDescriptor pd:tables)
              if ("table".equals(pd.type) && prefix.equalsIgnoreCase(pd.getTableIdentifier())) {
                return pd;
              }
        }
        return null;
    }
    
    /**
     * Passes a null schema, so unqualified tables resolve against the connection's current schema.
     */
    public static String parseColumns(Connection conn, String sql) {
        return parseColumns(conn, sql, null);
    }
    
    
    /**
     * Builds the JSON by string concatenation, one item per explicit column plus the expanded
     * names for each star. Example: "select a, b c, t.* from t", where t has columns X and Y,
     * gives {"items":["a","c","X","Y"]}. Any exception is logged, and the items gathered so far
     * are still closed with "]}", so the result always stays well-formed. The static
     * MetaFileLoader.DMWEB flag is set to true on every call.
     */
    public static String parseColumns(Connection conn, String sql, String schema) {
        String res = "{\"items\":[";
        MetaFileLoader.DMWEB = true;
        try {
    
          Map<String, String> usedNames = new HashMap<String, String>();
          List<PDescriptor> list = SQLAnalyzer.getFirstColumnNamesAndTables(sql);
          
          List<PDescriptor> tables = getTables(list);
          List<PDescriptor> columns = getColumns(list);
          
          Map<String, List<String>> map = getColumnsForAsterisk(conn, tables, columns, schema);
          boolean first = true;
          for (PDescriptor pd:columns) {
             if ("column".equals(pd.type)) {
               String item = "";
               if ("*".equals(pd.name)) { // need to expand
                   String pref = pd.getColumnPrefix();
                   if (pref == null || pref.isEmpty()) {
                      // An empty or null prefix expands all tables in parse order through the list
                      // overload.
                      item = getColumnNames(map, pref, tables, usedNames);
                   } else { // only for a specific table/alias
                     PDescriptor pt = getTableForPrefix(tables, pref);
                     if (pt != null) {
                        // A prefix matching no table leaves item empty, so that star adds nothing
                        // to the output.
                        item = getColumnNames(map, pref, pt, usedNames);
                     }
                   }
               } else {
                   // An alias wins over the column name. Explicit names are not recorded in
                   // usedNames, so only star-expanded names are renamed to avoid clashes.
                   String name = pd.alias;
                   if (name == null) {
                     name = pd.name;
                   }
                   item = "\"" + StringUtilities.encodeAttributeValueJSON(name) + "\""; 
               }
               // Empty items, such as a star over a table whose columns could not be read, are
               // skipped so no stray comma is written.
               if (!item.isEmpty()) {
                 if (!first) {
                    res += ",";
                 } else {
                    first = false;
                 }
                 res += item;
               }
             }
          }
         }
         catch (Exception e) {
            LOGGER.error(" parseColumns() - parsing of query", e);
         }
        res += "]}";
        return res;
    }
    
    /**
     * Registers and returns the name unchanged the first time it appears, and otherwise tries
     * name_1 through name_999. Example: ID seen twice, then a third time, yields ID, ID_1, ID_2.
     * If all 999 suffixes are taken, the plain name is returned as a duplicate.
     */
    private static String getValidName(Map<String, String> usedNames, String name) {
        if (!usedNames.containsKey(name)) {
            usedNames.put(name, name);
            return name;
        }
        String temp = name;
        for (int i = 1; i < 1000; i++) {
            temp = name + "_" + i;
            if (!usedNames.containsKey(temp)) {
                usedNames.put(temp, temp);
                return temp;
            }
        }
        return name; // force to use duplicate
    }
    
    /**
     * Joins one table's column names as JSON-encoded quoted strings separated by commas, with no
     * brackets. Each name passes through getValidName, and an empty list yields "".
     */
    private static String getColumnNames(Map<String, List<String>> map, String prefix, PDescriptor table, Map<String, String> usedNames) {
        String res = "";
        boolean first = true;
        List<String> list = map.get(table.getTableIdentifier());
        for (String name:list) {
           name = getValidName(usedNames, name); 
           if (first) {
             res = "\"" + StringUtilities.encodeAttributeValueJSON(name) + "\"";  
             first = false;
           } else {
              res += ",\"" + StringUtilities.encodeAttributeValueJSON(name) + "\"";  
           }
        }
        return res;
    }
    
    /**
     * Concatenates the per-table strings in table order, skipping empty ones so that no doubled or
     * leading commas appear.
     */
    private static String getColumnNames(Map<String, List<String>> map, String prefix, List<PDescriptor> tables, Map<String, String> usedNames) {
        String res = "";
        boolean first = true;
        for (PDescriptor t:tables) {
          String names = getColumnNames(map, prefix, t, usedNames);
          if (names.isEmpty()) {
            continue;
          }
          if (first) {
             res = names;
             first = false;
          } else {
            res += "," + names;
          }
        }
        return res;
    }
    
    

    
    /**
     * Builds a new Design with logical types recreated and marked as loading and importing. Import
     * is limited to column details and comments, with partitions, triggers, spatial data and
     * secondary tables off. DDL includes storage, tablespace, schema and logging clauses. Compare
     * ignores column order, storage and physical properties, type kind and name case. Because each
     * call creates a fresh design, no model state carries over between requests.
     */
    private static Design getDesign() {
      Design des = new Design();
      LogicalDataTypesReader lr = new LogicalDataTypesReader();
      lr.recreateLogicalTypes(des);
      des.setLoading(true);
      des.setImporting(true);
      des.setPropagatePKChahges(false);
      Settings s = des.getSettings();
      s.setImportPartitions(false);
      s.setImportColumnDetails(true);
      s.setImportTriggers(false);
      s.setScanForUsedStructuredTypes(false);
      s.setImportSpatialProperties(false);
      s.setImportSecondaryTables(false);
      s.setImportCommentsInRDBMS(true);
      s.setGenerateCommentsInRDBMS(true);
      s.setIncludeStorageInDDL(true);
      s.setIncludeTablespaceInDDL(true);
      s.setIncludeSchemaInDDL(true);
      s.setIncludeLoggingInDDL(true);
      s.setUseColumnsOrderPropertyInCompare(false);
      s.setIncludeStoragePropertiesInCompare(false);
      s.setIncludePhysicalPropertiesInCompare(false);
      s.setUseDataTypeKindInCompare(false);
      s.setUseDBSyncSourceConnection(false);
      s.setGenerateFKNoneTransferableTriggers(false);
      s.setCaseSensitiveNamesInCompare(false);
      s.setDefaultOracleIdentityDDL("IDENTITY_CLAUSE");
      return des;
    }

    /**
     * Added to the copied skip list by every JSON-to-object call here, so physicalProperties in
     * the JSON are never applied to the model.
     */
    static String PHYS_PROPS = "physicalProperties";
    
    /**
     * The handler is initialised on the connection first so that the RDBMS site, and with it the
     * storage design type, is chosen before objects are created. Indexes take their own path.
     * Other types go through createObject: DesignObject results use the table path, StorageObject
     * results use the sequence path, and anything else leaves the "not supported" message. The
     * result is trimmed.
     */
    public static String getNewObjectDDL(Connection conn, String objectType, JsonObject jdoc) {
       String ddl = "object type " + objectType +" is not supported";
      
      Design des = getDesign();
      RelationalDesign rm = des.getRelationalDesign();
      AbstractDBMExtractionHandler handler = new DBMExtractionHandlerOracle(des);
      handler.init(conn);
      rm.setSelectedRDBMSSite(handler.getRDBMSSite());
      
      if ("index".equalsIgnoreCase(objectType)) {
        ddl = getNewIndexDDL(conn, rm, jdoc).trim();
      } else {
        ModelIDObject mobj = createObject(rm, objectType, null);
        if (mobj != null) {
            if (mobj instanceof DesignObject) {
              ddl = getNewTableDDL(rm, (DesignObject)mobj, jdoc).trim();
            } else if (mobj instanceof StorageObject) {
              ddl = getNewSequenceDDL(rm, (StorageObject)mobj, jdoc).trim(); 
            }
        }
      }
      
      return ddl;
    }

    private static String getNewIndexDDL(Connection conn, RelationalDesign rm, JsonObject jdoc) {
      SSBIndexOraclev10g ssbIndex = new SSBIndexOraclev10g();
      // The cast requires the selected site's storage design to be the v10g Oracle type; otherwise
      // it throws ClassCastException.
      ssbIndex.setStorageDesign((StorageDesignOraclev10g)rm.getStorageDesign());
      String ddl = ssbIndex.getNewIndexDDL(jdoc);
      return ddl;
    }
    
    /**
     * The object first gets a random GUID, which is replaced by the schema and name based ID from
     * the JSON when one can be built. Any exception is printed and the method returns "", which
     * the caller trims to an empty string.
     */
    private static String getNewTableDDL(RelationalDesign rm, DesignObject table, JsonObject jdoc) {
        String ddl = "";
        table.setObjectID(new GUID().toString());  
        table.setLoadedCompletely(true);
        String id = JSONToObjectTransformer.getSchemaNameID(table, jdoc);
        if (id != null) {
           table.setObjectID(id);
        }
        try {
                StorageDesignOracle sd = (StorageDesignOracle)rm.getStorageDesign();
                sd.openStorageDesign();
                
                MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
                MDTransformationManager.TrObjects trs = trMan.getTransformersFor(table.getClass());
                
                if ((trs != null) && (trs.getFromJsonToObjectTransformer() != null) && (trs.getFromJsonToObjectTransformer() instanceof JSONToObjectTransformer)) {                
                      // The skip list is copied so that adding PHYS_PROPS does not change the
                      // shared static list.
                      List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP); 
                      if (!list.contains(PHYS_PROPS)) {
                         list.add(PHYS_PROPS); 
                      } 
                      ((JSONToObjectTransformer)trs.getFromJsonToObjectTransformer()).transformToObject(table, jdoc, false, true, list);
                }
                
                // The marks are cleared after the JSON transform and before the DDL run, so any
                // user, role or tablespace marks set while filling the object do not reach the
                // generator.
                sd.clearMarkGenerateForUsersAndRoles();      
                sd.clearMarkGenerateForTablespaces();      
                
                DDLFileMaker ddlFileMaker = new DDLFileMaker(rm.getDesign());  
                ddlFileMaker.setStorageDesign(sd);
                ddlFileMaker.generateDDLContent();
                ddl = ddlFileMaker.getContent();  
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ddl;        
    }
    
    /**
     * Follows the same steps as getNewTableDDL for objects that live in the storage design, such
     * as those createObject returns for sequence, mvlog and synonym.
     */
    private static String getNewSequenceDDL(RelationalDesign rm, StorageObject sequence, JsonObject jdoc) {
        String ddl = "";
        sequence.setObjectID(new GUID().toString());  
        sequence.setLoadedCompletely(true);
        String id = JSONToObjectTransformer.getSchemaNameID(sequence, jdoc);
        if (id != null) {
           sequence.setObjectID(id);
        }
        try {
                StorageDesignOracle sd = (StorageDesignOracle)rm.getStorageDesign();
                sd.openStorageDesign();
                
                MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
                MDTransformationManager.TrObjects trs = trMan.getTransformersFor(sequence.getClass());
                
                if ((trs != null) && (trs.getFromJsonToObjectTransformer() != null) && (trs.getFromJsonToObjectTransformer() instanceof JSONToObjectTransformer)) {                
                      List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP); 
                      if (!list.contains(PHYS_PROPS)) {
                         list.add(PHYS_PROPS); 
                      } 
                      ((JSONToObjectTransformer)trs.getFromJsonToObjectTransformer()).transformToObject(sequence, jdoc, false, true, list);
                }
                
                sd.clearMarkGenerateForUsersAndRoles();      
                sd.clearMarkGenerateForTablespaces();      
                
                DDLFileMaker ddlFileMaker = new DDLFileMaker(rm.getDesign());  
                ddlFileMaker.setStorageDesign(sd);
                ddlFileMaker.generateDDLContent();
                ddl = ddlFileMaker.getContent();  
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ddl;        
    }
    
  
    
    /**
     * Index requests are compared by rebuilding the owning table. Every other type, including
     * unsupported ones, goes to getCompareTabletDDL, which returns the "not supported" message
     * itself.
     */
    public static String getCompareObjectDDL(Connection conn, String objectType, JsonObject jdoc, String schemaName, String objectName) {
      String ddl = "object type " + objectType +" is not supported";
      
      if ("index".equalsIgnoreCase(objectType)) {
          return getCompareIndexDDL(conn, jdoc, schemaName, objectName).trim();
      }
      return getCompareTabletDDL(conn, objectType, jdoc, schemaName, objectName).trim();
    }
    
    private static String getCompareIndexDDL(Connection conn, JsonObject jdoc, String schemaName, String objectName) {
        // One layer of quoting is stripped from the names: "\"EMP\"" becomes EMP and "\\\"EMP\\\""
        // also becomes EMP, so the names match the imported table names.
        String tname = JSONToObjectTransformer.getDecodedString(jdoc, "tableName");
        String tschema = JSONToObjectTransformer.getDecodedString(jdoc, "tableSchema");
        if (tschema != null) {
           if (tschema.startsWith("\"") && tschema.endsWith("\"")) {
              tschema = tschema.substring(1, tschema.length()-1);
           } else if (tschema.startsWith("\\\"") && tschema.endsWith("\\\"")) {
             tschema = tschema.substring(2, tschema.length()-2);
           }
        }
        if (tname != null) {
            if (tname.startsWith("\"") && tname.endsWith("\"")) {
               tname = tname.substring(1, tname.length()-1);
            } else if (tname.startsWith("\\\"") && tname.endsWith("\\\"")) {
              tname = tname.substring(2, tname.length()-2);
            }
        }
        Design des = getDesign();
        RelationalDesign rm = des.getRelationalDesign();
        des.setLoading(true); //model is loaded!
        // rm holds the state described by the JSON and tdes receives the table as it exists in the
        // database. Both use the same handler's RDBMS site so that the compare treats them as the
        // same platform.
        Design tdes = getDesign();
        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(tdes);
        handler.init(conn); 
        rm.setSelectedRDBMSSite(handler.getRDBMSSite());
        StorageDesignOracle sd = (StorageDesignOracle)rm.getStorageDesign();
        sd.setOpen(true);
        RelationalDesign trm = tdes.getRelationalDesign();
        trm.setSelectedRDBMSSite(handler.getRDBMSSite());
        StorageDesign tsd = trm.getStorageDesign();
        tsd.openStorageDesign();
        tsd.setOpen(true); //importing 
        List objects = new ArrayList();
        // The table, not the index, is imported, so the index arrives as part of its table.
        objects.add(new DBObject(true, tname, "TABLE", tschema));
        ImportLogger importLog = new ImportLogger();
        try {
            handler.generateDesign(conn, objects, importLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        // The imported table, including its foreign keys, is copied into a new table in rm, and
        // then only the named index in that copy is overwritten from the JSON. If the table or the
        // index is not found, rm keeps the empty table or the unchanged copy, and the compare
        // still runs.
        Table stable = rm.createTable();
        Table ttable = (Table)trm.getTableSet().getByName(tname);
        if (ttable != null) {
          Map copyMap = new HashMap<>();
          ttable.copy(stable, copyMap, false, false);
          ttable.copyForeignKeys(stable, copyMap);
          Index index = stable.getIndexByNameAndSchema(schemaName, objectName);
          if (index != null) {
             MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
             MDTransformationManager.TrObjects trs = trMan.getTransformersFor(index.getClass());
             
             if ((trs != null) && (trs.getFromJsonToObjectTransformer() != null) && (trs.getFromJsonToObjectTransformer() instanceof JSONToObjectTransformer)) {               
                   List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP);  
                   if (!list.contains(PHYS_PROPS)) {
                      list.add(PHYS_PROPS); 
                   } 
                   ((JSONToObjectTransformer)trs.getFromJsonToObjectTransformer()).transformToObject(index, jdoc, false, true, list);
             }
          }
        }
        
        // Differences between rm and trm are produced by CDDLFileMaker against the imported design
        // and its storage design.
        CompareModelToModel cm = new CompareModelToModel(rm, trm, false, false, null, false, conn, handler.dbaUser);
        CDDLFileMaker fm = new CDDLFileMaker();
        fm.setMerger(cm);
        fm.setDesign(tdes);
        fm.setStorageDesign(tsd);
        fm.generateDDLContent();
        String ddl = fm.getContent();  
        return ddl;
    }
    
    /**
     * Builds the source object from the JSON in rm, imports the named database object into tdes,
     * and writes the model differences as DDL. Types rejected by isSupportedType return the
     * message without touching the connection, and exceptions are printed, leaving the last
     * assigned ddl value.
     */
    public static String getCompareTabletDDL(Connection conn, String objectType, JsonObject jdoc, String schemaName, String objectName) {
        String ddl = "object type " + objectType +" is not supported";
        if (isSupportedType(objectType)) {
          Design des = getDesign();
          
          RelationalDesign rm = des.getRelationalDesign();
          rm.setSDWCompare(true);
          des.setLoading(true); //model is loaded!
          Design tdes = getDesign();
          DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(tdes);
          handler.init(conn); 
          rm.setSelectedRDBMSSite(handler.getRDBMSSite());
          StorageDesignOracle sd = (StorageDesignOracle)rm.getStorageDesign();
          sd.setOpen(true);
          ModelIDObject table = createObject(rm, objectType, null);
          if (table != null) {
              // Unlike the new-object path, the ID here is always a fresh GUID and is not derived
              // from the JSON schema and name.
              table.setLoadedCompletely(true);
              table.setObjectID(new GUID().toString());  
              try {
                  MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
                  MDTransformationManager.TrObjects trs = trMan.getTransformersFor(table.getClass());
                  if ((trs != null) && (trs.getFromJsonToObjectTransformer() != null) && (trs.getFromJsonToObjectTransformer() instanceof JSONToObjectTransformer)) {                
                        List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP); 
                        if (!list.contains(PHYS_PROPS)) {
                           list.add(PHYS_PROPS); 
                        } 
                        ((JSONToObjectTransformer)trs.getFromJsonToObjectTransformer()).transformToObject(table, jdoc, false, true, list);
                  }
                  rm.resolveFKs(); //fill in table object for columns with table.columnID.columnName
                  sd.clearMarkGenerateForUsersAndRoles();      
                  sd.clearMarkGenerateForTablespaces();      
                  RelationalDesign trm = tdes.getRelationalDesign();
                  trm.setSelectedRDBMSSite(handler.getRDBMSSite());
                  StorageDesign tsd = trm.getStorageDesign();
                  tsd.openStorageDesign();
                  List objects = new ArrayList();
                  
                  // The extraction handler needs its own type names. Example: "table" with
                  // organization "external" becomes "EXTERNAL TABLE", and "mvlog" becomes
                  // "MATERIALIZED_VIEW_LOG".
                  String type = objectType.toUpperCase();
                  try {
                    // A missing or unreadable organization value is ignored, keeping the
                    // upper-cased object type.
                    String org = JSONToObjectTransformer.getDecodedString(jdoc, "organization"); //$NON-NLS-1$
                    if (org != null && "EXTERNAL".equalsIgnoreCase(org)) {
                      type = "EXTERNAL TABLE";
                    }
                  } catch (Exception e) {
                    
                  }
                  if ("MVLOG".equalsIgnoreCase(type)) type = "MATERIALIZED_VIEW_LOG";   
                  
                  objects.add(new DBObject(true, objectName, type, schemaName));
                  ImportLogger importLog = new ImportLogger();
                  try {
                      // An import failure is printed and the compare still runs against whatever
                      // tdes holds.
                      handler.generateDesign(conn, objects, importLog);
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  CompareModelToModel cm = new CompareModelToModel(rm, trm, false, false, null, false, conn, handler.dbaUser);
                  CDDLFileMaker fm = new CDDLFileMaker();
                  fm.setMerger(cm);
                  fm.setDesign(tdes);
                  fm.setStorageDesign(tsd);
                  fm.generateDDLContent();
                  ddl = fm.getContent();  
                  
              } catch (Exception e) {
                  e.printStackTrace();
              }        
          }
        }
        return ddl;
    }
    


    
    /**
     * Maps a case-insensitive type name to a new object created inside rm. Views are marked
     * create-only. Sequences, materialized view logs and synonyms come from the storage design
     * cast to StorageDesignOracle. Any other type, including "index", returns null.
     */
    public static ModelIDObject createObject(RelationalDesign rm, String objectType, String className) {
        if ("table".equalsIgnoreCase(objectType)) {
            return rm.createTable(); 
        }
        if ("view".equalsIgnoreCase(objectType)) {
            TableView tv = rm.createTableView(); 
            tv.setCreateOnly(true);
            return tv;
        }
        if ("sequence".equalsIgnoreCase(objectType)) {
            return ((StorageDesignOracle)rm.getStorageDesign()).createSequenceOracle();
        }
        if ("mvlog".equalsIgnoreCase(objectType)) {
            return ((StorageDesignOracle)rm.getStorageDesign()).createMaterializedViewLogOracle();
        }
        if ("synonym".equalsIgnoreCase(objectType)) {
           return ((StorageDesignOracle)rm.getStorageDesign()).createSynonymOracle();
        }
        return null;
    }
    
    /**
     * Null or empty input returns the default. "true", "yes", "y" or "on" in any case gives true,
     * and any other non-empty text gives false whatever the default: "no" gives false, and "" with
     * def true gives true.
     */
    static boolean getBoolean(String value, boolean def) {
       if (value == null || value.isEmpty()) return def;
       boolean bval = def;
       try {
           if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) ||
               "y".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
              bval = true;
           } else {
             bval = false;
           }
       }catch (Exception e) {
       }
       return bval;
    }
}
