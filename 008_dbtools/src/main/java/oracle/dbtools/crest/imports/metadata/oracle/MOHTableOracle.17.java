package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StructuredTypeProxy;
import oracle.dbtools.crest.model.design.storage.Trigger;
import oracle.dbtools.crest.model.design.storage.oracle.FKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StructuredTypeProxySetOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TriggerOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable
{
  private static final Logger LOGGER = new Logger(MOHTableOracle.class);
  protected boolean dbaUser;

  /**
   * Marker prefixes searched for in trigger bodies. The trailing space is part of the match, so
   * only a tag name followed by a space counts.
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
   * status, deferrable, deferred and validated must be non-null when createFKeys reaches the proxy
   * step, since equals is called on them; rely may be null.
   */
  public static class  FKTemp
  {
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
    public String owner;
    public boolean onView = false;
    public PK_UK_helper hlp;
  }

  static class ConstrHelper
  {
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
          Table table = (Table)dbo.getTable();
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
}
