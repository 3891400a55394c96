package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionLobItemOracle;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.LobStorageOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * This class loads Oracle LOB partition, subpartition and template storage, tablespaces and
 * triggers into the design model.
 */
public abstract class MOHTableOracle extends MOHTable

{
	  
  private static final Logger LOGGER = new Logger(MOHTableOracle.class);
  
  /**
   * This chooses the dba_ views over the all_ views. The cached statements read it only when they
   * are first built.
   */
  protected boolean dbaUser;
  PreparedStatement partLS_statement = null;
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
	
	PreparedStatement subPartLS_statement = null;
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
  
	PreparedStatement subPartTemplateLS_statement = null;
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
}
