package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.PartitionListOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Oracle-specific table import that reads partitioning details from the data dictionary, using
 * dba_ views when dbaUser is set and all_ views otherwise.
 */
public abstract class MOHTableOracle extends MOHTable {

  private static final Logger LOGGER = new Logger(MOHTableOracle.class);
  protected boolean dbaUser;

  /**
   * Prepared lazily on first use and reused for every later table. The dba_ or all_ view is fixed
   * when each statement is prepared.
   */
  PreparedStatement subpartCol_statement = null;
  PreparedStatement subpartTemplate_statement = null;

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
   
}
