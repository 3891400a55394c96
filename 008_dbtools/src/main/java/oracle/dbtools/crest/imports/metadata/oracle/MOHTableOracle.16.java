package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.Trigger;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TriggerOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Reads Oracle triggers and constraint columns into the relational and storage models. Every
 * dictionary query uses the dba_ views when dbaUser is set and the all_ views otherwise.
 */
public abstract class MOHTableOracle extends MOHTable
{
  private static final Logger LOGGER = new Logger(MOHTableOracle.class);
  private final List fkTempList = new ArrayList();
  protected boolean dbaUser;

  /**
   * Holds foreign key details until initConstraintColumns fills columns, in constraint POSITION
   * order.
   */
  public static class FKTemp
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
  
  /**
   * Holds a primary, unique or check constraint until its columns are loaded. When key is null,
   * the column names are kept in columns instead of being applied to a key.
   */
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
            Table table = (Table)dbo.getTable();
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
   * The trailing space means the tag name must be followed by attributes to match.
   */
  String CWD_TS_TAB_META = "<cwd_ts_tab ";
  String CWD_TS_COLUMN_META = "<cwd_ts_column ";

}
